/*
 * Runs FontLoader against a local content provider and real font bytes under Robolectric. setUp
 * copies a real font and an eight-byte junk file into the cache directory and registers
 * TestProvider under authority "font.test" for this app's package. The provider answers by query
 * string and counts each query in the static map, which the tests read to tell cached answers from
 * fresh provider queries. The tests drive blocking, keyed and async fetches and check merging,
 * style matching and each failure status.
 */
package font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.FontsContract.Columns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// Native graphics, so that a file that is not a font really fails to load
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontLoaderTest {
    /**
     * Static because Robolectric creates the provider apart from the test instance; it counts
     * provider queries per query string and is cleared in setUp.
     */
    static final Map<String, Integer> queries = new ConcurrentHashMap<>();
    /**
     * Static so the provider's openFile can reach them; both are written again before each test.
     */
    static File fontFile, junkFile;
    Context context;

    // Answers by query: "slow" sleeps, "noid" lacks _ID, "code:N" sets RESULT_CODE, "bad": no font
    public static class TestProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            // The first selection argument is taken as the query; merge starts a new key at 1 and
            // adds 1 to an existing one.
            String q = args[0];
            queries.merge(q, 1, Integer::sum);
            // A cursor with only a WEIGHT column and no _ID; the failure test expects -3 for it.
            if (q.equals("noid")) {
                return new MatrixCursor(new String[] {Columns.WEIGHT});
            }
            MatrixCursor cursor = new MatrixCursor(new String[] {Columns._ID, Columns.FILE_ID,
                    Columns.WEIGHT, Columns.ITALIC, Columns.RESULT_CODE});
            // "slow" sleeps 300 ms, longer than the 20 ms timeout used for it, and then returns no
            // rows; "empty" also returns no rows, which gives status 1.
            if (q.equals("slow")) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            } else if (!q.equals("empty")) {
                // "code:2" becomes 2 and "code:-4" becomes -4; every other query puts 0 in the
                // RESULT_CODE column of both rows.
                int code = q.startsWith("code:") ? Integer.parseInt(q.substring(5)) : 0;
                // File id 2 makes openFile serve the junk bytes, which native graphics can't load
                // as a font.
                int fileId = q.equals("bad") ? 2 : 1;
                // A light italic and a bold upright face
                cursor.addRow(new Object[] {1, fileId, 300, 1, code});
                cursor.addRow(new Object[] {2, fileId, 700, 0, code});
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseId reads the number at the end of the URI: 1 opens the real font, any other id
            // the junk file.
            File file = ContentUris.parseId(uri) == 1 ? fontFile : junkFile;
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // queries is static, so clearing it here keeps one test's counts out of the next.
        context = RuntimeEnvironment.getApplication();
        queries.clear();
        // A 4.6 KB font that ships with Robolectric's native runtime
        fontFile = new File(context.getCacheDir(), "font.ttf");
        try (InputStream in = getClass().getResourceAsStream("/fonts/AndroidClock.ttf")) {
            // REPLACE_EXISTING lets a later test overwrite the copy left in the cache directory by
            // an earlier one.
            Files.copy(in, fontFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        junkFile = new File(context.getCacheDir(), "junk.ttf");
        Files.write(junkFile.toPath(), new byte[8]);
        ProviderInfo info = new ProviderInfo();
        info.authority = "font.test";
        info.packageName = context.getPackageName();
        info.name = TestProvider.class.getName();
        Robolectric.buildContentProvider(TestProvider.class).create(info);
        // The package manager resolves "font.test" to this app's package, matching what request()
        // puts in each FontRequest.
        shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
        // Robolectric leaves the app unsigned
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(
                context.getPackageName()).signatures = new Signature[] {new Signature("0102")};
    }

    FontRequest request(String query) {
        // Every request built here goes to TestProvider, with the given string as its query.
        return new FontRequest("font.test", context.getPackageName(), query);
    }

    // The status of a blocking load, whose callback gets the typeface it returns
    int status(FontRequest request, int timeoutMs) {
        // Asserts the callback fired exactly once and got the same typeface the blocking call
        // returned.
        List<FontLoader.FontResult> results = new ArrayList<>();
        Typeface typeface = FontLoader.fetchTypefaceWithTimeout(context, request, results::add,
                Typeface.NORMAL, timeoutMs);
        assertEquals(1, results.size());
        assertSame(results.get(0).typeface, typeface);
        return results.get(0).status;
    }

    @Test
    public void loadsCachesAndMergesRequests() {
        assertEquals(0, status(request("ok"), -1));
        assertEquals(0, status(request("ok"), 1000));
        // Two loads of "ok" with different timeouts reached the provider only once, so the second
        // answer came from the cache.
        assertEquals((Integer) 1, queries.get("ok"));
        assertEquals(0, status(request("ok2"), 5000));
        FontLoader.FontResult bold = FontLoader.fetchTypeface("key", context, request("ok3"),
                Typeface.BOLD);
        // A BOLD request picks the weight-700 upright row.
        assertEquals(700, bold.typeface.getWeight());

        // Two calls for one key start one load, held until both are in
        List<Runnable> loads = new ArrayList<>();
        List<FontLoader.FontResult> results = new ArrayList<>();
        FontRequest async = request("async");
        // Neither call returns a typeface yet; loads::add keeps the work instead of running it,
        // and the second call adds no load of its own.
        assertNull(FontLoader.fetchTypefaceAsync(context, async, Typeface.BOLD_ITALIC, loads::add,
                results::add));
        assertNull(FontLoader.fetchTypefaceAsync(context, async, Typeface.BOLD_ITALIC, loads::add,
                results::add));
        assertEquals(1, loads.size());
        // Running the load here delivers nothing until the main looper is idled, when both
        // callbacks get the same FontResult.
        loads.get(0).run();
        assertEquals(0, results.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, results.size());
        assertSame(results.get(0), results.get(1));
        // Italic is matched before weight
        assertEquals(300, results.get(0).typeface.getWeight());
        // Cached now: answered at once, on this thread
        assertSame(results.get(0).typeface, FontLoader.fetchTypefaceAsync(context, async,
                Typeface.BOLD_ITALIC, null, results::add));
        assertEquals(3, results.size());
    }

    @Test
    public void reportsFailureCodes() {
        // An unknown authority gives -1, and so does a known authority asked for under another
        // package name.
        assertEquals(-1, status(new FontRequest("font.none", context.getPackageName(), "a"), -1));
        assertEquals(-1, status(new FontRequest("font.test", "other.app", "b"), -1));
        // Status 1: a provider app that is neither a system app nor signed like this one
        PackageInfo other = new PackageInfo();
        other.packageName = "other.app";
        ProviderInfo info = new ProviderInfo();
        info.authority = "font.other";
        info.packageName = "other.app";
        other.providers = new ProviderInfo[] {info};
        // The installed package has no signatures and no system flags, so its provider gives -2.
        shadowOf(context.getPackageManager()).installPackage(other);
        assertEquals(-2, status(new FontRequest("font.other", "other.app", "c"), -1));
        // Per the provider above: no _ID, a negative result code, an unloadable file and a 20 ms
        // timeout all give -3; no rows gives 1; result code 2 comes back as 2.
        assertEquals(-3, status(request("noid"), -1));
        assertEquals(1, status(request("empty"), -1));
        assertEquals(2, status(request("code:2"), -1));
        assertEquals(-3, status(request("code:-4"), -1));
        assertEquals(-3, status(request("bad"), -1));
        assertEquals(-3, status(request("slow"), 20));
    }
}
