// Stand-in for Qt for Android's QtService binding, which no registry serves: a plain Service
// that loads the native stand-in library (stubs/native), as Qt loads the app's native library.
package org.qtproject.qt.android.bindings;

import android.app.Service;

public abstract class QtService extends Service {
    static {
        System.loadLibrary("advision");
    }
}
