/*
 * Robolectric tests of the Player activity as it is reached from the channel grid. channels()
 * lists five entries: three served paths, /late (unserved until a test serves it) and /missing
 * (never served). play() clicks a grid item and builds the Player from the intent the grid
 * started. Helpers synthesise taps, three-step drags and mouse-wheel events on the player layout,
 * and find the strip's highlighted item by card colour. controls() shows the header again to read
 * the playing name. The tests cover pause and exit, strip clicks and favourites, removal from a
 * favourites strip, swipe and wheel volume and brightness, banners and interstitials, and the
 * stream retry window.
 */
package com.brivetor.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import ads.BannerAd;
import ads.InterstitialAd;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Player, started from a channel grid as a person starts it. */
@RunWith(RobolectricTestRunner.class)
// PlayerFragment's retry window reads System.currentTimeMillis: instrumented, it follows the test clock
@Config(instrumentedPackages = "channel")
public class PlayerTest {
    /**
     * Advances the main looper's clock by ms and runs everything due in that span, so the player's
     * timers fire without real waiting.
     */
    static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The all-channels screen of a playlist One, Two, Three (served), Late and Bad (404). */
    static Channels channels() throws Exception {
        Channels channels = Screens.start();
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (String name : new String[]{"One", "Two", "Three"}) {
            // Each of One, Two and Three is served as a one-byte body and listed under its served
            // URL.
            m3u.append("#EXTINF:-1,").append(name).append('\n').append(Screens.serve("/" + name, new byte[]{1})).append('\n');
        }
        // Serving "/x" only yields the server's base URL; swapping the path gives /late, unserved
        // until failingStreamRetriedForTenSeconds serves it.
        m3u.append("#EXTINF:-1,Late\n").append(Screens.serve("/x", new byte[0]).replace("/x", "/late")).append('\n');
        // The same trick gives /missing, which is never served.
        m3u.append("#EXTINF:-1,Bad\n").append(Screens.serve("/x", new byte[0]).replace("/x", "/missing")).append('\n');
        Screens.addPlaylist(channels, "Home", Screens.serve("/player.m3u", m3u.toString().getBytes(StandardCharsets.UTF_8)));
        return channels;
    }

    /** Taps a channel in the grid and opens the Player it starts; waits for the strip. */
    static Player play(Activity from, int position) {
        Screens.item(from, R.id.playlistView, position).performClick();
        // The grid starts Player for a result; reusing that exact intent means the Player built
        // below sees just what the grid sent.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        Player player = Robolectric.buildActivity(Player.class, intent).setup().get();
        // The strip fills asynchronously; until it has items, highlighted() and strip clicks would
        // find nothing.
        Screens.until(() -> strip(player).getAdapter().getItemCount() > 0);
        return player;
    }

