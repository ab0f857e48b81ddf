/*
 * Plays the host Player activity's channel URL with LibVLC on a full-screen SurfaceView, with a
 * spinner and an error text stacked over the video. onCreateView builds the views and the Handler,
 * then creates the player and starts it. onEvent reacts to player events: it toggles the spinner,
 * updates the activity's pause button, restarts after stops and errors, and arms a 30-second
 * buffering timeout as Handler message 1. stopPlayback runs on failures, on timeout and in
 * onDestroy; it hides the views and releases the VLC objects on a background thread. The host must
 * be a Player, because the fragment casts getActivity to read skipFrame, channelUrl and
 * pauseButton.
 */
package channel;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivetor.smart.AdController;
import com.brivetor.smart.Player;
import com.brivetor.smart.R;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

public class PlayerFragment extends Fragment implements MediaPlayer.EventListener {
    private Handler handler;
    private LibVLC libVlc;
    private TextView errorView;
    private ProgressBar progressBar;
    public MediaPlayer mediaPlayer;
    private Media media;
    private SurfaceView surfaceView;
    private IVLCVout vlcVout;
    /**
     * Wall-clock time in milliseconds after which EncounteredError stops retrying; 0 means no
     * retry window is open.
     */
    private long deadline;

    public PlayerFragment() {
        this.libVlc = null;
        this.mediaPlayer = null;
        this.media = null;
        this.vlcVout = null;
        this.deadline = 0;
    }

