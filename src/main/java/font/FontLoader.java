/*
 * Loads typefaces for a FontRequest through FontProvider, keeps them in a shared memory cache
 * keyed by request id and style, and reports each outcome as a FontResult carrying a status code.
 * fetchTypeface does the blocking work. fetchTypefaceAsync runs that work on an executor and
 * merges concurrent requests for one key, so a single query serves all waiting callbacks.
 * fetchTypefaceWithTimeout either runs it on the calling thread or waits on the shared executor up
 * to a timeout. pendingCallbacks is guarded by lock, and a key stays in it from the start of its
 * request until the result is delivered.
 */
package font;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import collection.MemoryCache;
import collection.SimpleMap;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

class FontLoader {

    /**
     * Either status 0 with a typeface or a nonzero status with none; isSuccess checks only the
     * status.
     */
    static final class FontResult {
        final Typeface typeface;
        final int status;

        FontResult(int statusCode) {
            this.typeface = null;
            this.status = statusCode;
        }

        FontResult(Typeface typeface) {
            this.typeface = typeface;
            this.status = 0;
        }

        boolean isSuccess() {
            return this.status == 0;
        }
    }

    FontLoader() {
    }

    static final MemoryCache<String, Typeface> typefaceCache = new MemoryCache<>(16);
    private static final ExecutorService executor = RequestExecutor.createExecutor("fonts-androidx", 10, 10000);
    static final Object lock = new Object();
    // Callbacks waiting for a request that is already running, keyed by cache key
    static final SimpleMap<String, ArrayList<util.Consumer<FontResult>>> pendingCallbacks = new SimpleMap<>();

    private static String createCacheKey(FontRequest request, int style) {
        // For example, id "abc" with style 1 gives "abc-1", so each style of one request is cached
        // separately.
        return request.getId() + "-" + style;
    }

    static FontResult fetchTypeface(final String cacheKey, final Context context,
            final FontRequest request, int style) {
        // The cache is checked first. On a miss, the provider query is run and its codes are
        // checked; the built typeface is cached only when it is not null, and a null build gives
        // -3.
        Typeface cachedTypeface = typefaceCache.get(cacheKey);
        if (cachedTypeface != null) {
            return new FontResult(cachedTypeface);
        }
        FontQuery.FontQueryResult result;
        try {
            result = FontProvider.queryFonts(context, request, null);
        } catch (PackageManager.NameNotFoundException e) {
            // A provider package that cannot be found maps to status -1.
            return new FontResult(-1);
        }
        int resultCode = getResultCode(result);
        if (resultCode != 0) {
            return new FontResult(resultCode);
        }
        Typeface typeface = graphics.TypefaceHelper.createFromFonts(context, null, result.getFonts(), style);
        if (typeface != null) {
            typefaceCache.put(cacheKey, typeface);
            return new FontResult(typeface);
        }
        return new FontResult(-3);
    }

    // 0 on success, 1 when no fonts were returned, a positive entry code or a negative code on failure
    private static int getResultCode(FontQuery.FontQueryResult result) {
        // Provider status 1 maps to -2 and any other nonzero status to -3. Otherwise the first
        // nonzero entry code wins: entries with codes 0, 2, 3 give 2, and a negative entry code
        // gives -3.
        if (result.getStatusCode() != 0) {
            if (result.getStatusCode() == 1) {
                return -2;
            }
            return -3;
        }
        FontQuery.FontQueryEntry[] entries = result.getFonts();
        if (entries == null || entries.length == 0) {
            return 1;
        }
        for (FontQuery.FontQueryEntry entry : entries) {
            int resultCode = entry.getResultCode();
            if (resultCode != 0) {
                if (resultCode >= 0) {
                    return resultCode;
                }
                return -3;
            }
        }
        return 0;
    }

    static Typeface fetchTypefaceAsync(final Context context, final FontRequest request,
            int style, Executor executor, final FontCallback callback) {
        final String cacheKey = createCacheKey(request, style);
        Typeface cachedTypeface = typefaceCache.get(cacheKey);
        if (cachedTypeface != null) {
            callback.onResult(new FontResult(cachedTypeface));
            return cachedTypeface;
        }
        util.Consumer<FontResult> callbackWrapper = new util.Consumer<FontResult>() {
            @Override
            public void accept(FontResult result) {
                FontResult nonNullResult;
                // A null result becomes status -3, so the caller's callback always receives a
                // FontResult.
                if (result == null) {
                    nonNullResult = new FontResult(-3);
                } else {
                    nonNullResult = result;
                }
                callback.onResult(nonNullResult);
            }
        };
        synchronized (lock) {
            ArrayList<util.Consumer<FontResult>> callbacks = pendingCallbacks.get(cacheKey);
            if (callbacks != null) {
                // A request for this key is already running; wait for its result
                callbacks.add(callbackWrapper);
                return null;
            }
            // The first caller registers its list before the work starts, so any caller that
            // arrives in the meantime joins this request instead of starting another.
            ArrayList<util.Consumer<FontResult>> newCallbacks = new ArrayList<>();
            newCallbacks.add(callbackWrapper);
            pendingCallbacks.put(cacheKey, newCallbacks);
        }
        Callable<FontResult> typeFaceCallable = new Callable<FontResult>() {

            @Override
            public FontResult call() {
                try {
                    return FontLoader.fetchTypeface(cacheKey, context, request, style);
                } catch (Throwable th) {
                    return new FontResult(-3);
                }
            }
        };
        if (executor == null) {
            executor = FontLoader.executor;
        }
        RequestExecutor.execute(executor, typeFaceCallable, new util.Consumer<FontResult>() {
            @Override
            public void accept(FontResult result) {
                ArrayList<util.Consumer<FontResult>> callbacks;
                synchronized (FontLoader.lock) {
                    callbacks = pendingCallbacks.get(cacheKey);
                    if (callbacks == null) {
                        return;
                    } else {
                        // The list is taken out under the lock, but the callbacks run outside it.
                        // A callback that requests the same key again therefore starts a fresh
                        // load rather than joining this finished one.
                        pendingCallbacks.remove(cacheKey);
                    }
                }
                for (int i = 0; i < callbacks.size(); i++) {
                    callbacks.get(i).accept(result);
                }
            }
        });
        return null;
    }

    static Typeface fetchTypefaceWithTimeout(final Context context, final FontRequest request,
            FontCallback callback, int style, int timeoutMs) {
        final String cacheKey = createCacheKey(request, style);
        Typeface cachedTypeface = typefaceCache.get(cacheKey);
        if (cachedTypeface != null) {
            callback.onResult(new FontResult(cachedTypeface));
            return cachedTypeface;
        } else if (timeoutMs == -1) {
            // No timeout: load on the calling thread
            FontResult fontResult = fetchTypeface(cacheKey, context, request, style);
            callback.onResult(fontResult);
            return fontResult.typeface;
        } else {
            Callable<FontResult> fontTypeFaceCallable = new Callable<FontResult>() {
                @Override
                public FontResult call() {
                    return FontLoader.fetchTypeface(cacheKey, context, request, style);
                }
            };
            try {
                FontResult fontResult = RequestExecutor.submit(executor, fontTypeFaceCallable, timeoutMs);
                callback.onResult(fontResult);
                return fontResult.typeface;
            } catch (InterruptedException e) {
                // An interrupted wait is reported as status -3, and null is returned.
                callback.onResult(new FontResult(-3));
                return null;
            }
        }
    }
}
