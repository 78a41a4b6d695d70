package digital.advision;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin that AdService checks with isAdminActive and reboots through.
 */
public class DeviceAdminSampleReceiver extends DeviceAdminReceiver {
}
