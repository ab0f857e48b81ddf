package com.brivetor.smart;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    static final String M3U = "#EXTM3U\n"
            + "#EXTINF:-1 group-title=\"News\",News 24\nhttp://127.0.0.1:1/news\n"
            + "#EXTINF:-1 group-title=\"Sport\",Sport HD\nhttp://127.0.0.1:1/sport\n"
            + "#EXTINF:-1 group-title=\"News\",Local\nhttp://127.0.0.1:1/local\n";

    @Test
    public void addFromUrl() throws Exception {
        Channels channels = Screens.start();
        Screens.addPlaylist(channels, "Home", Screens.serve("/list.m3u", M3U.getBytes(StandardCharsets.UTF_8)));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(channels.getDatabasePath("channels.db").getPath(), null, 0);
        Cursor c = db.rawQuery("SELECT name, groupname, skipframe, logo FROM channels ORDER BY _id", null);
        assertEquals(3, c.getCount());
        System.out.println(Screens.screen(channels.findViewById(R.id.cont)));
    }
}
