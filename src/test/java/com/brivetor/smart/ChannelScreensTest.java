/*
 * Drives the Channels activity through Robolectric with a ten-channel playlist served by Screens
 * and added under the name Home. The helpers read the screen back as text: names joins grid rows,
 * played pops the next started Player intent into one line, and highlight finds the card drawn in
 * the highlight color. names, see and tap wait or idle first, since a load may still run after the
 * triggering call.
 */
package com.brivetor.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The channel screens on a playlist added as a user adds one. */
@RunWith(RobolectricTestRunner.class)
public class ChannelScreensTest {
    /**
     * Ten channels in three groups, News 4, Sport 3 and Kids 3, in this order; the group
     * assertions below expect exactly these counts and the All total of 10.
     */
    static final String M3U = "#EXTM3U\n"
            + "#EXTINF:-1 group-title=\"News\",News 24\nhttp://127.0.0.1:1/1\n"
            + "#EXTINF:-1 group-title=\"News\",Euronews\nhttp://127.0.0.1:1/2\n"
            + "#EXTINF:-1 group-title=\"News\",Local\nhttp://127.0.0.1:1/3\n"
            + "#EXTINF:-1 group-title=\"News\",Weather\nhttp://127.0.0.1:1/4\n"
            + "#EXTINF:-1 group-title=\"Sport\",Sport HD\nhttp://127.0.0.1:1/5\n"
            + "#EXTINF:-1 group-title=\"Sport\",Football\nhttp://127.0.0.1:1/6\n"
            + "#EXTINF:-1 group-title=\"Sport\",Tennis HD\nhttp://127.0.0.1:1/7\n"
            + "#EXTINF:-1 group-title=\"Kids\",Cartoon\nhttp://127.0.0.1:1/8\n"
            + "#EXTINF:-1 group-title=\"Kids\",Toons\nhttp://127.0.0.1:1/9\n"
            + "#EXTINF:-1 group-title=\"Kids\",Kids TV\nhttp://127.0.0.1:1/10\n";

    private static Channels app() throws Exception {
        Channels c = Screens.start();
        Screens.addPlaylist(c, "Home", Screens.serve("/home.m3u", M3U.getBytes(StandardCharsets.UTF_8)));
        return c;
    }

    private static RecyclerView grid(Channels c) {
        return c.findViewById(R.id.playlistView);
    }

