// Stand-in for LibVLC's video output interface. LibVLC is native and can't run on a JVM,
// so this declares only the calls PlayerFragment makes.
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

public interface IVLCVout {
    void setVideoView(SurfaceView videoView);

    void setWindowSize(int width, int height);

    void attachViews();

    void detachViews();
}
