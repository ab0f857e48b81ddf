// Stand-in for LibVLC's Media. LibVLC is native and can't run on a JVM; this keeps the
// Uri so the stand-in MediaPlayer can try to open it.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    final LibVLC libVlc;
    // Read by MediaPlayer.play().
    final Uri uri;
    private boolean hwDecoderEnabled;
    private boolean hwDecoderForced;
    private volatile boolean released;

    public Media(LibVLC libVlc, Uri uri) {
        this.libVlc = libVlc;
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        this.hwDecoderEnabled = enabled;
        this.hwDecoderForced = force;
    }

    public void release() {
        released = true;
    }
}
