/*
 * Builds one Picasso instance on first use, backed by OkHttp with a disk cache in the app's cache
 * directory. The private constructor stores the instance in the static field as a side effect, and
 * getClient returns that field.
 */
package com.brivetor.smart;

import android.content.Context;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public class HttpClientFactory {
    private static Picasso httpClient;

    private HttpClientFactory(Context context) {
        OkHttpClient okHttpClient = new OkHttpClient();

        // Rewrite responses so they stay in the disk cache for a year
        okHttpClient.networkInterceptors().add(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                // 60 * 60 * 24 * 365 = 31,536,000 seconds, written over whatever Cache-Control
                // header the server sent.
                return chain.proceed(chain.request()).newBuilder().header("Cache-Control", "max-age=" + 60 * 60 * 24 * 365).build();
            }

        });

        // The size limit of Integer.MAX_VALUE bytes is about 2 GB.
        okHttpClient.setCache(new Cache(context.getCacheDir(), Integer.MAX_VALUE));

        Picasso.Builder builder = new Picasso.Builder(context);
        builder.downloader(new OkHttpDownloader(okHttpClient));
        httpClient = builder.build();
    }

    /**
     * Only the first call's context is used; later calls return the stored instance.
     */
    public static Picasso getClient(Context context) {
        if (httpClient == null)
            new HttpClientFactory(context);

        return httpClient;
    }
}
