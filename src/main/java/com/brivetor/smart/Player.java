/*
 * Full-screen playback activity that hosts a PlayerFragment above a horizontal strip of channels,
 * which a CursorLoader reads from ChannelDatabase, and that shows a banner and an interstitial
 * through AdController. Intent extras pick the starting channel and the loader id (type), and
 * ChannelLoader maps that id to a database query; the adapter finds the playing row by URL and
 * keeps a highlighted row apart from the playing one. Touch drags, mouse wheel and D-pad keys
 * change volume, brightness and the highlight, while one Handler runs the timed UI changes by
 * message code: 1 hides controls, 2 hides the value overlay, 3 reapplies system UI flags and 4
 * focuses the strip. Choosing a channel overwrites the channel fields and calls startPlayback,
 * which replaces the fragment. exitPlayer saves brightness, releases the ads, the loader and the
 * database, then finishes.
 */
package com.brivetor.smart;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import channel.ChannelDatabase;
import channel.PlayerFragment;

public class Player extends Activity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, View.OnSystemUiVisibilityChangeListener, View.OnTouchListener, View.OnGenericMotionListener {

    private ChannelAdapter channelAdapter;
    private LinearLayout header, navBar, bannerLayout, playerLayout;
    private PlayerFragment playerFragment;
    public Image pauseButton;
    private WindowManager.LayoutParams windowParams;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private AudioManager audioManager;
    /**
     * currentVolume mirrors the music stream in its own units (0 to the stream maximum) and
     * gestures step it; navImageSize is the pixel size of the header logo.
     */
    private int currentVolume = 0, navImageSize;
    /**
     * Y of the previous touch or pointer sample; each adjustment divides the change since this
     * sample by the player height.
     */
    private float lastTouchY = 0;
    /**
     * Set on ACTION_DOWN and cleared by a move after 250 ms; if it is still set on release, the
     * touch counts as a tap that toggles the controls.
     */
    private boolean tapPending = false;
    private Handler uiHandler;
    /**
     * Flags that message 3 applies to the decor view; onSystemUiVisibilityChange tests reported
     * visibility against them.
     */
    private int systemUiFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    private RecyclerView.LayoutManager layoutManager;
    private AdController adsController;
    /**
     * Static so that the static ChannelLoader can query it from its background thread; each
     * onCreate replaces it and exitPlayer closes it.
     */
    private static ChannelDatabase database;
    private CardView overlayBox;
    private ImageView logoView, iconView;
    private Image exitButton;
    private TextView nameText, firstCharText, valueText;
    private RecyclerView navigationList;
    private String channelName = "", channelLogo = "";
    /**
     * Static for the same reason as database: ChannelLoader passes it to the query used when the
     * loader type is 1.
     */
    private static String groupName = "";

