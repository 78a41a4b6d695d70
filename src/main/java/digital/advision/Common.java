package digital.advision;

import android.content.Context;
import android.content.SharedPreferences;

import org.acra.ACRA;
import org.acra.ErrorReporter;

public class Common {
    /**
     * Uploads the app's log as a silent ACRA report, which carries the logcat, with the device's
     * code and info as custom data.
     */
    static void sendLog(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AdService.PREFS, Context.MODE_PRIVATE);
        ErrorReporter reporter = ACRA.getErrorReporter();
        reporter.putCustomData("code", prefs.getString("code", ""));
        reporter.putCustomData("deviceInfo", prefs.getString("deviceInfo", ""));
        reporter.handleSilentException(null);
    }
}
