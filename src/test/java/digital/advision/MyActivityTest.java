package digital.advision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import de.blinkt.openvpn.OpenVpnStandIn;
import de.blinkt.openvpn.api.IOpenVPNAPIService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {
    /** Serves the OpenVPN app's stand-in for the intent that AdVpn binds, as Android would. */
    static OpenVpnStandIn bindOpenVpn(OpenVpnStandIn vpn) {
        Intent intent = new Intent(IOpenVPNAPIService.class.getName()).setPackage("de.blinkt.openvpn");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("de.blinkt.openvpn", OpenVpnStandIn.class.getName()), vpn);
        return vpn;
    }

    /** What the native stand-in prints while the action runs. */
    static String nativeOutput(Runnable action) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The old stream is restored in finally, so an action that throws still leaves System.out
        // working for later tests.
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setOut(stdout);
        }
        return out.toString();
    }

    static ActivityController<MyActivity> launch(OpenVpnStandIn vpn) {
        bindOpenVpn(vpn);
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class).setup();
        // Draining the main looper delivers the queued service connection callback; without it
        // getAdVpn().mService would still be unset.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static FrameLayout layoutOf(MyActivity activity) {
        // The cast assumes the activity's root content view is a FrameLayout; any other root
        // throws ClassCastException here.
        return (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void launchCreatesEveryPartOnItsLayoutAndAsksForTheService() {
        MyActivity activity = launch(new OpenVpnStandIn()).get();
        FrameLayout layout = layoutOf(activity);

        activity.getAdImages().reserve(1);
        activity.getAdWebViews().reserve(1);
        activity.getAdMediaPlayers().reserve(1);
        activity.reserveWindows(2);
        activity.getMyWebViews().create(1);
        activity.getMyMediaPlayers().create(1);
        // Idle again so any additions posted to the main looper reach the layout before counting.
        shadowOf(Looper.getMainLooper()).idle();

        // Seven is 1+1+1+2+1+1, one child for each item reserved or created above.
        assertEquals(7, layout.getChildCount());
        assertSame(layout, activity.getAdImages().get(0).parentView);
        assertSame(layout, activity.getAdWebViews().get(0).parentView);
        assertSame(layout, activity.getAdMediaPlayers().get(0).parentView);
        assertNotNull(activity.getWindow(1));
        // Windows are indexed from zero, so reserving two fills indexes 0 and 1 and index 2 gives
        // null.
        assertNull(activity.getWindow(2));
        assertSame(activity.getAdVpn().activity, activity);
        assertNotNull(activity.getAdVpn().mService);
        int[] metrics = activity.getSizeCalc().getMetrics();
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, metrics[0]);
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, metrics[1]);

        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream().anyMatch(
                intent -> new ComponentName(activity, AdService.class).equals(intent.getComponent())));
    }

    @Test
    public void windowsFollowTheActivitysStartAndStop() {
        ActivityController<MyActivity> controller = launch(new OpenVpnStandIn());
        controller.get().reserveWindows(1);
        AdWindowContent content = controller.get().getWindow(0).getContent();
        assertNotNull(content.getPlayer());

        // Stopping releases the player, which is why the same content object reports null
        // afterwards.
        controller.pause().stop();
        assertNull(content.getPlayer());

        controller.restart().start().resume();
        assertNotNull(content.getPlayer());
        // After restart a new player is made and attached to the player view, not just stored.
        assertSame(content.getPlayer(), content.getPlayerView().getPlayer());

        controller.pause().stop().destroy();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