    /**
     * Public, unlike the other channel fields; selectItem overwrites these with the chosen row
     * before it calls startPlayback.
     */
    public String channelUrl = "", skipFrame = "";
    /**
     * Serves as both the loader id and the ChannelLoader query selector; the value 2 also sends
     * long-press actions in selectItem down the branch that executes statement 3 and re-picks
     * positions.
     */
    private int channelType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);

        // Each timer is sent only after messages with the same code are removed, so only the
        // latest timer of each kind fires.
        uiHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (message.what == 1) {
                    hideControls(true);
                }
                if (message.what == 2) {
                    overlayBox.setVisibility(View.GONE);
                }

                if (message.what == 3) {
                    getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
                }
                if (message.what == 4) {
                    navigationList.requestFocus();
                }
                return false;
            }
        });

        Intent intent = getIntent();
        channelName = intent.getStringExtra("name");
        channelLogo = intent.getStringExtra("logo");
        channelUrl = intent.getStringExtra("url");
        skipFrame = intent.getStringExtra("skipframe");
        groupName = intent.getStringExtra("groupName");
        // Must hold at least two elements, each itself an Object[], because both are cast and
        // passed to initAds; a null or shorter array throws at that call.
        Object[] setting = (Object[]) getIntent().getSerializableExtra("setting");

        // On KitKat and later, immersive flags hide the navigation bar; older versions only dim
        // the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            systemUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE;
            systemUiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            systemUiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        } else {
            systemUiFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        channelType = intent.getIntExtra("type", 0);

        // Opened before initLoader because ChannelLoader queries this static instance from its
        // background thread.
        database = new ChannelDatabase(this);
        database.openReadDatabase();
        // The loader id is also the channel type, so selectItem and exitPlayer reach the same
        // loader through channelType.
        getLoaderManager().initLoader(channelType, null, this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);

        playerLayout = (LinearLayout) findViewById(R.id.player);
        navigationList = (RecyclerView) findViewById(R.id.navigationView);
        header = (LinearLayout) findViewById(R.id.header);
        pauseButton = (Image) findViewById(R.id.pause);
        exitButton = (Image) findViewById(R.id.exit);
        navBar = (LinearLayout) findViewById(R.id.nav);
        bannerLayout = (LinearLayout) findViewById(R.id.banner);
        logoView = (ImageView) findViewById(R.id.logo);
        nameText = (TextView) findViewById(R.id.name);
        firstCharText = (TextView) findViewById(R.id.firstChar);
        overlayBox = (CardView) findViewById(R.id.box);
        iconView = (ImageView) findViewById(R.id.icon);
        valueText = (TextView) findViewById(R.id.value);

        pauseButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);

        adsController = new AdController();
        adsController.initAds(this, bannerLayout, (Object[]) setting[0], (Object[]) setting[1]);

        pauseButton.setColors(Color.WHITE, 0xFF339EC9);
        exitButton.setColors(Color.WHITE, 0xFF339EC9);

        navigationList.setOnGenericMotionListener(this);

        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Preferences file named by AdController.settingKey; this activity reads and writes only
        // the brightness float in it.
        prefs = getSharedPreferences(AdController.settingKey, MODE_PRIVATE);

        // Starts with the value overlay hidden and no hide timers pending; the first auto-hide is
        // scheduled when onResume calls startPlayback.
        overlayBox.setVisibility(View.GONE);
        uiHandler.removeMessages(1);
        uiHandler.removeMessages(2);

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        navigationList.setLayoutManager(layoutManager);
        navigationList.setHasFixedSize(true);
        channelAdapter = new ChannelAdapter(this);
        navigationList.setAdapter(channelAdapter);
        // Any scroll state change, including the end of a fling, restarts the 5-second auto-hide
        // of the controls.
        navigationList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                uiHandler.removeMessages(1);
                uiHandler.sendEmptyMessageDelayed(1, 5000);
            }
        });

        navImageSize = (int) getResources().getDimension(R.dimen.navimg);

        windowParams = getWindow().getAttributes();
        // Brightness stored by exitPlayer, 0.5 by default; gestures change this object and
        // adjustBrightness applies it with setAttributes.
        windowParams.screenBrightness = prefs.getFloat("brightness", 0.5f);

        // Baseline for gesture stepping; after this point the field is only stepped and written to
        // the stream, never read back from it.
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        playerLayout.setOnTouchListener(this);
        playerLayout.setOnGenericMotionListener(this);

        // Enter or D-pad center on the video, on key down or key up, shows the controls and
        // restarts both timers: the overlay hides after 1 s and the controls after 5 s.
        playerLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if ((keyEvent.getAction() == KeyEvent.ACTION_UP || keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                    uiHandler.removeMessages(2);
                    uiHandler.sendEmptyMessageDelayed(2, 1000);
                    uiHandler.removeMessages(1);
                    uiHandler.sendEmptyMessageDelayed(1, 5000);
                    hideControls(false);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // A zero result means none of the flags survived, so the system bars came back, for
        // example after a swipe; message 3 hides them again after 1.5 s.
        if ((visibility & systemUiFlags) == 0) {
            uiHandler.removeMessages(3);
            uiHandler.sendEmptyMessageDelayed(3, 1500);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pause:
                uiHandler.removeMessages(1);
                uiHandler.sendEmptyMessageDelayed(1, 5000);
                // A null fragment or player throws into the catch, which removes the fragment
                // instead of toggling playback.
                try {
                    if (playerFragment.mediaPlayer.isPlaying()) {
                        playerFragment.mediaPlayer.pause();
                    } else {
                        playerFragment.mediaPlayer.play();
                    }
                } catch (Exception e) {
                    detachPlayerFragment();
                }
                break;
            case R.id.exit:
                exitPlayer();
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = motionEvent.getY();
                tapPending = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves in the first 250 ms after the press are ignored, so a short jitter still
                // counts as a tap.
                if ((motionEvent.getEventTime() - motionEvent.getDownTime()) > 250) {
                    tapPending = false;
                    // An x at or beyond the width minus half the width is the right half (for
                    // width 1081 the split falls at 541) and controls volume; the left half
                    // controls brightness.
                    if (playerLayout.getWidth() - (playerLayout.getWidth() / 2) <= (int) motionEvent.getX()) {
                        // Fixed step from a 5-pixel band: rising more than 5 px above lastTouchY
                        // adds one, dropping more than 5 px subtracts one, and inside the band
                        // both tests pass and cancel out.
                        if (lastTouchY + 5 > motionEvent.getY()) {
                            currentVolume++;
                        }
                        if (lastTouchY - 5 < motionEvent.getY()) {
                            currentVolume--;
                        }
                        // Positive when the finger moved up; for a height of 1000 and a 100 px
                        // rise the fraction is 0.1.
                        adjustVolume((lastTouchY - motionEvent.getY()) / playerLayout.getHeight());
                        lastTouchY = motionEvent.getY();
                        // Writes currentVolume, which adjustVolume has already clamped to 0..max,
                        // to the stream.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                    } else {
                        // Same 5-pixel band as for volume, with a fixed step of 0.1 brightness.
                        if (lastTouchY + 5 > motionEvent.getY()) {
                            windowParams.screenBrightness += 0.1f;
                        }
                        if (lastTouchY - 5 < motionEvent.getY()) {
                            windowParams.screenBrightness -= 0.1f;
                        }
                        adjustBrightness((lastTouchY - motionEvent.getY()) / playerLayout.getHeight());
                        lastTouchY = motionEvent.getY();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Every release makes the overlay vanish 1 s later, whether or not it was shown.
                uiHandler.removeMessages(2);
                uiHandler.sendEmptyMessageDelayed(2, 1000);
                // A tap toggles the controls, using the header as the visibility indicator;
                // showing them arms the 5-second auto-hide and hiding them cancels it.
                if (tapPending) {
                    if (header.isShown()) {
                        hideControls(true);
                        uiHandler.removeMessages(1);
                    } else {
                        hideControls(false);
                        uiHandler.sendEmptyMessageDelayed(1, 5000);
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public boolean onGenericMotion(View view, MotionEvent motionEvent) {
        if (view.getId() == R.id.navigationView) {
            float verticalScroll = 0;
            // Accepts only pointer-class sources such as a mouse; vertical wheel movement scrolls
            // the horizontal strip.
            if ((motionEvent.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
                if (motionEvent.getAction() == MotionEvent.ACTION_SCROLL) {
                    if (layoutManager.canScrollHorizontally()) {
                        verticalScroll = motionEvent.getAxisValue(MotionEvent.AXIS_VSCROLL);
                    }
                    if (verticalScroll != 0) {
                        // One wheel notch moves one list-item height: 1.0 times a theme height of
                        // 96 px scrolls 96 px. The height is 0 when the attribute is missing, and
                        // then nothing moves.
                        float scrollFactor = getListPreferredHeight();
                        navigationList.scrollBy((int) (verticalScroll * scrollFactor), 0);
                    }
                    uiHandler.removeMessages(1);
                    uiHandler.sendEmptyMessageDelayed(1, 5000);
                }
            }
            // Consumes every generic motion on the strip, scroll or not.
            return true;
        }
        if (view.getId() == R.id.player) {
            // lastTouchY is taken from this event's own Y, so the fraction passed to
            // adjustBrightness and adjustVolume below is zero and each notch changes only by the
            // fixed step of 0.1 brightness or one volume unit.
            lastTouchY = motionEvent.getAxisValue(MotionEvent.AXIS_Y);
            if (motionEvent.getAction() == MotionEvent.ACTION_SCROLL) {
                // Wheel up raises and wheel down lowers; here the left half (x below the split)
                // controls brightness and the right half controls volume, as in onTouch.
                if (motionEvent.getAxisValue(MotionEvent.AXIS_VSCROLL) > 0) {
                    if (playerLayout.getWidth() - (playerLayout.getWidth() / 2) > (int) motionEvent.getX()) {
                        windowParams.screenBrightness += 0.1f;
                        adjustBrightness((lastTouchY - motionEvent.getAxisValue(MotionEvent.AXIS_Y)) / playerLayout.getHeight());
                        lastTouchY = motionEvent.getAxisValue(MotionEvent.AXIS_Y);
                    } else {
                        currentVolume++;
                        adjustVolume((lastTouchY - motionEvent.getAxisValue(MotionEvent.AXIS_Y)) / playerLayout.getHeight());
                        lastTouchY = motionEvent.getAxisValue(MotionEvent.AXIS_Y);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                    }
                } else {
                    if (playerLayout.getWidth() - (playerLayout.getWidth() / 2) > (int) motionEvent.getX()) {
                        // Hidden here, then shown again by the adjustBrightness call below.
                        overlayBox.setVisibility(View.GONE);
                        windowParams.screenBrightness -= 0.1f;
                        adjustBrightness((lastTouchY - motionEvent.getAxisValue(MotionEvent.AXIS_Y)) / playerLayout.getHeight());
                        lastTouchY = motionEvent.getAxisValue(MotionEvent.AXIS_Y);
                    } else {
                        currentVolume--;
                        adjustVolume((lastTouchY - motionEvent.getAxisValue(MotionEvent.AXIS_Y)) / playerLayout.getHeight());
                        lastTouchY = motionEvent.getAxisValue(MotionEvent.AXIS_Y);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                    }
                }
                // Wheel adjustments keep the overlay up for 3 s, longer than the 1 s after a touch
                // release.
                uiHandler.removeMessages(2);
                uiHandler.sendEmptyMessageDelayed(2, 3000);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back skips the default finish so that exitPlayer can save state and release resources
        // first.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                exitPlayer();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return new ChannelLoader(this, id);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // A null or empty result ends the activity inside swapCursor.
        channelAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        channelAdapter.swapCursor(null);
    }

    @Override
    public void onResume() {
        // adReady is cleared only for this call, so resuming always builds the player directly and
        // never shows the interstitial; the flag is restored afterwards.
        boolean adState = adsController.adReady;
        adsController.adReady = false;
        startPlayback();
        adsController.adReady = adState;
        hideControls(true);

        uiHandler.removeMessages(3);
        // Reapplies the immersive flags at once instead of after the usual 1.5 s delay.
        uiHandler.sendEmptyMessage(3);
        super.onResume();
    }

    /**
     * Removes any current player fragment. If the ad controller is flagged ready and its
     * interstitial has loaded, the interstitial is shown and no fragment is added. Otherwise a new
     * PlayerFragment goes into the player layout, the controls are set to hide in 5 s and the
     * header shows the channel.
     */
    public void startPlayback() {
        try {
            detachPlayerFragment();
            if (adsController.adReady && adsController.interstitialAds.isReady()) {
                adsController.interstitialAds.show(this);
            } else {
                playerFragment = new PlayerFragment();
                getFragmentManager().beginTransaction().add(R.id.player, playerFragment).commit();
                uiHandler.removeMessages(1);
                uiHandler.removeMessages(2);
                uiHandler.sendEmptyMessageDelayed(1, 5000);
                showChannelInfo();
            }
        } catch (Exception e) {
            // On any failure the fragment is removed rather than left partly attached.
            detachPlayerFragment();
        }
    }

    @Override
    public void onPause() {
        // Playback stops because the fragment is removed; onResume builds a new one.
        detachPlayerFragment();

        uiHandler.removeMessages(1);
        uiHandler.removeMessages(2);
        super.onPause();
    }

    /**
     * Fills the header from channelName and channelLogo with the same AdController helper that the
     * strip items use.
     */
    private void showChannelInfo() {
        nameText.setText(channelName);
        AdController.bindChannelLogo(this, channelLogo, channelName, navImageSize, firstCharText, logoView);
    }

    private void exitPlayer() {
        prefsEditor = prefs.edit();
        // commit writes synchronously, so the value is stored before finish runs.
        prefsEditor.putFloat("brightness", windowParams.screenBrightness).commit();
        uiHandler.removeMessages(1);
        uiHandler.removeMessages(2);
        uiHandler.removeMessages(3);

        // Nulled after destroy so the null checks in hideControls skip them.
        if (adsController.bannerAds != null) {
            adsController.bannerAds.destroy();
            adsController.bannerAds = null;
        }
        if (adsController.interstitialAds != null) {
            adsController.interstitialAds.destroy();
            adsController.interstitialAds = null;
        }

        // The loader is destroyed before the database it queries is closed.
        detachPlayerFragment();
        setResult(RESULT_OK, null);
        getLoaderManager().destroyLoader(channelType);

        if (database != null) {
            database.close();
        }
        finish();
    }

    /**
     * Converts the theme's listPreferredItemHeight to pixels for wheel scrolling; returns 0 if the
     * theme lacks it.
     */
    private float getListPreferredHeight() {
        TypedValue typedValue = new TypedValue();

        if (getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true)) {
            return typedValue.getDimension(getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * true hides header, nav bar and banner and pauses the banner ad. false shows them, moves the
     * highlight to the playing channel, resumes the banner and focuses the strip after 500 ms.
     */
    private void hideControls(boolean hide) {
        int visibility = View.GONE;
        if (hide) {
            bannerLayout.setVisibility(View.GONE);
            if (adsController.bannerAds != null) {
                adsController.bannerAds.pause();
            }
            // Focus returns to the video so that its key listener receives Enter or center and can
            // bring the controls back.
            playerLayout.requestFocus();
        } else {
            visibility = View.VISIBLE;
            showChannelInfo();
            channelAdapter.scrollToCurrent();
            bannerLayout.setVisibility(View.VISIBLE);
            if (adsController.bannerAds != null) {
                adsController.bannerAds.resume();
            }
            uiHandler.removeMessages(4);
            uiHandler.sendEmptyMessageDelayed(4, 500);
        }

        header.setVisibility(visibility);
        navBar.setVisibility(visibility);
    }

    /**
     * Adds the drag fraction to the brightness the caller has already stepped, then clamps the
     * result to 0.01..1.0; for example 0.95 + 0.1 = 1.05 becomes 1.0 and shows 100%.
     */
    private void adjustBrightness(float brightness) {
        overlayBox.setVisibility(View.VISIBLE);
        windowParams.screenBrightness += brightness;
        if (windowParams.screenBrightness > 1.0f) {
            windowParams.screenBrightness = 1.0f;
        } else if (windowParams.screenBrightness < 0.01f) {
            windowParams.screenBrightness = 0.01f;
        }
        iconView.setImageResource(R.drawable.ic_brightness);
        valueText.setText((int) (windowParams.screenBrightness * 100.0f) + "%");
        // The change takes effect only when the attributes are set back on the window.
        getWindow().setAttributes(windowParams);
    }

    /**
     * Clamps the stepped currentVolume to 0..max, then sets the stream to that value plus the drag
     * fraction of the full range and shows the level. With max 15, currentVolume 7 and fraction
     * 0.1, int(1.5) = 1 gives 8, shown as 53%.
     */
    private void adjustVolume(float volume) {
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        if (currentVolume < 0) {
            currentVolume = 0;
        }
        if (currentVolume > maxVolume) {
            currentVolume = maxVolume;
        }
        overlayBox.setVisibility(View.VISIBLE);
        int targetVolume = currentVolume + (int) (volume * maxVolume);
        if (targetVolume > maxVolume) {
            targetVolume = maxVolume;
        }
        if (targetVolume < 0) {
            targetVolume = 0;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
        // Truncates: 7 of 15 is 46.67, shown as 46%.
        int volumePercent = (int) (1.0 * targetVolume / maxVolume * 100);
        iconView.setImageResource(volumePercent == 0 ? R.drawable.ic_volume_off : R.drawable.ic_volume_up);
        valueText.setText(volumePercent == 0 ? "0%" : volumePercent + "%");
    }

    /**
     * Swallows any exception so that every lifecycle and error path can call it; playerFragment
     * itself stays set.
     */
    private void detachPlayerFragment() {
        try {
            if (playerFragment != null) {
                getFragmentManager().beginTransaction().remove(playerFragment).commit();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Static, so it reaches activity state only through the static database and groupName.
     */
    private static class ChannelLoader extends CursorLoader {

        private int channelType;

        public ChannelLoader(Context context, int type) {
            super(context);
            channelType = type;
        }

        @Override
        public Cursor loadInBackground() {
            // Types 0, 1 and all others map to query codes 5, 6 and 7; only type 1 passes an
            // argument other than -1, the group name from the intent.
            if (channelType == 0) {
                return database.query(5, -1);
            } else if (channelType == 1) {
                return database.query(6, groupName);
            } else {
                return database.query(7, -1);
            }
        }
    }

    private class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelHolder> {

        private LayoutInflater inflater;
        private Context context;
        private Cursor cursor;
        /**
         * selectedPosition is the highlighted card, anchorPosition the row of the playing channel
         * and previousPosition the highlight before the last D-pad move; -1 means none. pressCount
         * counts Enter or center key-downs, repeats included, since the last key-up.
         */
        private int itemWidth, itemLayoutId, selectedPosition = -1, anchorPosition = -1, previousPosition = -1, pressCount = 0;

        private ChannelAdapter(Context context) {
            this.context = context;
            itemWidth = (int) context.getResources().getDimension(R.dimen.width);
            itemLayoutId = R.layout.player_item;
            inflater = LayoutInflater.from(this.context);

            // Reads the activity's layout manager, so the adapter must be created after
            // setLayoutManager, as onCreate does.
            final RecyclerView.LayoutManager layoutManager = navigationList.getLayoutManager();
            navigationList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        // The first key-up with nothing highlighted only highlights row 0, because
                        // moveSelection steps from -1 to 0 whatever the change.
                        if (selectedPosition == -1) {
                            pressCount = 0;
                            return moveSelection(layoutManager, 0);
                        }
                        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                            if (selectedPosition >= 0 && selectedPosition < getItemCount()) {
                                // More than one key-down before the release means the key was held
                                // long enough to repeat, which runs the non-playback action; a
                                // single press plays the highlighted channel.
                                if (pressCount > 1) {
                                    if (selectedPosition < getItemCount()) {
                                        selectItem(previousPosition, selectedPosition, false, true);
                                    }
                                } else {
                                    selectItem(-1, selectedPosition, true, true);
                                }
                            }
                            pressCount = 0;
                            return true;
                        }
                    }
                    // Left and right move the highlight on key-down; at the left edge
                    // moveSelection returns false and the event stays unconsumed.
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            return moveSelection(layoutManager, -1);
                        }
                        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            return moveSelection(layoutManager, 1);
                        }
                        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                            pressCount++;
                        }
                    }
                    return false;
                }
            });
        }

        private boolean moveSelection(RecyclerView.LayoutManager layoutManager, int change) {
            uiHandler.removeMessages(1);
            uiHandler.sendEmptyMessageDelayed(1, 5000);
            previousPosition = selectedPosition;
            int itemCount = getItemCount();
            // From -1 the first step always lands on 0. Past the end the target is clamped: with 5
            // rows, right at 4 stays at 4 and is still consumed, while left at 0 gives -1 and
            // returns false. With no rows the target becomes -1 and nothing changes.
            int nextPosition = selectedPosition + (selectedPosition == -1 ? 1 : change);
            if (nextPosition >= itemCount) {
                nextPosition = itemCount - 1;
            }
            if (nextPosition >= 0 && nextPosition < itemCount) {
                // Both the old and the new card are rebound, so only the new one is highlighted.
                notifyItemChanged(selectedPosition);
                selectedPosition = nextPosition;
                notifyItemChanged(nextPosition);
                layoutManager.scrollToPosition(selectedPosition);
                return true;
            }
            return false;
        }

        /**
         * With isPlayback set, plays the chosen row. Otherwise it runs a database statement on the
         * row (3 when channelType is 2, else 1), fixes up the positions and forces a reload.
         * isKeyAction separates D-pad presses from long clicks, which compute the new highlight
         * differently.
         */
        private void selectItem(int oldPosition, int newPosition, boolean isPlayback, boolean isKeyAction) {
            navigationList.requestFocus();
            // onBindViewHolder moves this cursor too, so the position must be set here before the
            // row is read.
            cursor.moveToPosition(newPosition);
            if (isPlayback) {
                notifyDataSetChanged();
                anchorPosition = newPosition;
                channelName = cursor.getString(cursor.getColumnIndex("name"));
                channelLogo = cursor.getString(cursor.getColumnIndex("logo"));
                channelUrl = cursor.getString(cursor.getColumnIndex("url"));
                skipFrame = cursor.getString(cursor.getColumnIndex("skipframe"));
                startPlayback();
                return;
            }
            database.openWritableDatabase();
            if (channelType == 2) {
                database.execute(3, cursor.getInt(cursor.getColumnIndex("_id")));
                // Number of rows that remain once the statement shows up in the reload.
                int itemCount = getItemCount() - 1;
                if (cursor.getString(cursor.getColumnIndex("url")).equals(channelUrl)) {
                    // If that row is the playing one, play its neighbour from the old cursor.
                    // Removing 2 of 5 picks old row 3, which becomes row 2 after reload, hence
                    // anchor = 2. Removing the last row, 4, picks 3, the row before it, which stays 3.
                    int nextChannelPosition = newPosition + 1;
                    if (nextChannelPosition > itemCount) {
                        nextChannelPosition = itemCount - 1;
                        selectedPosition = nextChannelPosition;
                    }
                    anchorPosition = Math.min(newPosition, itemCount - 1);
                    // Nothing is started when no rows remain; if the reload then comes back empty,
                    // swapCursor exits.
                    if (itemCount > 0) {
                        cursor.moveToPosition(nextChannelPosition);
                        channelName = cursor.getString(cursor.getColumnIndex("name"));
                        channelLogo = cursor.getString(cursor.getColumnIndex("logo"));
                        channelUrl = cursor.getString(cursor.getColumnIndex("url"));
                        skipFrame = cursor.getString(cursor.getColumnIndex("skipframe"));
                        startPlayback();
                    }
                } else if (oldPosition >= newPosition) {
                    if (isKeyAction) {
                        // D-pad: the highlight keeps the same index, pulled back to the new last
                        // row (acting on row 4 of 5 gives 3); the anchor moves down by one if the
                        // row was at or before it.
                        if (newPosition + 1 > itemCount) {
                            newPosition = itemCount - 1;
                        }
                        selectedPosition = newPosition;
                        anchorPosition = (newPosition <= anchorPosition) ? anchorPosition - 1 : anchorPosition;
                    } else {
                        // Long click: the highlight and the anchor both move to the row before the
                        // old highlight.
                        selectedPosition = oldPosition - 1;
                        anchorPosition = selectedPosition;
                    }
                }
            } else {
                database.execute(1, cursor.getInt(cursor.getColumnIndex("_id")));
            }
            // Reloads the cursor so that onLoadFinished swaps in the updated rows; the controls
            // hide after 2 s instead of 5.
            getLoaderManager().getLoader(channelType).forceLoad();
            uiHandler.removeMessages(1);
            uiHandler.sendEmptyMessageDelayed(1, 2000);
        }

        @Override
        public int getItemCount() {
            return (cursor != null) ? cursor.getCount() : 0;
        }

        @Override
        public long getItemId(int position) {
            // Returns 0 when there is no cursor or the position is out of range.
            return (cursor != null && cursor.moveToPosition(position)) ? cursor.getInt(cursor.getColumnIndex("_id")) : 0;
        }

        @Override
        public void onBindViewHolder(ChannelAdapter.ChannelHolder holder, int position) {
            // Moves the shared cursor; any other reader of the current row must reposition it
            // first.
            cursor.moveToPosition(position);
            AdController.bindChannelLogo(context, cursor.getString(cursor.getColumnIndex("logo")), cursor.getString(cursor.getColumnIndex("name")), itemWidth, holder.firstCharView, holder.logoView);
            holder.favoriteView.setVisibility((cursor.getInt(cursor.getColumnIndex("favorite")) == 1) ? View.VISIBLE : View.GONE);
            ((CardView) holder.itemView).setCardBackgroundColor(selectedPosition == position ? 0xFF3AB5E7 : Color.WHITE);
        }

        @Override
        public ChannelAdapter.ChannelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ChannelHolder(inflater.inflate(itemLayoutId, parent, false));
        }

        /**
         * When nothing is highlighted yet, finds the row whose url equals channelUrl and makes it
         * both anchor and highlight; later reloads keep the existing positions. A null or empty
         * cursor calls exitPlayer.
         */
        public void swapCursor(Cursor cursor) {
            this.cursor = cursor;
            if (getItemCount() > 0) {
                if (selectedPosition == -1) {
                    // A fresh cursor starts before the first row, so moveToNext begins at row 0;
                    // with no match both positions stay -1.
                    while (cursor.moveToNext()) {
                        if (cursor.getString(cursor.getColumnIndex("url")).equals(channelUrl)) {
                            anchorPosition = cursor.getPosition();
                            selectedPosition = anchorPosition;
                            break;
                        }
                    }
                }
            } else {
                exitPlayer();
            }
            notifyDataSetChanged();
        }

        /**
         * Drops any D-pad highlight back to the playing row and places that row at the left edge
         * of the strip.
         */
        public void scrollToCurrent() {
            selectedPosition = anchorPosition;
            ((LinearLayoutManager) navigationList.getLayoutManager()).scrollToPositionWithOffset(selectedPosition, 0);
            notifyDataSetChanged();
        }

        public class ChannelHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            public ImageView logoView, favoriteView;
            public TextView firstCharView;

            private ChannelHolder(View view) {
                super(view);
                logoView = (ImageView) view.findViewById(R.id.logo);
                favoriteView = (ImageView) view.findViewById(R.id.favorite);
                firstCharView = (TextView) view.findViewById(R.id.firstChar);
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // Highlights the tapped card and plays it; selectItem reads selectedPosition as
                // set here.
                ChannelAdapter.this.selectedPosition = getAdapterPosition();
                selectItem(-1, selectedPosition, true, false);
            }

            @Override
            public boolean onLongClick(View view) {
                // The current highlight becomes the old position, so the long-click branch of
                // selectItem moves to the row before it.
                selectItem(selectedPosition, getAdapterPosition(), false, false);
                return true;
            }
        }
    }
}
