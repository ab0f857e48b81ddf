// Stand-in for the app's ad configuration. No ad network is called; these are fixed
// config arrays: element 0 is "enabled", element 1 the ad unit name.
package ads;

public class AdConfig {
    public static Object[] banner() {
        return new Object[]{Boolean.TRUE, "banner"};
    }

    public static Object[] interstitial() {
        return new Object[]{Boolean.TRUE, "interstitial"};
    }
}
