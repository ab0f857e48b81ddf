/*
 * Gathers the static helpers the screens share: view toggling, fading, logo binding and reading
 * the bundled channel-name table. It also holds a small data layer where callers pick an SQL
 * string by integer id and pass its arguments by position; the number of parameters is found by
 * counting question marks. Channels point at a playlist, and every channel query joins on the one
 * playlist marked active. An instance holds the ad state: initAds builds the banner and
 * interstitial from the config arrays that fetchConfig puts in the Intent for Channels.
 */
package com.brivetor.smart;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import ads.AdConfig;
import ads.BannerAd;
import ads.InterstitialAd;

/**
 * Shared helpers of the screens, the SQL of channels.db selected by integer id, and the ads: a
 * banner (active while shown) and an interstitial (adReady once set up).
 */
public class AdController {
    /** SharedPreferences name: "brightness", "all" and "logo_url", the logo base URL. */
    public static final String settingKey = "settings";
    /** User agent LibVLC sends with its requests. */
    public static final String userAgent = "SmartIPTV/1.0";
    /** Card colours: every color, groupcolor and "#n" logo is an index into it. */
    public static final int[] colors = {0xFFC62828, 0xFFAD1457, 0xFF6A1B9A, 0xFF4527A0, 0xFF283593,
            0xFF1565C0, 0xFF00695C, 0xFF2E7D32, 0xFF558B2F, 0xFFEF6C00, 0xFF4E342E, 0xFF37474F};

    /**
     * One generator shared by every randomColorIndex call.
     */
    private static final Random random = new Random();

    /**
     * Run by execSql id 0; IF NOT EXISTS lets it run again without error when the tables already
     * exist. channels.playlist holds a playlists _id, and EXEC id 5 removes channels whose
     * playlist is gone.
     */
    private static final String[] CREATE = {
            "CREATE TABLE IF NOT EXISTS playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, url TEXT,"
                    + " logo INTEGER, color INTEGER, active INTEGER DEFAULT 0, timestamp INTEGER)",
            "CREATE TABLE IF NOT EXISTS channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, logo TEXT, name TEXT, url TEXT,"
                    + " shift INTEGER, groupname TEXT, groupcolor INTEGER, skipframe TEXT, playlist INTEGER,"
                    + " favorite INTEGER DEFAULT 0)"};

    /** execSql ids 1 to 5; 0 creates the tables. */
    private static final String[] EXEC = {null,
            "UPDATE channels SET favorite = 1 - favorite WHERE _id = ?",
            "DELETE FROM playlists WHERE _id = ?",
            "UPDATE channels SET favorite = 0 WHERE _id = ?",
            "UPDATE playlists SET active = (_id = ?)",
            "DELETE FROM channels WHERE playlist NOT IN (SELECT _id FROM playlists)"};

    /** Channels of the active playlist, with its name. */
    private static final String CHANNELS = "SELECT c._id, c.logo, c.name, c.url, c.shift, c.groupname, c.groupcolor,"
            + " c.skipframe, c.favorite, p.name AS playlistname FROM channels c JOIN playlists p ON p._id = c.playlist"
            + " WHERE p.active = 1";
    /**
     * Matching ignores case only when the argument is already lower case, since only the column
     * side is lowered; an empty argument matches every row because instr finds an empty needle at
     * position 1.
     */
    private static final String CONTAINS = " AND instr(lower(c.name), ?) > 0";
    /**
     * AUTOINCREMENT ids only grow, so ordering by _id keeps rows in insertion order.
     */
    private static final String ORDER = " ORDER BY c._id";

    /** querySql ids 0 to 8; 3 is unused. */
    private static final String[] QUERY = {
            "SELECT MIN(c._id) AS _id, c.groupname, c.groupcolor, COUNT(*) AS count FROM channels c"
                    + " JOIN playlists p ON p._id = c.playlist WHERE p.active = 1 AND c.groupname <> ''"
                    + " GROUP BY c.groupname ORDER BY MIN(c._id)",
            CHANNELS + CONTAINS + ORDER,
            CHANNELS + " AND c.groupname = ?" + CONTAINS + ORDER,
            null,
            CHANNELS + " AND c.favorite = 1" + CONTAINS + ORDER,
            CHANNELS + ORDER,
            CHANNELS + " AND c.groupname = ?" + ORDER,
            CHANNELS + " AND c.favorite = 1" + ORDER,
            "SELECT _id, name, url, logo, color, active FROM playlists WHERE instr(lower(name), ?) > 0 ORDER BY _id"};

