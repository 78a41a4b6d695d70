package digital.advision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import de.blinkt.openvpn.OpenVpnStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    /**
     * JUnit makes a new instance per test, so the list starts empty in each.
     */
    private final List<String> calls = new ArrayList<>();
    private final OpenVpnStandIn vpn = new OpenVpnStandIn() {
        @Override
        public void startVPN(String inlineConfig) {
            // Recording before calling super keeps the list in call order even if the parent
            // method throws.
            calls.add("start");
            super.startVPN(inlineConfig);
        }

        @Override
        public void disconnect() {
            calls.add("disconnect");
            super.disconnect();
        }
    };

    @Test
    public void permittedStartHandsTheFilledProfileOverAfterDisconnecting() {
        MyActivityTest.launch(vpn).get().getAdVpn().startVpn("127.0.0.1", "player", "secret");

        // The existing connection is dropped before the new profile is started.
        assertEquals(List.of("disconnect", "start"), calls);
        assertEquals("127.0.0.1", vpn.remote);
        assertEquals("player", vpn.user);
        assertTrue(vpn.connected);
        // The credentials form the auth block as a user line followed by a password line.
        assertTrue(vpn.profile.contains("player\nsecret\n"));
        assertFalse(vpn.profile.contains("172.10.240.240"));
        assertFalse(vpn.profile.contains("SomeTest"));
    }

    @Test
    public void neededPermissionStartsTheProfileOnlyAfterAnOkResult() {
        // With this false, prepareVPNService returns an intent, so AdVpn must ask the user instead
        // of starting.
        vpn.vpnPermitted = false;
        MyActivity activity = MyActivityTest.launch(vpn).get();

        activity.getAdVpn().startVpn("127.0.0.1", "player", "secret");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AdVpn.START_PROFILE_EMBEDDED, request.requestCode);
        // No profile yet: nothing is sent before the permission result arrives.
        assertNull(vpn.profile);

        // A cancelled result must leave the profile unsent.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertNull(vpn.profile);

        activity.getAdVpn().startVpn("127.0.0.1", "player", "secret");
        request = shadowOf(activity).getNextStartedActivityForResult();
        // Only an OK result sends the profile, with the arguments of the call that asked.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("127.0.0.1", vpn.remote);
        assertTrue(vpn.connected);
    }
}