    /** Waits for the grid to hold count channels and gives their names. */
    private static String names(Channels c, int count) {
        // Waits for the count first, so names(c, 0) serves as a wait for an empty grid and its
        // result can be dropped.
        Screens.until(() -> grid(c).getAdapter().getItemCount() == count);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < count; i++) {
            names.append(Screens.text(Screens.item(c, R.id.playlistView, i), R.id.name)).append(',');
        }
        return names.toString();
    }

    private static String text(Channels c, int id) {
        return ((TextView) c.findViewById(id)).getText().toString();
    }

    /** Waits for view id to show text (a load may still run). */
    private static void see(Channels c, int id, String text) {
        Screens.until(() -> text.equals(text(c, id)));
    }

    private static String rate(Channels c) {
        tap(c, R.id.rate);
        Intent market = shadowOf(c).getNextStartedActivity();
        return market.getAction() + " " + market.getDataString();
    }

    private static void search(Channels c, String text) {
        ((TextView) c.findViewById(R.id.edit)).setText(text);
    }

    private static void tap(Channels c, int id) {
        c.findViewById(id).performClick();
        Screens.idle();
    }

    private static boolean favourite(Channels c, int position) {
        return Screens.item(c, R.id.playlistView, position).findViewById(R.id.favorite).getVisibility() == View.VISIBLE;
    }

    /** The last start's Player extras, "name url logo skipframe groupName type"; "" when the player did not start. */
    private static String played(Channels c) {
        ShadowActivity.IntentForResult started = shadowOf(c).getNextStartedActivityForResult();
        // No start, or a start of some other activity, gives "", which is how the tests check that
        // a long press or held Enter did not play.
        if (started == null || !started.intent.getComponent().getClassName().equals(Player.class.getName())) {
            return "";
        }
        Bundle x = started.intent.getExtras();
        return x.getString("name") + " " + x.getString("url") + " " + x.getString("logo") + " " + x.getString("skipframe")
                + " " + x.getString("groupName") + " " + x.getInt("type");
    }

    /** The highlighted channel, -1 for none. */
    private static int highlight(Channels c) {
        for (int i = 0; i < grid(c).getAdapter().getItemCount(); i++) {
            // The highlighted card is found by an exact match on this background color; a card in
            // any other color is not counted, leaving -1.
            if (((CardView) Screens.item(c, R.id.playlistView, i)).getCardBackgroundColor().getDefaultColor() == 0xFF3AB5E7) {
                return i;
            }
        }
        return -1;
    }

    /** A key pressed on the grid; Enter held for downs down events. */
    private static boolean key(Channels c, int code, int downs) {
        return Screens.key(grid(c), code, downs);
    }

    @Test
    public void allChannelsByGroupAndSearch() throws Exception {
        Channels c = Screens.start();
        see(c, R.id.errorMessage, c.getString(R.string.error_all));
        Screens.addPlaylist(c, "Home", Screens.serve("/home.m3u", M3U.getBytes(StandardCharsets.UTF_8)));
        assertEquals("Home", text(c, R.id.title));
        Screens.item(c, R.id.groupView, 3);
        assertEquals("All\n10\nNews\n4\nSport\n3\nKids\n3\n", Screens.screen(c.findViewById(R.id.groupView)));
        // Row 2 is Sport, after All at 0 and News at 1.
        Screens.item(c, R.id.groupView, 2).performClick();
        assertEquals("Sport HD,Football,Tennis HD,", names(c, 3));
        search(c, "HD");
        assertEquals("Sport HD,Tennis HD,", names(c, 2));
        // Search runs within the chosen group: "news" finds nothing in Sport, while in All it
        // matches News 24 and Euronews by name regardless of case, but not Local or Weather.
        search(c, "news");
        names(c, 0);
        assertEquals(c.getString(R.string.error_search), text(c, R.id.errorMessage));
        Screens.item(c, R.id.groupView, 0).performClick();
        names(c, 10);
        search(c, "news");
        assertEquals("News 24,Euronews,", names(c, 2));
        Screens.item(c, R.id.groupView, 3);
        // The same counts as before: a search narrows only the channel grid, not the group list.
        assertEquals("All\n10\nNews\n4\nSport\n3\nKids\n3\n", Screens.screen(c.findViewById(R.id.groupView)));
        search(c, "");
        names(c, 10);
    }

    @Test
    public void tapPlaysLongPressMarksFavourite() throws Exception {
        Channels c = app();
        Screens.item(c, R.id.playlistView, 0).performClick();
        // A channel played from All gives an empty group name and type 0; played from Sport it
        // gives "Sport" and type 1.
        assertEquals("News 24 http://127.0.0.1:1/1 101 0  0", played(c));
        Screens.item(c, R.id.groupView, 2).performClick();
        names(c, 3);
        Screens.item(c, R.id.playlistView, 0).performClick();
        assertEquals("Sport HD http://127.0.0.1:1/5 102 2 Sport 1", played(c));
        // A long press toggles the favourite mark on that row alone and starts no player; the
        // second long press clears it.
        Screens.item(c, R.id.playlistView, 1).performLongClick();
        Screens.until(() -> favourite(c, 1));
        assertFalse(favourite(c, 0));
        assertEquals("", played(c));
        Screens.item(c, R.id.playlistView, 1).performLongClick();
        Screens.until(() -> !favourite(c, 1));
        Screens.item(c, R.id.groupView, 0).performClick();
        names(c, 10);
    }

    @Test
    public void favourites() throws Exception {
        Channels c = app();
        // With no favourites the first tap shows error_favorite; the second tap returns to the
        // channel list.
        tap(c, R.id.favorite);
        see(c, R.id.errorMessage, c.getString(R.string.error_favorite));
        tap(c, R.id.favorite);
        names(c, 10);
        // In the All list row 4 is Sport HD and row 7 is Cartoon; favourites keep playlist order.
        Screens.item(c, R.id.playlistView, 4).performLongClick();
        Screens.until(() -> favourite(c, 4));
        Screens.item(c, R.id.playlistView, 7).performLongClick();
        Screens.until(() -> favourite(c, 7));
        tap(c, R.id.favorite);
        assertEquals("Sport HD,Cartoon,", names(c, 2));
        search(c, "cart");
        assertEquals("Cartoon,", names(c, 1));
        search(c, "zz");
        names(c, 0);
        assertEquals(c.getString(R.string.error_search), text(c, R.id.errorMessage));
        search(c, "");
        names(c, 2);
        Screens.item(c, R.id.playlistView, 1).performClick();
        // Played from favourites, the group name is null and the type 2.
        assertEquals("Cartoon http://127.0.0.1:1/8 107 0 null 2", played(c));
        // A long press on a favourite unmarks it and drops it from the favourites list at once.
        Screens.item(c, R.id.playlistView, 0).performLongClick();
        assertEquals("Cartoon,", names(c, 1));
    }

    @Test
    public void headerButtonsSwitchScreens() throws Exception {
        Channels c = app();
        String market = Intent.ACTION_VIEW + " market://details?id=com.brivetor.smart";
        assertEquals(market, rate(c));
        tap(c, R.id.favorite);
        assertEquals(c.getString(R.string.favorite), text(c, R.id.title));
        assertEquals(market, rate(c));
        tap(c, R.id.playlist);
        // The playlist button shows the fragment tagged playlistChannels; pressing favorite there
        // brings back the Home channel screen, not favourites.
        assertNotNull(c.getFragmentManager().findFragmentByTag("playlistChannels"));
        assertEquals(c.getString(R.string.playlist), text(c, R.id.title));
        tap(c, R.id.favorite);
        see(c, R.id.title, "Home");
        tap(c, R.id.playlist);
        assertEquals(c.getString(R.string.playlist), text(c, R.id.title));
    }

    @Test
    public void lastScreenOpensAtNextStart() throws Exception {
        tap(app(), R.id.favorite);
        // A fresh start reopens the screen last shown, favourites here, and after favorite is
        // tapped again the next start opens Home.
        Channels next = Screens.start();
        assertEquals(next.getString(R.string.favorite), text(next, R.id.title));
        tap(next, R.id.favorite);
        Channels last = Screens.start();
        see(last, R.id.title, "Home");
    }

    @Test
    public void dpadMovesHighlightEnterPlaysHeldEnterMarks() throws Exception {
        Channels c = app();
        assertEquals(-1, highlight(c));
        assertTrue(grid(c).requestFocus());
        // The first Enter after focus only highlights row 0; the second plays it.
        key(c, KeyEvent.KEYCODE_ENTER, 1);
        assertEquals(0, highlight(c));
        key(c, KeyEvent.KEYCODE_ENTER, 1);
        assertEquals("News 24 http://127.0.0.1:1/1 101 0  0", played(c));
        assertFalse(favourite(c, 0));
        // Screens.item lays the grid out 1280 px wide: 8 to a row; {key, highlight after, consumed}
        int[][] moves = {{KeyEvent.KEYCODE_DPAD_RIGHT, 1, 1}, {KeyEvent.KEYCODE_DPAD_DOWN, 9, 1},
                {KeyEvent.KEYCODE_DPAD_DOWN, 9, 1}, {KeyEvent.KEYCODE_DPAD_UP, 1, 1}, {KeyEvent.KEYCODE_DPAD_UP, 1, 0},
                {KeyEvent.KEYCODE_DPAD_LEFT, 0, 1}, {KeyEvent.KEYCODE_DPAD_LEFT, 0, 0}, {KeyEvent.KEYCODE_DPAD_RIGHT, 1, 1}};
        // Rows hold 0 to 7 and 8 to 9, so DOWN from 1 lands on 9, DOWN again stays on 9 yet is
        // consumed, while UP on the top row and LEFT at 0 are not consumed and leave the highlight
        // where it is.
        for (int[] move : moves) {
            assertEquals(move[2] == 1, key(c, move[0], 1));
            assertEquals(move[1], highlight(c));
        }
        // Enter held for three downs marks row 1, Euronews, as favourite instead of playing it.
        key(c, KeyEvent.KEYCODE_ENTER, 3);
        Screens.until(() -> favourite(c, 1));
        assertEquals("", played(c));
        assertEquals(1, highlight(c));
        assertTrue(c.findViewById(R.id.groupView).requestFocus());
        // Focus moving to the group list clears the highlight.
        assertEquals(-1, highlight(c));
        grid(c).requestFocus();
        key(c, KeyEvent.KEYCODE_DPAD_DOWN, 1);
        // As with the first Enter, the first key after the grid regains focus shows the highlight,
        // here at 1, without moving it.
        assertEquals(1, highlight(c));
        tap(c, R.id.favorite);
        names(c, 1);
        assertTrue(grid(c).requestFocus());
        key(c, KeyEvent.KEYCODE_ENTER, 1);
        key(c, KeyEvent.KEYCODE_ENTER, 1);
        // Euronews is the only favourite, so two Enters highlight and play it from the favourites
        // screen.
        assertEquals("Euronews http://127.0.0.1:1/2 109 0 null 2", played(c));
        // Two downs already count as held: the mark is cleared and the favourites list empties.
        key(c, KeyEvent.KEYCODE_ENTER, 2);
        names(c, 0);
    }
}
