// Stand-in for LibVLC's library handle. LibVLC is native and can't run on a JVM,
// so this only keeps what it is given.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    private final Context context;
    private final List<String> options;
    private String userAgentName;
    private String userAgentHttp;
    private volatile boolean released;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = options;
    }

    public void setUserAgent(String name, String http) {
        this.userAgentName = name;
        this.userAgentHttp = http;
    }

    public void release() {
        released = true;
    }
}
