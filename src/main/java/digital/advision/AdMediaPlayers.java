/*
 * Holds the video slots for one layout, each created as the VideoView variant. reserve grows the
 * list to a count while keeping existing slots, get returns null past the end, release forwards to
 * each slot, and getSurfaceViews collects the surfaces of visible slots in index order.
 */
package digital.advision;

import android.content.Context;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AdMediaPlayers {
    List<AdMediaPlayer> players = new ArrayList<>();

    private final Context context;
    private final SizeCalc sizeCalc;
    private final FrameLayout layout;

    AdMediaPlayers(Context context, SizeCalc sizeCalc, FrameLayout layout) {
        this.context = context;
        this.sizeCalc = sizeCalc;
        this.layout = layout;
    }

    public AdMediaPlayer get(int i) {
        if (i >= players.size()) {
            return null;
        }
        return players.get(i);
    }

    public void reserve(int num) {
        for (int i = players.size(); i < num; i++) {
            // Each slot gets its list position as index, which appears in its log lines.
            players.add(new AdMediaPlayerVideoView(context, sizeCalc, layout, i));
        }
    }

    public void release() {
        for (AdMediaPlayer player : players) {
            player.release();
        }
    }

    public LinkedList<SurfaceView> getSurfaceViews() {
        LinkedList<SurfaceView> result = new LinkedList<>();
        for (AdMediaPlayer player : players) {
            // Hidden slots return null and are left out, so positions in the result don't match
            // slot indexes.
            if (player.getSurfaceView() != null) {
                result.add(player.getSurfaceView());
            }
        }
        return result;
    }
}
