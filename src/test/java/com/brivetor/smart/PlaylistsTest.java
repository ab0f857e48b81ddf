/*
 * Robolectric tests of playlist handling on the Channels screen. They cover adding by URL, by a
 * typed file path and through the OpenFile browser, the errors that keep the add dialog open,
 * search, activation, deletion, the storage permission asked by the add tile, and how M3U lines
 * map to stored rows. Results are checked by reading channels.db with rows(), which flattens a
 * query to pipe-separated lines, and by reading the tile grid with tiles(). CHANNELS with a
 * playlist id appended yields that playlist's channels in the same shape as ROWS.
 */
package com.brivetor.smart;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Playlists: added from a URL or a file, listed, searched, activated, deleted. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * Three channels in two groups, with the News group appearing twice, around Sport.
     */
    static final String M3U = "#EXTM3U\n"
            + "#EXTINF:-1 group-title=\"News\",News 24\nhttp://127.0.0.1:1/news\n"
            + "#EXTINF:-1 group-title=\"Sport\",Sport HD\nhttp://127.0.0.1:1/sport\n"
            + "#EXTINF:-1 group-title=\"News\",Local\nhttp://127.0.0.1:1/local\n";
    /** M3U in channels.db: name, url, group, skipframe, logo ("#n": colour index), shift. */
    static final String ROWS = "News 24|http://127.0.0.1:1/news|News|0|101|0\n"
            + "Sport HD|http://127.0.0.1:1/sport|Sport|2|102|0\n"
            + "Local|http://127.0.0.1:1/local|News|0|#n|0\n";
    /** Only rows whose groupcolor is a colour index shared by the whole group. */
    static final String CHANNELS = "SELECT name, url, groupname, skipframe, CASE WHEN logo GLOB '#[0-9]*'"
            + " AND CAST(substr(logo, 2) AS INT) < 12 THEN '#n' ELSE logo END, shift FROM channels c"
            + " WHERE groupcolor < 12 AND 1 = (SELECT COUNT(DISTINCT groupcolor) FROM channels d"
            + " WHERE d.playlist = c.playlist AND d.groupname = c.groupname) AND playlist = ";

    static String rows(Activity activity, String sql) {
        // Opens the channels.db file directly, so the test checks what is stored rather than what
        // is shown.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("channels.db").getPath(), null, 0);
        StringBuilder text = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Columns are joined by '|'; a NULL column comes out as the text "null".
                    text.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                // Each row ends with '\n', so an empty result is the empty string.
                text.append('\n');
            }
        }
        db.close();
        return text.toString();
    }

    static int count(Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.playlistView)).getAdapter().getItemCount();
    }

    static Fragment dialog(Activity activity) {
        return activity.getFragmentManager().findFragmentByTag("dialog");
    }

    /** Adds through the dialog: it closes and the new tile shows. */
    static void add(Channels channels, String name, String path) {
        // The tile count before adding; a successful add raises it by exactly one.
        int tiles = count(channels);
        Screens.openDialog(channels);
        Screens.submit(channels, name, path);
        // A dialog still present here would mean the submit was rejected.
        assertNull(dialog(channels));
        Screens.until(() -> count(channels) == tiles + 1);
    }

    /** The tiles: name, icon, colour index, active marker. */
    static String tiles(Channels channels) {
        StringBuilder text = new StringBuilder();
        // Index 0 is the add tile, so the listing starts at 1.
        for (int i = 1; i < count(channels); i++) {
            View tile = Screens.item(channels, R.id.playlistView, i);
            ImageView icon = tile.findViewById(R.id.icon);
            Screens.until(() -> { // Picasso hands loaded icons over in batches 200 ms apart
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return icon.getDrawable() != null;
            });
            // A linear search over AdController.colors finds the card's colour index; n stops at
            // 12 when no entry 0 to 11 matches.
            int n = 0, colour = ((CardView) tile).getCardBackgroundColor().getDefaultColor();
            while (n < 12 && AdController.colors[n] != colour) {
                n++;
            }
            // The icon is named by its drawable's resource entry, such as ic_link or ic_dir.
            text.append(Screens.text(tile, R.id.name)).append('|')
                    .append(channels.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId()))
                    .append('|').append(n).append(tile.findViewById(R.id.active).getVisibility() == View.VISIBLE ? "|active\n" : "\n");
        }
        return text.toString();
    }

    static void tap(Activity activity, int position) {
        // Clicks an entry of R.id.list, then idles so the list can change before the next check.
        Screens.item(activity, R.id.list, position).performClick();
        Screens.idle();
    }

    @Test
    public void addFromUrl() throws Exception {
        Channels channels = Screens.start();
        Screens.playlists(channels);
        String url = Screens.serve("/list.m3u", M3U.getBytes(UTF_8));
        add(channels, "Home", url);
        Screens.item(channels, R.id.playlistView, 1);
        // Screens.item above binds position 1, so the dump includes the new tile after the add
        // tile.
        assertEquals("Add playlist\nHome\n", Screens.screen(channels.findViewById(R.id.playlistView)));
        // A URL playlist gets id 1 and logo 0, and it starts inactive.
        assertEquals("1|Home|" + url + "|0|0\n", rows(channels, "SELECT _id, name, url, logo, active FROM playlists"));
        // CHANNELS + 1 selects playlist 1. A logo such as '#3' passes the GLOB with 3 < 12 and
        // reads '#n', while '101' stays as is. A row whose groupcolor is 12 or more, or whose
        // group holds two different groupcolors, drops out, so the comparison with ROWS fails.
        assertEquals(ROWS, rows(channels, CHANNELS + 1));
    }

    @Test
    public void addFromFileTypedAndPicked() throws Exception {
        // Besides tv.m3u a notes.txt is created, and the browser must not list it.
        File folder = new File(Environment.getExternalStorageDirectory(), "lists");
        folder.mkdirs();
        File file = new File(folder, "tv.m3u");
        Files.write(file.toPath(), M3U.getBytes(UTF_8));
        new File(folder, "notes.txt").createNewFile();
        Channels channels = Screens.start();
        Screens.playlists(channels);
        add(channels, "Typed", file.getPath());

        View view = Screens.openDialog(channels).getView();
        // R.id.dialog in the add dialog opens the file browser for a result.
        view.findViewById(R.id.dialog).performClick();
        ShadowActivity.IntentForResult browse = shadowOf(channels).getNextStartedActivityForResult();
        Activity open = Robolectric.buildActivity(OpenFile.class, browse.intent).setup().get();
        Screens.item(open, R.id.list, 0);
        // The browser starts at external storage, listing the parent entry and the lists/ folder.
        assertEquals("..\nlists/\n", Screens.screen(open.findViewById(R.id.list)));
        tap(open, 1);
        assertEquals("..\ntv.m3u\n", Screens.screen(open.findViewById(R.id.list)));
        // ".." goes back up, then lists/ is entered again and tv.m3u is picked, which finishes the
        // browser.
        tap(open, 0);
        tap(open, 1);
        tap(open, 1);
        assertTrue(open.isFinishing());
        // Hands the browser's result back to Channels, which puts the picked path into the
        // dialog's field.
        shadowOf(channels).receiveResult(browse.intent, shadowOf(open).getResultCode(), shadowOf(open).getResultIntent());
        Screens.idle();
        assertEquals(file.getPath(), Screens.text(view, R.id.pathEdit));
        // With an empty name the playlist takes the file's name, tv.m3u.
        Screens.submit(channels, "", file.getPath());
        assertNull(dialog(channels));

        // File playlists get logo 1, and both playlists parse to the same channel rows.
        assertEquals("Typed|" + file.getPath() + "|1\ntv.m3u|" + file.getPath() + "|1\n",
                rows(channels, "SELECT name, url, logo FROM playlists ORDER BY _id"));
        assertEquals(ROWS, rows(channels, CHANNELS + 1));
        assertEquals(ROWS, rows(channels, CHANNELS + 2));
    }

    @Test
    public void errorsKeepTheDialogAndCloseClosesIt() throws Exception {
        Channels channels = Screens.start();
        Screens.playlists(channels);
        Fragment dialog = Screens.openDialog(channels);
        String empty = Screens.serve("/empty.m3u", "#EXTM3U\n#EXTINF:-1,No address\n".getBytes(UTF_8));
        // Each case pairs an input with the error it must show: an empty path, a URL the server
        // does not serve, a playlist whose only entry has no address, and a missing file.
        Object[][] cases = {{"", R.string.error_not_path_playlist}, {empty + "x", R.string.error_m3u_receipt},
                {empty, R.string.error_m3u_empty}, {"/no/such/file.m3u", R.string.error_m3u_receipt}};
        for (Object[] c : cases) {
            Screens.submit(channels, "Bad", (String) c[0]);
            assertSame(dialog, dialog(channels));
            assertEquals(channels.getString((int) c[1]) + "\n", Screens.screen(dialog.getView().findViewById(R.id.error)));
        }
        // No failed attempt may leave a playlist or channel row behind.
        assertEquals("", rows(channels, "SELECT _id FROM playlists UNION SELECT _id FROM channels"));
        dialog.getView().findViewById(R.id.close).performClick();
        Screens.idle();
        assertNull(dialog(channels));

        // A file read slowly (a pipe): Close cancels the load and closes the dialog at once.
        File pipe = new File(channels.getCacheDir(), "slow.m3u");
        // mkfifo makes a named pipe; reading it waits until a writer sends data, so the load stays
        // in progress.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        View view = Screens.openDialog(channels).getView();
        ((TextView) view.findViewById(R.id.pathEdit)).setText(pipe.getPath());
        view.findViewById(R.id.select).performClick();
        // Opening the write end on a pool thread keeps the test thread free, and the 10 s bound
        // fails the test if the load never opens the pipe.
        Fragment again;
        // The pipe opens for writing once the load has opened it for reading.
        try (OutputStream out = ForkJoinPool.commonPool().submit(() -> new FileOutputStream(pipe)).get(10, TimeUnit.SECONDS)) {
            Screens.idle();
            // The progress bar shows while the load waits on the pipe.
            assertEquals(View.VISIBLE, view.findViewById(R.id.progressBar).getVisibility());
            view.findViewById(R.id.close).performClick();
            Screens.idle();
            assertNull(dialog(channels));
            // Opened again before the cancelled load ends, the dialog stays open.
            again = Screens.openDialog(channels);
            // Data arrives only after the cancel; closing the stream at the end of the try ends
            // the file.
            out.write(M3U.getBytes(UTF_8));
        }
        AtomicBoolean ended = new AtomicBoolean();
        // The serial executor runs tasks in order, so once this marker has run, any load queued on
        // it before the marker has ended.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> ended.set(true));
        Screens.until(ended::get);
        Screens.idle();
        // The cancelled load, ending late, neither closes the reopened dialog nor stores anything.
        assertSame(again, dialog(channels));
        assertEquals("", rows(channels, "SELECT _id FROM playlists UNION SELECT _id FROM channels"));
    }

    @Test
    public void listSearchActivateDelete() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "films.m3u");
        Files.write(file.toPath(), M3U.getBytes(UTF_8));
        Channels channels = Screens.start();
        Screens.playlists(channels);
        // With no playlists, the screen ends with the no-playlist message.
        assertTrue(Screens.screen(channels.findViewById(R.id.cont)).endsWith(channels.getString(R.string.error_playlist) + "\n"));
        add(channels, "Home", Screens.serve("/home.m3u", M3U.getBytes(UTF_8)));
        add(channels, "Films", file.getPath());
        // Colours are picked by the app, so the expected tiles read them from the database in
        // insertion order.
        String[] colour = rows(channels, "SELECT color FROM playlists").split("\n");
        assertEquals("Home|ic_link|" + colour[0] + "\nFilms|ic_dir|" + colour[1] + "\n", tiles(channels));

        TextView search = channels.findViewById(R.id.edit);
        // "FIL" matches Films, so search ignores case; the add tile stays, giving a count of 2.
        search.setText("FIL");
        Screens.until(() -> count(channels) == 2);
        assertEquals("Films|ic_dir|" + colour[1] + "\n", tiles(channels));
        search.setText("zzz");
        // With no match only the add tile is left and the no-result message shows.
        Screens.until(() -> count(channels) == 1);
        assertTrue(Screens.screen(channels.findViewById(R.id.cont)).endsWith(channels.getString(R.string.error_search) + "\n"));
        search.setText("");
        Screens.until(() -> count(channels) == 3);

        Screens.item(channels, R.id.playlistView, 1).performClick();
        Screens.idle();
        // Clicking Home activates it: active is 1 for id 1 and 0 for id 2.
        assertEquals("1|1\n2|0\n", rows(channels, "SELECT _id, active FROM playlists"));
        // All channels of the active playlist, titled with its name
        Screens.until(() -> Screens.screen(channels.findViewById(R.id.cont)).startsWith("Home\n"));
        Screens.playlists(channels);
        assertEquals("Home|ic_link|" + colour[0] + "|active\nFilms|ic_dir|" + colour[1] + "\n", tiles(channels));

        // A long click on Home deletes it along with its channels, leaving only playlist 2 in both
        // tables.
        Screens.item(channels, R.id.playlistView, 1).performLongClick();
        Screens.until(() -> count(channels) == 2);
        Screens.item(channels, R.id.playlistView, 1);
        assertEquals("Add playlist\nFilms\n", Screens.screen(channels.findViewById(R.id.playlistView)));
        assertEquals("2\n2\n", rows(channels, "SELECT _id FROM playlists UNION ALL SELECT DISTINCT playlist FROM channels"));
    }

    @Test
    public void addTileAsksForStorage() {
        Channels channels = Screens.start();
        Screens.playlists(channels);
        Screens.item(channels, R.id.playlistView, 0).performClick();
        Screens.idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(channels).getLastRequestedPermission();
        // The add tile asks for the storage write permission with request code 1024, and no dialog
        // opens before an answer.
        assertEquals(1024, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        assertNull(dialog(channels));
        // A denial keeps the dialog closed.
        channels.onRequestPermissionsResult(1024, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Screens.idle();
        assertNull(dialog(channels));
        shadowOf(channels).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After a grant the add dialog opens, showing its Close and Add buttons.
        channels.onRequestPermissionsResult(1024, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Screens.idle();
        assertTrue(Screens.screen(dialog(channels).getView()).contains("Close\nAdd\n"));
    }

    /** D-pad: with nothing highlighted, the first Enter highlights the add tile and the next one opens it. */
    @Test
    public void enterHighlightsThenOpensTheAddTile() {
        Channels channels = Screens.start();
        Screens.playlists(channels);
        shadowOf(channels).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecyclerView grid = channels.findViewById(R.id.playlistView);
        // Binds the add tile so the grid has an item to focus.
        Screens.item(channels, R.id.playlistView, 0);
        assertTrue(grid.requestFocus());
        Screens.key(grid, KeyEvent.KEYCODE_ENTER, 1);
        Screens.idle();
        assertNull(dialog(channels));
        Screens.key(grid, KeyEvent.KEYCODE_ENTER, 1);
        Screens.idle();
        assertNotNull(dialog(channels));
    }

    @Test
    public void m3uRules() throws Exception {
        // The BOM before the first line must be skipped, and a quoted group title keeps its comma.
        String m3u = "\uFEFF#EXTINF:-1 tvg-id=\"k\" group-title=\"Movies, Films\",Kino HD +2\nhttp://127.0.0.1:1/kino\n"
                + "#EXTINF:0 tvg-shift=-2 group-title=\"Music\",MTV\nhttp://127.0.0.1:1/mtv\n"
                + "#EXTINF:-1 group-title=\"Music\",No address\n"
                + "#EXTINF:-1 group-title=\"Other\",Unknown|Cartoon\n#EXTGRP:Kids\nhttp://127.0.0.1:1/cartoon\n"
                + "#EXTINF:-1 tvg-shift=\"3\",Первый канал\nhttp://127.0.0.1:1/first\n"
                + "#EXTINF:-1,5\nhttp://127.0.0.1:1/five\n"
                + "#EXTINF:-1 tvg-logo=\"\" tvg-shift=\"\" group-title=\"Music\",Radio\nhttp://127.0.0.1:1/radio\n";
        Channels channels = Screens.start();
        Screens.playlists(channels);
        add(channels, "Rules", Screens.serve("/rules.m3u", m3u.getBytes(UTF_8)));
        // Quoted and bare tvg-shift values parse (3 and -2), and an empty tvg-shift gives 0.
        // #EXTGRP replaces group-title, and an entry without an address is dropped. A name may
        // contain '|', no group gives an empty groupname, and an empty tvg-logo gives a colour
        // tile.
        assertEquals("Kino HD +2|http://127.0.0.1:1/kino|Movies, Films|2|104|0\n"
                + "MTV|http://127.0.0.1:1/mtv|Music|0|110|-2\n"
                + "Unknown|Cartoon|http://127.0.0.1:1/cartoon|Kids|0|107|0\n"
                + "Первый канал|http://127.0.0.1:1/first||0|105|3\n"
                + "5|http://127.0.0.1:1/five||0|#n|0\n"
                + "Radio|http://127.0.0.1:1/radio|Music|0|#n|0\n", rows(channels, CHANNELS + 1));
    }
}
