// Stand-in for the service of the OpenVPN for Android app (another program): a binder whose
// permission answers are set by its host, that keeps the profile it is started with and reads
// from it the connection it would open. It opens no connection.
package de.blinkt.openvpn;

import android.content.Intent;

import de.blinkt.openvpn.api.IOpenVPNAPIService;

public class OpenVpnStandIn extends IOpenVPNAPIService.Stub {
    public static final String PERMISSION_ACTION = "de.blinkt.openvpn.REQUEST_PERMISSION";

    public boolean apiPermitted = true;
    public boolean vpnPermitted = true;

    public String profile;
    public String remote;
    public String user;
    public boolean connected;

    @Override
    public Intent prepare(String packageName) {
        return apiPermitted ? null : new Intent(PERMISSION_ACTION).putExtra("package", packageName);
    }

    @Override
    public Intent prepareVPNService() {
        return vpnPermitted ? null : new Intent(PERMISSION_ACTION);
    }

    @Override
    public void startVPN(String inlineConfig) {
        profile = inlineConfig;
        remote = null;
        user = null;
        String[] lines = inlineConfig.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String[] words = lines[i].trim().split("\\s+");
            if (words[0].equals("remote") && words.length > 1) {
                remote = words[1];
            } else if (words[0].equals("<auth-user-pass>") && i + 1 < lines.length) {
                user = lines[i + 1].trim();
            }
        }
        connected = remote != null;
    }

    @Override
    public void disconnect() {
        connected = false;
    }
}
