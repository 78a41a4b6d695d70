// Stand-in for Qt for Android's QtActivity binding, which no registry serves: a plain Activity
// that loads the native stand-in library (stubs/native), as Qt loads the app's native library.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
    static {
        System.loadLibrary("advision");
    }
}
