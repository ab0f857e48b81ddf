// Stand-in for a banner ad view. It calls no ad network: it is a plain "Ad" placeholder
// that records pause/resume/destroy.
package ads;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

public class BannerAd extends TextView {
    public boolean paused;
    public boolean destroyed;

    public BannerAd(Context context, Object[] config) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(0xFF333333);
        setBackgroundColor(0xFFDDDDDD);
        setPadding(8, 8, 8, 8);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    // Marks it destroyed and takes it off screen.
    public void destroy() {
        destroyed = true;
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
    }
}
