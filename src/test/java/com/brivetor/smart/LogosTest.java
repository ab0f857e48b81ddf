/*
 * Robolectric tests of the channel grid's logos. grid() serves one PNG as logo 101, points the
 * "logo_url" setting at its folder and adds a two-channel playlist, so one channel gets a served
 * image and the other a letter tile. Each test starts from freshClient(), which clears
 * HttpClientFactory's static client so the next screen builds a new one. The disk-cache test calls
 * it again mid-test to act like a restart while the cache directory stays.
 */
package com.brivetor.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Channel logos in the grid: "#n" is the first letter on colors[n], an id is the image from the logo server. */
@RunWith(RobolectricTestRunner.class)
public class LogosTest {
    static final String M3U = "#EXTM3U\n#EXTINF:-1,News 24\nhttp://127.0.0.1:1/a\n#EXTINF:-1,zeta\nhttp://127.0.0.1:1/b\n";

    /** A new app process: HttpClientFactory builds its Picasso again, over the same cache dir. */
    @Before
    public void freshClient() throws Exception {
        Field client = HttpClientFactory.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        // The field is static, so the target object passed to set is null.
        client.set(null, null);
    }

    private static Channels grid() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Any decodable PNG will do here: a blank 8x8 bitmap compressed at quality 100.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String url = Screens.serve("/logos/101.png", png.toByteArray());
        // The setting holds the folder, not the file: stripping "101.png" from the served URL
        // leaves the prefix ending in "/logos/".
        RuntimeEnvironment.getApplication().getSharedPreferences(AdController.settingKey, 0).edit()
                .putString("logo_url", url.replace("101.png", "")).commit();
        Channels channels = Screens.start();
        Screens.addPlaylist(channels, "Home", Screens.serve("/logos.m3u", M3U.getBytes(StandardCharsets.UTF_8)));
        return channels;
    }

    @Test
    public void unknownChannelShowsLetterOnItsColour() throws Exception {
        Channels channels = grid();
        // Position 1 is "zeta", the channel whose stored logo is a "#" colour index rather than a
        // served image.
        View item = Screens.item(channels, R.id.playlistView, 1);
        Cursor c = SQLiteDatabase.openDatabase(channels.getDatabasePath("channels.db").getPath(), null, 0)
                .rawQuery("SELECT logo FROM channels WHERE name = 'zeta'", null);
        c.moveToFirst();
        // The stored logo is "#" followed by a colour index, so "#4" gives n = 4 and the tile must
        // then be colours[4].
        int n = Integer.parseInt(c.getString(0).substring(1));
        // The letter is upper-cased: "zeta" shows "Z".
        assertEquals("Z", Screens.text(item, R.id.firstChar));
        assertEquals(AdController.colors[n], ((ColorDrawable) item.findViewById(R.id.firstChar).getBackground()).getColor());
        assertEquals(View.GONE, item.findViewById(R.id.logo).getVisibility());
        assertNull(((ImageView) item.findViewById(R.id.logo)).getDrawable());
    }

    private static Object logo(Channels channels) {
        return ((ImageView) Screens.item(channels, R.id.playlistView, 0).findViewById(R.id.logo)).getDrawable();
    }

    @Test
    public void knownChannelShowsLogoKeptOnDisk() throws Exception {
        Channels channels = grid();
        // A loader's later delivery may bind position 0 into another holder: look it up each time
        Screens.until(() -> logo(channels) != null);
        assertEquals(View.GONE, Screens.item(channels, R.id.playlistView, 0).findViewById(R.id.firstChar).getVisibility());
        // Server requests so far. After the restart the logo must appear without this count
        // moving, so it came from Picasso's disk cache.
        int hits = Screens.hits.get();
        freshClient(); // the app started again: Picasso's memory cache is gone, its disk cache is not
        Channels again = Screens.start();
        // The restarted grid fills its rows asynchronously, so this waits for rows before looking
        // for position 0.
        Screens.until(() -> ((RecyclerView) again.findViewById(R.id.playlistView)).getAdapter().getItemCount() > 0);
        Screens.until(() -> logo(again) != null);
        assertEquals(hits, Screens.hits.get());
    }
}
