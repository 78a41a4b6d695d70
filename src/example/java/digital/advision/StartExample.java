/*
 * Runs the app's start path under Robolectric and prints what results. It first registers
 * OpenVpnStandIn as the service reached by binding the de.blinkt.openvpn intent of
 * IOpenVPNAPIService, then builds MyActivity through create, start, resume and visible.
 * Robolectric only records the AdService start that the activity asks for, so the example finds
 * that intent and creates the service from it itself. After three seconds of main-looper time it
 * prints the view tree and the foreground notification's title and text, then takes the activity
 * down.
 */
package digital.advision;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import de.blinkt.openvpn.OpenVpnStandIn;
import de.blinkt.openvpn.api.IOpenVPNAPIService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Starts the app under Robolectric, doing the host's part and no more: Android's launch of
 * MyActivity, the start of the AdService it asks for, and the OpenVPN app's service for the intent
 * that AdVpn binds. Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() {
        Intent vpnIntent = new Intent(IOpenVPNAPIService.class.getName()).setPackage("de.blinkt.openvpn");
        // Must come before the activity is built, because MyActivity.onCreate binds the VPN
        // service at once.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                vpnIntent, new ComponentName("de.blinkt.openvpn", OpenVpnStandIn.class.getName()), new OpenVpnStandIn());

        ActivityController<MyActivity> activity = Robolectric.buildActivity(MyActivity.class).create().start().resume().visible();

        ComponentName service = new ComponentName(activity.get(), AdService.class);
        // orElseThrow ends the run if no recorded start names AdService.
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .filter(intent -> service.equals(intent.getComponent())).findFirst().orElseThrow();
        AdService adService = Robolectric.buildService(AdService.class, asked).create().startCommand(0, 1).get();

        // Advances Robolectric's main-looper clock 3 s, running each task posted for that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        System.out.println("Screen:");
        print(activity.get().getWindow().getDecorView(), "  ");
        Notification notification = shadowOf(adService).getLastForegroundNotification();
        System.out.println("Foreground notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " - " + notification.extras.getString(Notification.EXTRA_TEXT));

        activity.pause().stop().destroy();
    }

    /**
     * Walks the tree depth first; each level is indented two spaces more than its parent.
     */
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : " hidden"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