    /**
     * Nine placeholders, which bindRecord fills in this column order.
     */
    private static final String INSERT_CHANNEL = "INSERT INTO channels (logo, name, url, shift, groupname, groupcolor,"
            + " skipframe, playlist, favorite) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * True only after initAds has built an interstitial; playChannel also checks the
     * interstitial's isReady before showing it.
     */
    public boolean adReady = false;
    /**
     * Set when a banner has been added to the layout.
     */
    public boolean active = false;
    public BannerAd bannerAds;
    public InterstitialAd interstitialAds;

    public static int randomColorIndex() {
        // An index from 0 to 11, one for each entry of colors.
        return random.nextInt(colors.length);
    }

    public static long getTimestamp() {
        // Milliseconds since the epoch.
        return System.currentTimeMillis();
    }

    public static boolean isEmulator() {
        // A single match among the fingerprint, model and hardware strings is enough to return
        // true.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu");
    }

    /** A web address, with or without its scheme; a file path is not one. */
    public static boolean isValidUrl(String path) {
        // The ROOT locale keeps the scheme check independent of the device language.
        String lower = path.toLowerCase(Locale.ROOT);
        // A full scheme passes at once; otherwise a string starting with "/" is refused before the
        // pattern test, so "/storage/list.m3u" counts as a file path.
        return lower.startsWith("http://") || lower.startsWith("https://")
                || (!path.startsWith("/") && Patterns.WEB_URL.matcher(path).matches());
    }