    private void stopPlayback() {
        this.deadline = 0;
        try {
            this.progressBar.setVisibility(View.GONE);
            this.surfaceView.setVisibility(View.GONE);
            this.surfaceView.setVisibility(View.VISIBLE);
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    // The release runs on a new thread in this order: library, media, detaching
                    // views, then the player. The listener is cleared before the player is
                    // released so that no further onEvent calls come from it.
                    if (PlayerFragment.this.libVlc != null) {
                        PlayerFragment.this.libVlc.release();
                    }

                    if (PlayerFragment.this.media != null) {
                        PlayerFragment.this.media.release();
                    }

                    if (PlayerFragment.this.vlcVout != null) {
                        PlayerFragment.this.vlcVout.detachViews();
                    }

                    if (PlayerFragment.this.mediaPlayer != null) {
                        PlayerFragment.this.mediaPlayer.setEventListener(null);
                        PlayerFragment.this.mediaPlayer.release();
                    }

                }
            })).start();
        } catch (Exception e) {
            // Reached only if the view changes above throw before the release thread starts, so
            // nothing is released in that case.
            this.progressBar.setVisibility(View.GONE);
            this.errorView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        switch (event.type) {
            case MediaPlayer.Event.Buffering:
                // Buffering: show the spinner and give up after 30 seconds without progress
                try {
                    // For example, a 40% event replaces any pending timeout with one 30000 ms
                    // ahead. If no further event arrives, message 1 fires; a 100% event cancels it
                    // and calls play.
                    if (event.getBuffering() >= 100.0F) {
                        this.deadline = 0;
                        this.handler.removeMessages(1);
                        this.mediaPlayer.play();
                        this.progressBar.setVisibility(View.GONE);
                    } else {
                        this.handler.removeMessages(1);
                        this.handler.sendEmptyMessageDelayed(1, 30000L);
                        this.progressBar.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // Any failure here, such as a player that is already released, tears playback
                    // down and shows the error text.
                    this.stopPlayback();
                    this.errorView.setVisibility(View.VISIBLE);
                }
                break;
            // The cast to Player lies outside any try, so a different host activity would throw
            // here.
            case MediaPlayer.Event.Playing:
                ((Player) this.getActivity()).pauseButton.setImageResource(R.drawable.ic_pause);
                break;
            case MediaPlayer.Event.Paused:
                ((Player) this.getActivity()).pauseButton.setImageResource(R.drawable.ic_play);
                break;
            case MediaPlayer.Event.Stopped:
                // Restarts the same media with stop then play, so a stream that ends or stops is
                // opened again.
                try {
                    this.mediaPlayer.stop();
                    this.mediaPlayer.play();
                } catch (Exception e) {
                    this.stopPlayback();
                    this.errorView.setVisibility(View.VISIBLE);
                }
                break;
            case MediaPlayer.Event.EncounteredError:
                // Playback error: keep restarting for up to 10 seconds before showing the error
                try {
                    // Worked case: the first error at t=1000 sets the deadline to 11000 and
                    // restarts. Later errors before 11000 restart again, and the first one after
                    // 11000 stops playback. A successful restart does not clear the deadline; only
                    // stopPlayback, the timeout or a full buffer does.
                    if (this.deadline == 0) {
                        this.progressBar.setVisibility(View.VISIBLE);
                        this.deadline = System.currentTimeMillis() + 10000;
                    }
                    if (this.deadline < System.currentTimeMillis()) {
                        this.stopPlayback();
                        this.errorView.setVisibility(View.VISIBLE);
                    } else {
                        this.mediaPlayer.stop();
                        this.mediaPlayer.play();
                    }
                } catch (Exception e) {
                    this.stopPlayback();
                    this.errorView.setVisibility(View.VISIBLE);
                }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frameLayout = new FrameLayout(this.getActivity());
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.surfaceView = new SurfaceView(this.getActivity());
        this.surfaceView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        this.progressBar = new ProgressBar(this.getActivity());
        this.progressBar.setIndeterminateDrawable(this.getActivity().getResources().getDrawable(R.drawable.spinner_progress));
        this.progressBar.setIndeterminate(true);
        this.progressBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        this.errorView = new TextView(this.getActivity());
        // Opaque red text, sized in pixels as getDimension returns them.
        this.errorView.setTextColor(0xFFFF0A0A);
        this.errorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getActivity().getResources().getDimension(R.dimen.error_channel));
        this.errorView.setText(R.string.error_player);
        this.errorView.setVisibility(View.GONE);
        this.errorView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Views are added in this order so that the error text draws over the spinner, which draws
        // over the video.
        frameLayout.addView(this.surfaceView);
        frameLayout.addView(this.progressBar);
        frameLayout.addView(this.errorView);
        // Message 1: buffering timed out
        this.handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1) {
                    // Clears the retry window and tears playback down, then hides the spinner and
                    // shows the error in place of the video.
                    PlayerFragment.this.deadline = 0;
                    PlayerFragment.this.stopPlayback();
                    PlayerFragment.this.progressBar.setVisibility(View.GONE);
                    PlayerFragment.this.errorView.setVisibility(View.VISIBLE);
                }

                return false;
            }
        });

        try {
            // The handler is created before this point because buffering events can call it as
            // soon as play starts.
            this.progressBar.setVisibility(View.VISIBLE);
            Display display = this.getActivity().getWindowManager().getDefaultDisplay();
            String skip = ((Player) this.getActivity()).skipFrame;
            ArrayList<String> vlcArgs = new ArrayList<String>();
            vlcArgs.add("--no-audio-time-stretch");
            vlcArgs.add("--avcodec-skiploopfilter=-1");
            // The same skipFrame value from the activity sets both the skip-frame and skip-idct
            // decoder options.
            vlcArgs.add("--avcodec-skip-frame=" + skip);
            vlcArgs.add("--avcodec-skip-idct=" + skip);
            vlcArgs.add("--network-caching=0");
            vlcArgs.add("RV32");
            this.libVlc = new LibVLC(this.getActivity(), vlcArgs);
            this.libVlc.setUserAgent("userAgent", AdController.userAgent);
            this.mediaPlayer = new MediaPlayer(this.libVlc);
            this.media = new Media(this.libVlc, Uri.parse(((Player) this.getActivity()).channelUrl));
            this.mediaPlayer.setMedia(this.media);
            this.media.setHWDecoderEnabled(true, true);
            this.vlcVout = this.mediaPlayer.getVLCVout();
            this.vlcVout.setVideoView(this.surfaceView);
            // The display's pixel size sets both the video window and the aspect ratio, for
            // example 1920x1080 gives "1920:1080"; scale 0 lets VLC fit the picture to the window.
            this.vlcVout.setWindowSize(display.getWidth(), display.getHeight());
            this.vlcVout.attachViews();
            this.mediaPlayer.setScale(0);
            this.mediaPlayer.setAspectRatio(display.getWidth() + ":" + display.getHeight());
            this.mediaPlayer.setEventListener(this);
            this.mediaPlayer.play();
        } catch (Exception ignored) {
            // On any setup failure the error text is shown, but the layout is still returned so
            // the fragment displays it.
            this.stopPlayback();
            this.errorView.setVisibility(View.VISIBLE);
        }

        return frameLayout;
    }

    @Override
    public void onDestroy() {
        // Pending timeouts are removed first so that message 1 cannot trigger a second teardown
        // after the fragment is destroyed.
        this.handler.removeMessages(1);
        this.stopPlayback();
        super.onDestroy();
    }
}
