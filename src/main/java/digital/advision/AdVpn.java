/*
 * Drives the OpenVPN for Android app through its AIDL API on behalf of an Activity. bindVpnService
 * binds to that package, and once connected the app asks for API permission. startVpn stores the
 * address and credentials and then prepares VPN permission. startEmbeddedProfile loads a bundled
 * .ovpn asset, substitutes the stored values and hands the text to the remote service. startVpn
 * dereferences mService, so the binding must have completed first.
 */
package digital.advision;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import de.blinkt.openvpn.api.IOpenVPNAPIService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AdVpn {
    Activity activity;

    private static final int ICS_OPENVPN_PERMISSION = 7;
    public static final int START_PROFILE_EMBEDDED = 2;

    protected IOpenVPNAPIService mService = null;

    String vpnIp = "";
    String vpnUser = "";
    String vpnPass = "";

    ServiceConnection mConnection;


    public AdVpn(Activity activity) {
        this.activity = activity;
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // prepare returns an intent only when this package lacks permission to use the
                // API; the result comes back to the activity under request code
                // ICS_OPENVPN_PERMISSION.
                mService = IOpenVPNAPIService.Stub.asInterface(service);
                try {
                    Intent intent = mService.prepare(AdVpn.this.activity.getPackageName());
                    if (intent != null) {
                        AdVpn.this.activity.startActivityForResult(intent, ICS_OPENVPN_PERMISSION);
                    }

                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Cleared on disconnect; startVpn must not run again until a new connection sets
                // it.
                mService = null;
            }
        };
    }


    public void startVpn(String theIp, String theUser, String thePass) {
        // String.valueOf turns a null argument into the text "null" instead of failing.
        this.vpnIp = String.valueOf(theIp);
        this.vpnUser = String.valueOf(theUser);
        this.vpnPass = String.valueOf(thePass);
        System.out.println("Vpn data: "+vpnIp+" "+vpnUser);
        try {
            prepareStartProfile();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    void bindVpnService() {
        Intent intent = new Intent(IOpenVPNAPIService.class.getName());
        intent.setPackage("de.blinkt.openvpn");

        activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    void unbindVpnService() {
        activity.unbindService(mConnection);
    }

    /**
     * A null return means VPN consent is already granted, so the profile starts at once. Otherwise
     * the system consent screen opens under request code START_PROFILE_EMBEDDED and nothing starts
     * here.
     */
    void prepareStartProfile() throws RemoteException {
        Intent requestpermission = mService.prepareVPNService();
        if (requestpermission == null) {
            startEmbeddedProfile();
        } else {
            activity.startActivityForResult(requestpermission, START_PROFILE_EMBEDDED);
        }
    }

    /**
     * Reads the asset line by line, swaps the fixed address, user and password literals for the
     * stored values, and joins the lines with "\n". The current connection is dropped before the
     * new profile starts. I/O and remote errors become RuntimeException.
     */
    void startEmbeddedProfile() {
        try {
            InputStream autostart = activity.getAssets().open("advision-openvpn.ovpn");
            BufferedReader br = new BufferedReader(new InputStreamReader(autostart));

            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                line = line.replace("172.10.240.240", this.vpnIp);
                line = line.replace("SomeTestUser", this.vpnUser);
                line = line.replace("SomeTestPass", this.vpnPass);

                builder.append(line);
                builder.append("\n");
            }
            br.close();
            autostart.close();

            mService.disconnect();
            mService.startVPN(builder.toString());
        } catch (IOException | RemoteException e) {
            throw new RuntimeException(e);
        }
    }
}
