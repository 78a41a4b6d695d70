/*
 * Tests the parts MyActivity places on its FrameLayout: the window content that schedules files,
 * the fraction-based sizing, the image, video and web slots, and the id-keyed web views and media
 * players. Each test gets a fresh activity from MyActivityTest.launch and reads the views straight
 * off the layout. Most changes are posted to the main looper, so a test idles it before checking.
 * Timed content reads the wall clock, so runAt sleeps for real before draining the looper, and
 * private fields are read by reflection where the view tree does not show the player.
 */
package digital.advision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import de.blinkt.openvpn.OpenVpnStandIn;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    /**
     * JUnit builds a new instance per test, so each test starts with its own activity and an empty
     * layout.
     */
    private final MyActivity activity = MyActivityTest.launch(new OpenVpnStandIn()).get();
    private final FrameLayout layout = MyActivityTest.layoutOf(activity);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AdWindowContent.AdFile file(long hash, String url, int type, String params) {
        // The fourth AdFile argument is 10 in every file built here; type is narrowed to a byte.
        return new AdWindowContent.AdFile(hash, url, (byte) type, 10, params);
    }

    private static List<String> mediaUris(ExoPlayer player) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < player.getMediaItemCount(); i++) {
            uris.add(player.getMediaItemAt(i).localConfiguration.uri.toString());
        }
        return uris;
    }

    /** The loaded URLs of the window's web views that are shown. */
    private static List<String> shownPages(AdWindowContent content) {
        // The web views sit beside the player view in the window's own layout, so its parent is
        // searched.
        ViewGroup windowLayout = (ViewGroup) content.getPlayerView().getParent();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < windowLayout.getChildCount(); i++) {
            View child = windowLayout.getChildAt(i);
            if (child instanceof WebView && child.getVisibility() == View.VISIBLE) {
                // Hidden web views are skipped, so an empty list means no page is shown.
                shown.add(shadowOf((WebView) child).getLastLoadedUrl());
            }
        }
        return shown;
    }

    @Test
    public void updateWithANewCurrentKeepsTheNextPreloaded() {
        activity.reserveWindows(1);
        AdWindowContent content = activity.getWindow(0).getContent();
        long now = System.currentTimeMillis();
        AdWindowContent.AdFile b = file(2, "file:///b.mp4", 1, "");
        // update takes the current file with its start and end times, then the next with its own;
        // the player holds both, current first.
        content.update(file(1, "file:///a.png", 2, ""), now + 60000, now + 70000, b, now + 70000, now + 80000);
        assertEquals(List.of("file:///a.png", "file:///b.mp4"), mediaUris(content.getPlayer()));

        content.update(file(3, "file:///x.mp4", 5, ""), now + 60000, now + 70000, b, now + 70000, now + 80000);
        // A new current with the same next keeps the loaded b at index 0 and puts x after it.
        assertEquals(List.of("file:///b.mp4", "file:///x.mp4"), mediaUris(content.getPlayer()));
        MediaItem preloadedB = content.getPlayer().getMediaItemAt(0);

        // When b turns current, c replaces x after it.
        content.update(b, now + 70000, now + 80000, file(4, "file:///c.mp4", 1, ""), now + 80000, now + 90000);
        assertEquals(List.of("file:///b.mp4", "file:///c.mp4"), mediaUris(content.getPlayer()));
        assertSame("the preloaded next item moves up, not loaded again", preloadedB, content.getPlayer().getMediaItemAt(0));

        // A null next leaves b in place.
        content.update(b, now + 70000, now + 80000, null, 0, 0);
        assertSame(preloadedB, content.getPlayer().getMediaItemAt(0));
    }

    /** AdWindowContent reads the wall clock: let it pass, then run what the looper has due. */
    private static void runAt(long wallMillis) throws InterruptedException {
        // A moment already past sleeps 0 ms; the 5 s of looper time then runs every task due in
        // that span.
        Thread.sleep(Math.max(0, wallMillis - System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
    }

    @Test
    public void processShowsTheItemWhoseTimeHasComeWithItsPageParameters() throws Exception {
        activity.getSharedPreferences(AdService.PREFS, Context.MODE_PRIVATE).edit()
                .putString("encryptedApi", "a b&c").putString("location", "1.5,2.5,3.0").commit();
        activity.reserveWindows(1);
        activity.getWindow(0).setSizes(0, 0, 1, 1, 3);
        AdWindowContent content = activity.getWindow(0).getContent();
        View windowLayout = (View) content.getPlayerView().getParent();
        long now = System.currentTimeMillis();

        content.update(file(1, "file:///a.html", 3, "p=1"), now - 2000, now + 2000,
                file(2, "file:///b.html", 4, ""), now + 2000, now + 3000);
        // Worked: start 2 s in the past gives timeout=-2, the 4 s span gives duration=4, location
        // is copied, a b&c is form-encoded to a+b%26c, and the file's own p=1 comes last.
        assertEquals(List.of("file:///a.html?timeout=-2&duration=4&location=1.5,2.5,3.0&auth=a+b%26c&window=2&p=1"),
                shownPages(content));
        assertEquals(View.VISIBLE, windowLayout.getVisibility());

        // At now + 2100 the end of a has passed and the time of b has come, so the page of b
        // replaces that of a.
        runAt(now + 2100);
        assertEquals(1, shownPages(content).size());
        assertTrue(shownPages(content).get(0).startsWith("file:///b.html?"));

        content.setForcePaused(true);
        idle();
        // While force-paused the whole window is hidden along with its pages.
        assertEquals(View.INVISIBLE, windowLayout.getVisibility());
        assertEquals(List.of(), shownPages(content));
        content.setForcePaused(false);
        idle();
        assertEquals(View.VISIBLE, windowLayout.getVisibility());

        runAt(now + 3100);
        // At now + 3100 b has ended and no next file follows, so the window hides.
        assertEquals(View.INVISIBLE, windowLayout.getVisibility());
        assertEquals(List.of(), shownPages(content));
    }

    @Test
    public void sizesAreTruncatedFractionsOfTheScreenWithAOnePixelFloor() {
        // The default Robolectric screen here is 320 by 470 pixels.
        assertEquals(320, activity.getSizeCalc().getMetrics()[0]);
        assertEquals(470, activity.getSizeCalc().getMetrics()[1]);
        activity.reserveWindows(1);
        activity.getWindow(0).setSizes(0.5f, 0.25f, 0.33f, 0.001f, 1);
        FrameLayout.LayoutParams window = (FrameLayout.LayoutParams)
                ((View) activity.getWindow(0).getContent().getPlayerView().getParent()).getLayoutParams();
        // Worked: left 0.5*320 = 160, top 0.25*470 = 117.5 truncated to 117, width 0.33*320 =
        // 105.6 to 105, height 0.001*470 = 0.47 to 0, raised to 1.
        assertEquals(List.of(160, 117, 105, 1), List.of(window.leftMargin, window.topMargin, window.width, window.height));

        activity.getAdImages().reserve(1);
        AdImage image = activity.getAdImages().get(0);
        image.setX(0.25f);
        image.setY(0.5f);
        image.setWidth(0.001f);
        image.setHeight(0.33f);
        idle();
        // Child 1, since the window's layout was added first as child 0.
        FrameLayout.LayoutParams item = (FrameLayout.LayoutParams) layout.getChildAt(1).getLayoutParams();
        // Worked: 0.25*320 = 80, 0.5*470 = 235, 0.001*320 = 0.32 truncated to 0 and raised to 1,
        // 0.33*470 = 155.1 to 155.
        assertEquals(List.of(80, 235, 1, 155), List.of(item.leftMargin, item.topMargin, item.width, item.height));
    }

    @Test
    public void imageSlotsShowTheDecodedFileAndOnlyGrow() throws Exception {
        File png = File.createTempFile("slot", ".png");
        // A real 7 by 5 PNG lets the decoded bitmap's size prove the file was read.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        AdImages images = activity.getAdImages();
        images.reserve(2);
        AdImage first = images.get(0);
        images.reserve(1);
        // reserve(1) after reserve(2) keeps the existing slots and adds none.
        assertSame(first, images.get(0));
        // An index past the end gives null, and each slot adds one child to the layout.
        assertNull(images.get(2));
        assertEquals(2, layout.getChildCount());

        first.setUrl(png.getPath());
        first.setVisibility(true);
        idle();
        ImageView view = (ImageView) ((ViewGroup) layout.getChildAt(0)).getChildAt(0);
        assertEquals(7, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        assertEquals(5, ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight());
        assertTrue(first.getVisibility());
        first.setVisibility(false);
        idle();
        assertFalse(first.getVisibility());
    }

    @Test
    public void videoSlotsPlayPauseAndStopTheirPath() {
        AdMediaPlayers players = activity.getAdMediaPlayers();
        players.reserve(1);
        AdMediaPlayer player = players.get(0);
        // getSurfaceViews is empty right after reserve; the view appears once the slot is shown
        // with a URL.
        assertTrue(players.getSurfaceViews().isEmpty());

        player.setVisibility(true);
        player.setUrl("/sdcard/clip.mp4");
        idle();
        VideoView view = (VideoView) players.getSurfaceViews().getFirst();
        assertEquals("/sdcard/clip.mp4", shadowOf(view).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());

        player.pause();
        idle();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(view).getCurrentVideoState());
        player.play(1500);
        idle();
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
        assertEquals(1500, view.getCurrentPosition());

        // A blank URL, here a single space, stops playback.
        player.setUrl(" ");
        idle();
        assertEquals(ShadowVideoView.STOP, shadowOf(view).getCurrentVideoState());
    }

    @Test
    public void webSlotsLoadRunScriptReloadOnResizeAndReportTitles() {
        activity.getAdWebViews().reserve(1);
        AdWebView web = activity.getAdWebViews().get(0);
        web.setUrl("file:///page.html");
        web.runJavaScript("go()");
        // Changing the width reloads the page once.
        web.setWidth(0.5f);
        idle();
        WebView view = (WebView) ((ViewGroup) layout.getChildAt(0)).getChildAt(0);
        assertEquals("file:///page.html", shadowOf(view).getLastLoadedUrl());
        assertEquals("go()", shadowOf(view).getLastEvaluatedJavascript());
        assertEquals(1, shadowOf(view).getReloadInvocations());

        // A title from the page's chrome client is passed on to the native side.
        String out = MyActivityTest.nativeOutput(() -> shadowOf(view).getWebChromeClient().onReceivedTitle(view, "Hello"));
        assertEquals("native AdWebView.onTitleChanged Hello\n", out);
    }

    @Test
    public void idKeyedWebViewsAreCreatedPlacedLoadedAndRemoved() throws Exception {
        MyWebViews webViews = activity.getMyWebViews();
        // Calls on id 9 before it is created, including remove, change nothing: the layout ends
        // with one child.
        webViews.setSizes(9, 1, 1, 1, 1);
        webViews.setUrl(9, "file:///none.html");
        webViews.runJavaScript(9, "none()");
        webViews.remove(9);
        webViews.create(1);
        // Here sizes are pixels, not fractions: left, top, width, height.
        webViews.setSizes(1, 10, 20, 30, 40);
        webViews.setUrl(1, "file:///b.html");
        webViews.runJavaScript(1, "f()");
        idle();

        WebView view = (WebView) layout.getChildAt(0);
        assertEquals(1, layout.getChildCount());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(List.of(10, 20, 30, 40), List.of(params.leftMargin, params.topMargin, params.width, params.height));
        assertEquals("file:///b.html", shadowOf(view).getLastLoadedUrl());
        assertEquals("f()", shadowOf(view).getLastEvaluatedJavascript());
        String out = MyActivityTest.nativeOutput(() -> shadowOf(view).getWebChromeClient().onReceivedTitle(view, "T"));
        // The title report carries the view's id.
        assertEquals("native MyWebViews.onTitleChanged 1 T\n", out);
        ApiServer server = new ApiServer(0, Files.createTempDirectory("pages").toFile());
        try {
            String page = "http://127.0.0.1:" + server.getPort() + "/page.html";
            // A request to a page on a local ApiServer is answered through shouldInterceptRequest
            // with utf-8 encoding.
            assertEquals("utf-8", shadowOf(view).getWebViewClient().shouldInterceptRequest(view, page).getEncoding());
        } finally {
            server.stop();
        }

        webViews.remove(1);
        idle();
        assertEquals(0, layout.getChildCount());
        // remove both takes the view off the layout and destroys it.
        assertTrue(shadowOf(view).wasDestroyCalled());
    }

    @Test
    public void idKeyedMediaPlayersAreCreatedPlacedPlayedAndRemoved() {
        String url = "file:///sdcard/clip.mp4";
        // Robolectric's MediaInfo: 60 s of media that takes 500 ms to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(60000, 500));
        MyMediaPlayers players = activity.getMyMediaPlayers();
        players.remove(9);
        players.setSizes(9, 1, 1, 1, 1);
        players.create(2);
        players.setSizes(2, 10, 20, 30, 40);
        players.setUrl(2, url);
        players.play(2, 1200);
        idle();

        TextureView view = (TextureView) layout.getChildAt(0);
        // Worked: right = 10 + 30 = 40 and bottom = 20 + 40 = 60.
        assertEquals(List.of(10, 20, 40, 60), List.of(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));
        // Reads the player for id 2 from the private _players map.
        MediaPlayer player = ReflectionHelpers.<Map<Integer, MediaPlayer>>getField(players, "_players").get(2);
        assertEquals("the main thread does not wait for the source", ShadowMediaPlayer.State.PREPARING, shadowOf(player).getState());
        // The 500 ms preparation delay passes, after which playback starts at 1200 ms and loops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(1200, player.getCurrentPosition());
        assertTrue(player.isLooping());

        players.pause(2);
        idle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        // A blank URL resets the player to IDLE; remove releases it to END.
        players.setUrl(2, " ");
        idle();
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());

        players.remove(2);
        idle();
        assertEquals(0, layout.getChildCount());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void texturedPlayerWaitsForANewTextureAfterTheOldOneIsDestroyed() {
        String url = "file:///sdcard/texture.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Built directly so its texture listener can be driven by hand.
        AdMediaPlayerTextured slot = new AdMediaPlayerTextured(activity, activity.getSizeCalc(), layout, 0);
        TextureView view = (TextureView) ((ViewGroup) layout.getChildAt(0)).getChildAt(0);
        SurfaceTexture old = new SurfaceTexture(0);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(old, 10, 10);
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(old);
        // A texture is offered then destroyed before any URL is set.
        old.release();

        slot.setUrl(url);
        idle();
        // setUrl with only a destroyed texture creates no player.
        assertNull("no player on the released texture", ReflectionHelpers.getField(slot, "mediaPlayer"));

        // Once a new texture arrives, the player is made and started.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(1), 10, 10);
        idle();
        MediaPlayer player = ReflectionHelpers.getField(slot, "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }
}
