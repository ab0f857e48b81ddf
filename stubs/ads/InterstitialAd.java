// Stand-in for an interstitial ad. It calls no ad network: it is ready only after load()
// and just counts how often it was shown.
package ads;

import android.app.Activity;
import android.content.Context;

public class InterstitialAd {
    public int shownCount;
    private boolean ready;

    public InterstitialAd(Context context, Object[] config) {
    }

    public boolean isReady() {
        return ready;
    }

    public void load() {
        ready = true;
    }

    // Counts a show only when ready; afterwards it needs another load().
    public void show(Activity activity) {
        if (!ready) {
            return;
        }
        shownCount++;
        ready = false;
    }

    public void destroy() {
        ready = false;
    }
}
