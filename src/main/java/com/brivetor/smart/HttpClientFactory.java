package com.brivetor.smart;

import android.content.Context;

import b3.s_2;
import b3.t_2;

import java.io.IOException;

import v2.r_2;
import v2.x_2;

public class HttpClientFactory {
    private static t_2 httpClient;

    private HttpClientFactory(Context context) {
        v2.t_2 okHttpClientBuilder = new v2.t_2();

        // Rewrite responses so they stay in the disk cache for a year
        okHttpClientBuilder.z().add(new r_2() {
            @Override
            public x_2 a(r_2.a_2 chain) throws IOException {
                // 60 * 60 * 24 * 365 = 31,536,000 seconds. The header is set on each response
                // before it is returned.
                return chain.a(chain.b()).v().s("Cache-Control", "max-age=" + 60 * 60 * 24 * 365).m();
            }

        });

        // Integer.MAX_VALUE is about 2 GB, the size limit passed along with the cache directory.
        okHttpClientBuilder.B(new v2.c_2(context.getCacheDir(), Integer.MAX_VALUE));

        t_2.b_2 builder = new t_2.b_2(context);
        builder.b(new s_2(okHttpClientBuilder));
        httpClient = builder.a();
    }

    public static t_2 getClient(Context context) {
        // Built on the first call only; the constructor stores the client in the static field, and
        // later calls ignore their context.
        if (httpClient == null)
            new HttpClientFactory(context);

        return httpClient;
    }
}
