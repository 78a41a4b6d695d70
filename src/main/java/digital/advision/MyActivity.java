/*
 * Puts one FrameLayout up as the content view, then in onCreate builds SizeCalc and every helper
 * that places views on that layout, binds the VPN service and starts AdService. AdWindow objects
 * come later, through reserveWindows. The lifecycle callbacks forward start, resume, pause and
 * stop to each window's content: after super for start and resume, before super for pause and
 * stop. onDestroy releases the media players and unbinds the VPN service. An OK result for
 * AdVpn.START_PROFILE_EMBEDDED starts the embedded profile.
 */
package digital.advision;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import org.qtproject.qt.android.bindings.QtActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates every part on one FrameLayout and starts AdService. The native part reaches each part
 * through the getters here.
 */
public class MyActivity extends QtActivity {
    private SizeCalc sizeCalc;
    private AdImages adImages;
    private AdWebViews adWebViews;
    private AdMediaPlayers adMediaPlayers;
    private MyWebViews myWebViews;
    private MyMediaPlayers myMediaPlayers;
    private AdVpn adVpn;
    private FrameLayout layout;
    private final List<AdWindow> windows = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first, as each helper and window is handed this layout.
        layout = new FrameLayout(this);
        setContentView(layout);

        // SizeCalc precedes the helpers that take it.
        sizeCalc = new SizeCalc(this);
        adImages = new AdImages(this, sizeCalc, layout);
        adWebViews = new AdWebViews(this, sizeCalc, layout);
        adMediaPlayers = new AdMediaPlayers(this, sizeCalc, layout);
        myWebViews = new MyWebViews(layout, this, sizeCalc);
        myMediaPlayers = new MyMediaPlayers(layout, this, sizeCalc);
        adVpn = new AdVpn(this);
        adVpn.bindVpnService();

        AdService.start(this);
    }

    /**
     * Only grows, like AdImages.reserve. Each new window gets its list position as index.
     */
    public void reserveWindows(int num) {
        // Starts at the current size, so a num at or below it adds nothing; with two windows,
        // reserveWindows(4) adds indices 2 and 3.
        for (int i = windows.size(); i < num; i++) {
            windows.add(new AdWindow(this, sizeCalc, layout, i));
        }
    }

    public AdWindow getWindow(int i) {
        // An index past the end gives null rather than an exception.
        if (i >= windows.size()) {
            return null;
        }
        return windows.get(i);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only windows already reserved get the call; one reserved later is not brought up to date
        // here.
        for (AdWindow window : windows) {
            window.getContent().onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (AdWindow window : windows) {
            window.getContent().onResume();
        }
    }

    @Override
    protected void onPause() {
        for (AdWindow window : windows) {
            window.getContent().onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        for (AdWindow window : windows) {
            window.getContent().onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        adMediaPlayers.release();
        adVpn.unbindVpnService();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AdVpn.START_PROFILE_EMBEDDED && resultCode == RESULT_OK) {
            adVpn.startEmbeddedProfile();
        }
    }

    public SizeCalc getSizeCalc() {
        return sizeCalc;
    }

    public AdImages getAdImages() {
        return adImages;
    }

    public AdWebViews getAdWebViews() {
        return adWebViews;
    }

    public AdMediaPlayers getAdMediaPlayers() {
        return adMediaPlayers;
    }

    public MyWebViews getMyWebViews() {
        return myWebViews;
    }

    public MyMediaPlayers getMyMediaPlayers() {
        return myMediaPlayers;
    }

    public AdVpn getAdVpn() {
        return adVpn;
    }
}