    public static void setEnabledRecursive(View view, boolean enabled) {
        // Depth-first: each view is set before its children, down to every leaf.
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabledRecursive(group.getChildAt(i), enabled);
            }
        }
    }

    /** Hands RESULT_OK to the fragment's target with the fragment's request code. */
    public static void notifyTargetFragment(Fragment fragment) {
        // Needs a target set with setTargetFragment, because the result goes straight to that
        // fragment's onActivityResult.
        fragment.getTargetFragment().onActivityResult(fragment.getTargetRequestCode(), Activity.RESULT_OK, null);
    }

    /** Loading shows the spinner alone; otherwise the content and its message fade in. */
    public static void crossfadeViews(Context context, View content, View error, View progress, boolean loading) {
        if (loading) {
            content.setVisibility(View.GONE);
            error.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        } else {
            // The platform's short animation time, in milliseconds.
            int duration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
            for (View view : new View[]{content, error}) {
                // Alpha drops to 0 before the view becomes visible, so it starts transparent
                // instead of flashing at full opacity.
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
                view.animate().alpha(1f).setDuration(duration);
            }
            progress.setVisibility(View.GONE);
        }
    }

    public static void openPlayStore(Activity activity) {
        // A market: link opens this package's store page; startActivity throws
        // ActivityNotFoundException when nothing handles that scheme.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    /** Lower-case channel name to logo id, from res/raw/channel_ids.txt (name TAB id a line). */
    public static Map<String, String> loadChannelIds(Context context) {
        Map<String, String> ids = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.channel_ids), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines that do not split into exactly two parts are skipped: "name" alone gives
                // one part and "a\tb\tc" gives three.
                String[] parts = line.split("\t");
                if (parts.length == 2) {
                    // Keys are trimmed and lowered so that lookups by lower-case name match; a
                    // repeated name keeps its last id.
                    ids.put(parts[0].trim().toLowerCase(), parts[1].trim());
                }
            }
        } catch (IOException ignored) {
        }
        // On a read error, the entries read so far are returned, possibly none.
        return ids;
    }

    /**
     * A logo "#n" shows the name's first letter on colors[n]; any other logo is an id whose image
     * is loaded from the logo base URL, resized to width.
     */
    public static void bindChannelLogo(Context context, String logo, String name, int width, TextView firstCharView,
            ImageView logoView) {
        // For example, logo "#3" shows the initial on colors[3]; the digits after "#" must parse
        // as an int from 0 to 11.
        if (logo.startsWith("#")) {
            // Cancels any image load still aimed at logoView before the view is cleared and
            // hidden.
            HttpClientFactory.getClient(context).cancelRequest(logoView);
            logoView.setImageDrawable(null);
            logoView.setVisibility(View.GONE);
            // An empty name gives an empty initial instead of failing in substring.
            firstCharView.setText(name.isEmpty() ? "" : name.substring(0, 1).toUpperCase());
            firstCharView.setBackgroundColor(colors[Integer.parseInt(logo.substring(1))]);
            firstCharView.setVisibility(View.VISIBLE);
        } else {
            // A stored "logo_url" setting wins; the string resource is used only when none is
            // stored.
            String base = context.getSharedPreferences(settingKey, Context.MODE_PRIVATE)
                    .getString("logo_url", context.getString(R.string.logo_url));
            firstCharView.setVisibility(View.GONE);
            logoView.setVisibility(View.VISIBLE);
            // For example, base B and logo id 42 request B + "42.png"; the image is scaled to fit
            // a width-by-width square without cropping.
            HttpClientFactory.getClient(context).load(base + logo + ".png").resize(width, width).centerInside()
                    .into(logoView);
        }
    }

    /** Runs statement id with as many of args as it has parameters; 0 creates the tables. */
    public static void execSql(Context context, SQLiteDatabase db, int id, Object... args) {
        // Each CREATE statement runs without arguments, and any args passed are ignored.
        if (id == 0) {
            for (String sql : CREATE) {
                db.execSQL(sql);
            }
            return;
        }
        // EXEC[0] is null, so ids 1 to 5 are the only valid ones apart from 0, which is handled
        // above.
        String sql = EXEC[id];
        // For example, id 4 has one "?", so only args[0] is bound; id 5 has none and runs unbound.
        int count = parameterCount(sql);
        if (count == 0) {
            db.execSQL(sql);
        } else {
            // Arrays.copyOf drops extra arguments and pads missing ones with null. With id 4 and
            // args (7), playlist 7 gets active 1 and every other playlist gets 0, since (_id = ?)
            // yields 1 or 0.
            db.execSQL(sql, Arrays.copyOf(args, count));
        }
    }

    public static Cursor querySql(Context context, SQLiteDatabase db, int id, Object... args) {
        // Id 0 lists the non-empty groups of the active playlist with their counts, in order of
        // each group's first channel. Ids 1, 2 and 4 search all channels, one group or the
        // favourites; 5, 6 and 7 do the same without a search; 8 searches playlists.
        String sql = QUERY[id];
        String[] values = new String[parameterCount(sql)];
        for (int i = 0; i < values.length; i++) {
            // Each argument becomes text through String.valueOf, since rawQuery takes string
            // selection arguments. For example, id 2 with ("News", "bbc") binds the group first,
            // then the search term.
            values[i] = String.valueOf(args[i]);
        }
        return db.rawQuery(sql, values);
    }

    private static int parameterCount(String sql) {
        // The length lost by deleting every "?", so "a = ? AND b = ?" gives 2.
        return sql.length() - sql.replace("?", "").length();
    }

    /** A playlists row of type (0 URL, 1 file), not active; its id, or -1. */
    public static long insertValue(Context context, SQLiteDatabase db, int type, String name, String url, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("url", url);
        values.put("logo", type);
        values.put("color", randomColorIndex());
        values.put("active", 0);
        values.put("timestamp", timestamp);
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return db.insert("playlists", null, values);
    }

    /** Statement id 0 inserts a channel; bindRecord fills and runs it. */
    public static SQLiteStatement prepareInsertStatement(Context context, SQLiteDatabase db, int id) {
        // One compiled statement can serve many rows; bindRecord clears and rebinds it each time.
        return db.compileStatement(INSERT_CHANNEL);
    }

    public static void bindRecord(Context context, String logo, String name, String url, int shift, String groupName,
            int groupColor, String skipFrame, long playlist, int favorite, SQLiteStatement statement) {
        // Clearing first means no value from the previous row stays on the reused statement.
        statement.clearBindings();
        // bindString throws IllegalArgumentException for null, so logo, name, url, groupName and
        // skipFrame must not be null.
        statement.bindString(1, logo);
        statement.bindString(2, name);
        statement.bindString(3, url);
        statement.bindLong(4, shift);
        statement.bindString(5, groupName);
        statement.bindLong(6, groupColor);
        statement.bindString(7, skipFrame);
        statement.bindLong(8, playlist);
        statement.bindLong(9, favorite);
        statement.executeInsert();
    }

    /** Starts Channels with the banner and interstitial configs, and closes the splash. */
    public void fetchConfig(Activity activity) {
        Intent intent = new Intent(activity, Channels.class);
        // The Object[] travels as a Serializable extra; Channels reads it back with
        // getSerializableExtra and passes elements 0 and 1 to initAds.
        intent.putExtra("setting", new Object[]{AdConfig.banner(), AdConfig.interstitial()});
        activity.startActivity(intent);
        // Finishing takes this activity off the back stack, so Back from Channels does not return
        // to it.
        activity.finish();
    }

    /** Element 0 of each config tells whether that ad is on. */
    public void initAds(Activity activity, LinearLayout bannerLayout, Object[] banner, Object[] interstitial) {
        // Boolean.TRUE.equals is false for null or any non-Boolean first element, which leaves
        // that ad off; the whole array goes to the ad's constructor.
        if (Boolean.TRUE.equals(banner[0])) {
            bannerAds = new BannerAd(activity, banner);
            bannerLayout.addView(bannerAds);
            // This class sets active and adReady to true only here and never sets them back to
            // false.
            active = true;
        }
        if (Boolean.TRUE.equals(interstitial[0])) {
            interstitialAds = new InterstitialAd(activity, interstitial);
            adReady = true;
        }
    }
}