    static boolean playerStarted(Activity from) {
        boolean started = false;
        // Drains every pending started activity, so a later call only sees starts made after this
        // one; the result is true if any of them was Player.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
            started |= next.intent.getComponent().getClassName().equals(Player.class.getName());
        }
        return started;
    }

    static RecyclerView strip(Player player) {
        return player.findViewById(R.id.navigationView);
    }

    /** The strip's highlighted item, -1 for none. */
    static int highlighted(Player player) {
        for (int i = 0; i < strip(player).getAdapter().getItemCount(); i++) {
            // An item counts as highlighted when its card background equals this exact colour; the
            // first match is returned.
            if (((CardView) Screens.item(player, R.id.navigationView, i)).getCardBackgroundColor().getDefaultColor() == 0xFF3AB5E7) {
                return i;
            }
        }
        return -1;
    }

    /** Shows the controls afresh with taps; the channel name in the header and the highlighted item. */
    static String controls(Player player) {
        // When the header is already up, one tap hides it first, so the following tap always ends
        // with it shown.
        if (player.findViewById(R.id.header).isShown()) {
            tap(player.findViewById(R.id.player));
        }
        tap(player.findViewById(R.id.player));
        // Gives for example "Two 1": the header's channel name, a space, and the highlighted strip
        // index or -1.
        return Screens.text(player.findViewById(R.id.header), R.id.name) + " " + highlighted(player);
    }

    static int image(Player player, int id) {
        return shadowOf(((ImageView) player.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static void touch(View view, int action, long time, float x, float y) {
        // Down time and meta state are 0; only the action, event time and position vary between
        // calls.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    /** A drag of three 10 px steps, up (dy < 0) or down. */
    static void drag(View view, float x, int dy) {
        touch(view, MotionEvent.ACTION_DOWN, 0, x, 300);
        for (int i = 1; i <= 3; i++) {
            // With dy = -10 the moves go to y 290, 280 and 270 at times 270, 290 and 310 ms, and
            // the up at 400 ms ends at 270.
            touch(view, MotionEvent.ACTION_MOVE, 250 + 20 * i, x, 300 + dy * i);
        }
        touch(view, MotionEvent.ACTION_UP, 400, x, 300 + dy * 3);
    }

    static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 0, 10, 10);
        // A down and an up 50 ms apart at the same point, followed by idling the looper so the
        // tap's effects land.
        touch(view, MotionEvent.ACTION_UP, 50, 10, 10);
        Screens.idle();
    }

    static void wheel(View view, float x, float notch) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = x;
        coords[0].y = 100;
        // One notch of -1 or +1 on the vertical scroll axis, sent as a mouse scroll at the given
        // x.
        coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, notch);
        view.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0));
    }

    @Test
    public void channelPlaysPausesAndExits() throws Exception {
        Channels channels = channels();
        Player player = play(channels, 1);
        // The test treats child 1 of the player fragment's root view as the spinner, which must
        // show until the stream opens.
        View spinner = ((android.view.ViewGroup) player.getFragmentManager().findFragmentById(R.id.player).getView()).getChildAt(1);
        assertTrue(spinner.isShown());
        run(300);
        assertFalse(spinner.isShown());
        // An empty screen dump means no error text or other visible text over the video.
        assertEquals("", Screens.screen(player.findViewById(R.id.player)));
        assertEquals(R.drawable.ic_pause, image(player, R.id.pause));
        // Grid position 1 is Two, and the strip highlights the same index 1.
        assertEquals("Two 1", controls(player));
        player.findViewById(R.id.pause).performClick();
        run(300);
        assertEquals(R.drawable.ic_play, image(player, R.id.pause));
        player.findViewById(R.id.pause).performClick();
        run(300);
        assertEquals(R.drawable.ic_pause, image(player, R.id.pause));
        player.findViewById(R.id.exit).performClick();
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        // Exiting stores brightness; untouched in this test, it is saved as 0.5.
        assertEquals(0.5f, player.getSharedPreferences(AdController.settingKey, 0).getFloat("brightness", 0), 0);
    }

    @Test
    public void stripPlaysAndTogglesFavourites() throws Exception {
        Player player = play(channels(), 0);
        assertEquals("One 0", controls(player));
        int hits = Screens.hits.get();
        // Clicking strip item 2 must fetch a stream, so the request count rises, and Three becomes
        // the named, highlighted channel.
        Screens.item(player, R.id.navigationView, 2).performClick();
        Screens.idle();
        assertTrue(Screens.hits.get() > hits);
        assertEquals("Three 2", controls(player));
        // A long click on a strip item marks it as a favourite and a second one unmarks it; the
        // star view follows each reload.
        Screens.item(player, R.id.navigationView, 1).performLongClick();
        Screens.until(() -> Screens.item(player, R.id.navigationView, 1).findViewById(R.id.favorite).isShown());
        Screens.item(player, R.id.navigationView, 1).performLongClick();
        Screens.until(() -> !Screens.item(player, R.id.navigationView, 1).findViewById(R.id.favorite).isShown());
    }

    /** The favourites screen, the first n channels marked as favourites. */
    static Channels favourites(int n) throws Exception {
        Channels channels = channels();
        // Long clicks in the grid mark channels 0 to n-1 before the favourites button switches the
        // grid to that list.
        for (int i = 0; i < n; i++) {
            Screens.item(channels, R.id.playlistView, i).performLongClick();
        }
        Screens.idle();
        channels.findViewById(R.id.favorite).performClick();
        // Waits until the favourites list holds exactly the n marked channels.
        Screens.until(() -> ((RecyclerView) channels.findViewById(R.id.playlistView)).getAdapter().getItemCount() == n);
        return channels;
    }

    /** Type 2: a long press removes a favourite; the next one plays when it was the playing one. */
    @Test
    public void favouritesStripRemoval() throws Exception {
        // The favourites are One, Two, Three and Late; Two plays at index 1.
        Channels channels = favourites(4);
        Player player = play(channels, 1);
        assertEquals("Two 1", controls(player));
        // Removing One, which is not playing, only shifts the playing Two to index 0.
        remove(player, 0, 3);
        assertEquals("Two 0", controls(player));
        // Removing the playing Two starts the next one, Three, now at index 0.
        remove(player, 0, 2);
        assertEquals("Three 0", controls(player));
        // Late, the last favourite, is played and then removed; Three is the one left playing.
        Screens.item(player, R.id.navigationView, 1).performClick();
        remove(player, 1, 1);
        assertEquals("Three 0", controls(player));
        // Removing the last favourite finishes the Player with RESULT_OK instead of leaving an
        // empty strip.
        remove(player, 0, 0);
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
    }

    /** Enter on the strip while nothing is highlighted (a removal's reload pending) only highlights; the next one plays. */
    @Test
    public void stripEnterAfterTheHighlightComesBack() throws Exception {
        Channels channels = favourites(3);
        Player player = play(channels, 2);
        assertEquals("Three 2", controls(player));
        assertTrue(strip(player).requestFocus());
        // Two lefts from Three at index 2 move the highlight to One at index 0.
        Screens.key(strip(player), KeyEvent.KEYCODE_DPAD_LEFT, 1);
        Screens.key(strip(player), KeyEvent.KEYCODE_DPAD_LEFT, 1);
        // One is removed while highlighted, so the Enter that follows lands while the strip
        // reloads with nothing highlighted.
        Screens.item(player, R.id.navigationView, 0).performLongClick();
        Screens.key(strip(player), KeyEvent.KEYCODE_ENTER, 1);
        Screens.until(() -> strip(player).getAdapter().getItemCount() == 2);
        Screens.key(strip(player), KeyEvent.KEYCODE_ENTER, 1);
        Screens.idle();
        assertEquals(2, strip(player).getAdapter().getItemCount());
        // Two plays at index 0, so the second Enter played the item the first Enter had only
        // highlighted.
        assertEquals("Two 0", controls(player));
    }

    static void remove(Player player, int position, int left) {
        Screens.item(player, R.id.navigationView, position).performLongClick();
        // Finishing also ends the wait, since removing the last item closes the Player.
        Screens.until(() -> player.isFinishing() || strip(player).getAdapter().getItemCount() == left);
    }

    @Test
    public void dragsAndWheelSetVolumeAndBrightness() throws Exception {
        Player player = play(channels(), 0);
        View layout = player.findViewById(R.id.player);
        View box = player.findViewById(R.id.box);
        AudioManager audio = (AudioManager) player.getSystemService(Activity.AUDIO_SERVICE);
        // A drag up at x = 300 sets the music volume to 3, shows 20% and the volume icon.
        drag(layout, 300, -10);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("20%\n", Screens.screen(box));
        assertEquals(R.drawable.ic_volume_up, image(player, R.id.icon));
        // One wheel notch down at the same x lowers the volume one step, to 2 and 13%.
        wheel(layout, 300, -1);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("13%\n", Screens.screen(box));
        // A drag at x = 10 switches the box to the brightness icon, while the percentage still
        // reads 13%.
        drag(layout, 10, 10);
        assertEquals("13%\n", Screens.screen(box));
        assertEquals(R.drawable.ic_brightness, image(player, R.id.icon));
        // One wheel notch up on that side raises brightness, shown as 23%.
        wheel(layout, 10, 1);
        assertEquals("23%\n", Screens.screen(box));
        // Three seconds after the last change the box hides; controls then bring up the header and
        // the nav bar.
        run(3000);
        assertFalse(box.isShown());
        assertEquals("One 0", controls(player));
        assertTrue(player.findViewById(R.id.nav).isShown());
        // Five more untouched seconds hide the header and the nav bar again.
        run(5000);
        assertFalse(player.findViewById(R.id.header).isShown());
        assertFalse(player.findViewById(R.id.nav).isShown());
        // Two taps show and then hide the controls, so the header ends hidden.
        tap(layout);
        tap(layout);
        assertFalse(player.findViewById(R.id.header).isShown());
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        // Back exits with RESULT_OK and stores a brightness of about 0.236, checked to within
        // 0.001.
        assertEquals(0.236f, player.getSharedPreferences(AdController.settingKey, 0).getFloat("brightness", 0), 0.001f);
    }

    @Test
    public void adsFollowControlsDialogAndInterstitials() throws Exception {
        Channels channels = channels();
        Player player = play(channels, 0);
        LinearLayout bannerLayout = player.findViewById(R.id.banner);
        BannerAd banner = (BannerAd) bannerLayout.getChildAt(0);
        assertEquals("", Screens.screen(bannerLayout));
        // While the controls are hidden the banner is paused and shows nothing; showing the
        // controls resumes it with "Ad".
        assertTrue(banner.paused);
        controls(player);
        assertEquals("Ad\n", Screens.screen(bannerLayout));
        assertFalse(banner.paused);
        // The Player's AdController field is private, so reflection reaches it to load an
        // interstitial.
        Field field = Player.class.getDeclaredField("adsController");
        field.setAccessible(true);
        InterstitialAd ad = ((AdController) field.get(player)).interstitialAds;
        ad.load();
        Screens.item(player, R.id.navigationView, 1).performClick();
        Screens.idle();
        // With an interstitial loaded, a strip click shows it once and the player fragment is gone
        // afterwards.
        assertEquals(1, ad.shownCount);
        assertNull(player.getFragmentManager().findFragmentById(R.id.player));

        ad = channels.adController.interstitialAds;
        ad.load();
        // On the grid, a click with an interstitial loaded shows the ad and starts no Player.
        Screens.item(channels, R.id.playlistView, 0).performClick();
        assertFalse(playerStarted(channels));
        // One channel is marked as a favourite and the favourites list is opened, to check the
        // same rule there.
        Screens.item(channels, R.id.playlistView, 0).performLongClick();
        Screens.idle();
        channels.findViewById(R.id.favorite).performClick();
        Screens.until(() -> ((RecyclerView) channels.findViewById(R.id.playlistView)).getAdapter().getItemCount() == 1);
        ad.load();
        Screens.item(channels, R.id.playlistView, 0).performClick();
        // Two loads and two clicks give a count of 2, and neither click started the Player.
        assertEquals(2, ad.shownCount);
        assertFalse(playerStarted(channels));

        banner = channels.adController.bannerAds;
        assertEquals("Ad\n", Screens.screen(channels.bannerLayout));
        Screens.playlists(channels);
        // The dialog empties and pauses the grid's banner; closing it brings the banner back and
        // resumes it.
        Screens.openDialog(channels);
        assertEquals("", Screens.screen(channels.bannerLayout));
        assertTrue(banner.paused);
        channels.findViewById(R.id.close).performClick();
        Screens.idle();
        assertEquals("Ad\n", Screens.screen(channels.bannerLayout));
        assertFalse(banner.paused);
    }

    /** A failing stream is retried for 10 s, then the error shows; one that opens within them plays. */
    @Test
    public void failingStreamRetriedForTenSeconds() throws Exception {
        Player player = play(channels(), 4);
        int hits = Screens.hits.get();
        // Through 9 s of failures no error shows, while the stream is requested again between 21
        // and 31 times.
        run(9_000);
        assertEquals("", Screens.screen(player.findViewById(R.id.player)));
        assertTrue(Screens.hits.get() - hits > 20 && Screens.hits.get() - hits <= 31);
        // By 10.5 s the retry window has run out and the error text shows.
        run(1_500);
        assertEquals(player.getString(R.string.error_player) + "\n", Screens.screen(player.findViewById(R.id.player)));
        hits = Screens.hits.get();
        // Once the error is up, no further requests arrive.
        run(3_000);
        assertEquals(hits, Screens.hits.get());
        // Late is chosen 6 s before /late is served, so it opens inside its 10 s window and plays.
        Screens.item(player, R.id.navigationView, 3).performClick();
        run(6_000);
        Screens.serve("/late", new byte[]{1});
        run(6_000);
        assertEquals("", Screens.screen(player.findViewById(R.id.player)));
        assertTrue(((channel.PlayerFragment) player.getFragmentManager().findFragmentById(R.id.player)).mediaPlayer.isPlaying());
    }
}
