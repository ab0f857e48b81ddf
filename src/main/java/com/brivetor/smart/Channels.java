package com.brivetor.smart;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.LinearLayout;

/**
 * Main screen: the channel, favourite and playlist fragments take turns in R.id.cont, above the
 * banner. The "setting" extra holds the ad configs and is handed on to Player.
 */
public class Channels extends Activity {
    public AdController adController;
    public Object[] setting;
    public LinearLayout bannerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channels);
        bannerLayout = (LinearLayout) findViewById(R.id.banner);
        setting = (Object[]) getIntent().getSerializableExtra("setting");
        adController = new AdController();
        adController.initAds(this, bannerLayout, (Object[]) setting[0], (Object[]) setting[1]);

        if (savedInstanceState == null) {
            // The screen shown last: each channel screen stores "all" when it is created.
            boolean all = getSharedPreferences(AdController.settingKey, MODE_PRIVATE).getBoolean("all", true);
            Fragment fragment = all ? new ChannelsFragment() : new FavoriteChannelsFragment();
            getFragmentManager().beginTransaction().replace(R.id.cont, fragment, all ? "allChannels" : "favoriteChannels").commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1024 is asked by the playlists' add tile; the dialog opens once it is granted.
        if (requestCode == 1024 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            PlaylistFragment playlistFragment = (PlaylistFragment) getFragmentManager().findFragmentByTag("playlistChannels");
            if (playlistFragment != null) {
                playlistFragment.showDialog();
            }
        }
    }
}
