/*
 * Shows a searchable grid of channel rows loaded from ChannelDatabase through loader 0, which runs
 * query 4 with the lowercased search text and hands each cursor to ChannelAdapter.swapCursor. Each
 * text change restarts the loader. The adapter keeps its own focused position for D-pad
 * navigation. A short press fills channelData and calls playChannel, which shows an interstitial
 * if one is ready and otherwise starts Player for result code 0. A held press or long click runs
 * execute(3, id) and forces a reload. dbHelper and searchQuery are static so the static loader can
 * read them, which is why onCreate opens the database before initLoader and onDestroy resets both.
 * Header buttons replace this fragment inside R.id.cont or open the store.
 */
package com.brivetor.smart;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import channel.ChannelDatabase;

public class FavoriteChannelsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, TextWatcher, View.OnClickListener {
    private ChannelsFragment allChannelsFragment;
    private PlaylistFragment playlistChannelsFragment;
    private Image playlistButton, favoriteButton;
    /**
     * Static so the static ChannelCursorLoader can query it; it is created and opened in onCreate
     * before the loader is started.
     */
    private static ChannelDatabase dbHelper;
    private TextView titleView, errorView;
    /**
     * Six slots filled by activateItem and read by playChannel: id, name, logo, url, skipframe and
     * a numeric type string that playChannel parses back with Integer.valueOf.
     */
    private String[] channelData = new String[6];
    /**
     * Static so the background loader can read it; an empty value also picks error_favorite over
     * error_search when no rows come back.
     */
    private static String searchQuery = "";
    private Edit searchEdit;
    private Image rateButton;
    private ProgressBar progressBar;

    private AutofitRecyclerView channelsView;

    private ChannelAdapter adapter;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor is swapped before the crossfade, so the item count and error text are already
        // set when the views switch; onCreateView passes true here and load results pass false.
        adapter.swapCursor(data);
        AdController.crossfadeViews(getActivity(), channelsView, errorView, progressBar, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 matches startActivityForResult in playChannel; on an OK result the grid
        // takes focus back and the query is run again.
        if(requestCode == 0 && resultCode == Activity.RESULT_OK) {
            channelsView.requestFocus();
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    public void playChannel() {
        // The host activity must be Channels or this cast throws; when the ad is ready it is shown
        // instead, and this call does not start the player.
        AdController adController=((Channels) getActivity()).adController;
        if(adController.adReady && adController.interstitialAds.isReady())
            adController.interstitialAds.show(getActivity());
        else
        {
          Intent intent= new Intent(getActivity(), Player.class);
          intent.putExtra("id",channelData[0]);
          intent.putExtra("name",channelData[1]);
          intent.putExtra("logo",channelData[2]);
          intent.putExtra("url",channelData[3]);
          intent.putExtra("skipframe",channelData[4]);
          // Slot 5 must hold a numeric string or valueOf throws NumberFormatException;
          // activateItem always stores "2".
          intent.putExtra("type", Integer.valueOf(channelData[5]));
          intent.putExtra("setting",((Channels)getActivity()).setting);
          startActivityForResult(intent,0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // commit writes the "all" flag synchronously before the database is opened.
        getActivity().getSharedPreferences(
                AdController.settingKey, Context.MODE_PRIVATE)
                .edit().putBoolean("all",false).commit();
        dbHelper = new ChannelDatabase(getActivity());
        dbHelper.openReadDatabase();
        // initLoader runs after openReadDatabase, so the first loadInBackground finds dbHelper
        // ready.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new ChannelCursorLoader(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.channels_view, container,
                false);

        searchEdit = (Edit) fragmentView.findViewById(R.id.edit);
        favoriteButton = (Image) fragmentView.findViewById(R.id.favorite);
        playlistButton = (Image) fragmentView.findViewById(R.id.playlist);
        rateButton = (Image) fragmentView.findViewById(R.id.rate);
        titleView = (TextView) fragmentView.findViewById(R.id.title);
        errorView = (TextView) fragmentView.findViewById(R.id.errorMessage);
        channelsView = (AutofitRecyclerView) fragmentView.findViewById(R.id.playlistView);
        progressBar=(ProgressBar)fragmentView.findViewById(R.id.progressBar);

        // Called with true before any data exists; the load callbacks call it again with false.
        AdController.crossfadeViews(getActivity(), channelsView, errorView, progressBar, true);

        searchEdit.addTextChangedListener(this);

        favoriteButton.setOnClickListener(this);
        playlistButton.setOnClickListener(this);
        rateButton.setOnClickListener(this);

        favoriteButton.setColors(0xFF3AB5E7, 0xFF339EC9);
        playlistButton.setColors(0xFF3AB5E7, 0xFF339EC9);
        rateButton.setColors(0xFF3AB5E7, 0xFF339EC9);

        titleView.setText(getActivity().getResources().getString(R.string.favorite));
        // The adapter must be built after channelsView and searchEdit are assigned, because its
        // constructor reads the grid's layout manager and installs listeners on both views.
        adapter = new ChannelAdapter(getActivity());

        channelsView.setAdapter(adapter);
        channelsView.requestFocus();

        // Down from every header control lands on the grid, and up from the grid goes back to the
        // search field.
        searchEdit.setNextFocusDownId(channelsView.getId());
        favoriteButton.setNextFocusDownId(channelsView.getId());
        playlistButton.setNextFocusDownId(channelsView.getId());
        rateButton.setNextFocusDownId(channelsView.getId());

        channelsView.setNextFocusUpId(searchEdit.getId());

        return fragmentView;
    }

    @Override
    public void onDestroy() {
        // Cleared because the field is static and would otherwise filter the next instance's first
        // load.
        searchQuery = "";
        getLoaderManager().destroyLoader(0);
        if (dbHelper != null)
            dbHelper.close();

        super.onDestroy();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
        AdController.crossfadeViews(getActivity(), channelsView, errorView, progressBar, false);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        // Every keystroke re-queries with the new text and scrolls to the top, since the old
        // scroll offset no longer matches the results.
        searchQuery = s.toString();
        getLoaderManager().restartLoader(0, null, this);
        channelsView.scrollToPosition(0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onClick(View v) {
        if(searchEdit.isFocused())
            searchEdit.clearFocus();

        switch (v.getId()) {
            case R.id.favorite:
                // An existing fragment with the tag is reused; a new one is created only when none
                // is found.
                allChannelsFragment = (ChannelsFragment) getFragmentManager()
                        .findFragmentByTag("allChannels");

                if (allChannelsFragment == null) {
                    allChannelsFragment = new ChannelsFragment();
                }

                getFragmentManager().beginTransaction()
                        .replace(R.id.cont, allChannelsFragment, "allChannels").commit();
                break;
            case R.id.playlist:
                playlistChannelsFragment = (PlaylistFragment) getFragmentManager()
                        .findFragmentByTag("playlistChannels");

                if (playlistChannelsFragment == null) {
                    playlistChannelsFragment = new PlaylistFragment();
                }

                getFragmentManager().beginTransaction()
                        .replace(R.id.cont, playlistChannelsFragment, "playlistChannels").commit();
                break;
            case R.id.rate:
                AdController.openPlayStore(getActivity());
                break;
        }
    }

    private static class ChannelCursorLoader extends CursorLoader {
        public ChannelCursorLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            // Lowercased here, so matching does not depend on how the user typed the case.
            return dbHelper.query(4, searchQuery.toLowerCase());
        }
    }

    /**
     * Draws the rows from the current cursor and moves a highlight between them by key events.
     * focusedPosition marks the highlighted row, and onBindViewHolder colours only that row.
     */
    private class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {
        private Context context;
        private int itemLayout;
        private LayoutInflater inflater;
        /**
         * -1 means no row is highlighted. lastFocusedPosition keeps the highlight while the search
         * field has focus. pressCount counts ENTER or CENTER down events before the key is
         * released.
         */
        private int itemWidth, focusedPosition = -1, lastFocusedPosition = -1, pressCount = 0;
        private Cursor cursor;
        /**
         * Set by activateItem so that the next swapCursor keeps the focus positions instead of
         * resetting them to -1; swapCursor clears it each time.
         */
        private boolean selectionPending = false;

        private ChannelAdapter(Context context) {
            this.context = context;
            itemWidth = (int) context.getResources().getDimension(R.dimen.width);
            itemLayout = R.layout.channels_item;
            inflater = LayoutInflater.from(this.context);

            final RecyclerView.LayoutManager layoutManager = channelsView.getLayoutManager();

            channelsView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // A release with nothing highlighted restores the saved row with a step of 0.
                    // When nothing was saved, moveFocus turns -1 into row 0.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (focusedPosition == -1) {
                            focusedPosition = lastFocusedPosition;
                            pressCount = 0;
                            return moveFocus(layoutManager, 0);
                        } else {
                            if (keyCode == KeyEvent.KEYCODE_ENTER ||
                                    keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                                // Guards against a stale position after the cursor shrank; with
                                // only one down event pressCount is 1, so the row plays.
                                if (focusedPosition >= 0 && focusedPosition < getItemCount()) {
                                    // A held key (repeated down events) toggles the favorite, a short press plays
                                    if (pressCount > 1 && focusedPosition < getItemCount())
                                        activateItem(focusedPosition, false);
                                    else
                                        activateItem(focusedPosition, true);
                                }

                                // Reset after every release so the next press starts counting from
                                // zero.
                                pressCount = 0;
                                return true;
                            }
                        }
                    }

                    // The cast assumes the grid uses a GridLayoutManager. Up and down move by one
                    // full row. Example with 4 columns: from row 5, DOWN goes to 9 and UP goes to
                    // 1. From row 2, UP gives -2, which moveFocus rejects, so the event is not
                    // consumed and focus can leave for the search field.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        int spanCount;
                        spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
                        // When focus was just restored, a step of 0 only redraws the saved row
                        // instead of jumping away from it.
                        boolean emptyFocus = focusedPosition == -1 && lastFocusedPosition != -1;

                        if (emptyFocus)
                            focusedPosition = lastFocusedPosition;

                        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            return moveFocus(layoutManager, emptyFocus == true ? 0 : spanCount);
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            return moveFocus(layoutManager, emptyFocus == true ? 0 : -spanCount);
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            return moveFocus(layoutManager, -1);
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            return moveFocus(layoutManager, 1);
                        } else if (keyCode == KeyEvent.KEYCODE_ENTER ||
                                keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                            pressCount++;
                        }
                    }

                    // Unhandled keys return false so the default focus handling still runs.
                    return false;
                }
            });

            searchEdit.setOnFocusChangeListener(new Edit.OnFocusChangedListener() {
                @Override
                public void onFocusChanged(boolean hasFocus, boolean byAction) {
                    // The highlighted row is saved, and then cleared and redrawn so the grid shows
                    // no highlight while the user types.
                    if (hasFocus) {
                        lastFocusedPosition = focusedPosition;
                        focusedPosition = -1;
                        notifyItemChanged(lastFocusedPosition);
                    } else {
                        channelsView.requestFocus();
                    }
                }
            });

            channelsView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A touch or a scroll wheel event on the grid takes focus from the search
                    // field. Returning false leaves the event to normal scrolling and clicking.
                    if(searchEdit.isFocused())
                        channelsView.requestFocus();

                    return false;
                }
            });

            channelsView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
                @Override
                public boolean onGenericMotion(View v, MotionEvent event) {
                    if(searchEdit.isFocused() && event.getAction() == MotionEvent.ACTION_SCROLL)
                        channelsView.requestFocus();

                    return false;
                }
            });
        }

        /**
         * With show true, it copies the row into channelData and starts playback. With show false,
         * it opens the database for writing, runs execute(3, id) and forces loader 0 to reload.
         * Either way selectionPending stays set, so the next cursor swap keeps the highlight.
         */
        private void activateItem(int position, boolean show) {
            selectionPending = true;
            channelsView.requestFocus();
            // The shared cursor is moved to the row before any column reads, because
            // onBindViewHolder may have left it elsewhere.
            cursor.moveToPosition(position);

            if (show) {
                notifyDataSetChanged();

                channelData[0] = cursor.getInt(cursor.getColumnIndex("_id")) + "";
                channelData[1] = cursor.getString(cursor.getColumnIndex("name"));
                channelData[2] = cursor.getString(cursor.getColumnIndex("logo"));
                channelData[3] = cursor.getString(cursor.getColumnIndex("url"));
                channelData[4] = cursor.getString(cursor.getColumnIndex("skipframe"));
                channelData[5] = "2";
                playChannel();
            } else {
                dbHelper.openWritableDatabase();
                dbHelper.execute(3, cursor.getInt(cursor.getColumnIndex("_id")));
                getLoaderManager().getLoader(0).forceLoad();
            }
        }

        private boolean moveFocus(RecyclerView.LayoutManager layoutManager, int step) {
            int itemCount = getItemCount();
            // With nothing focused the target is row 0 whatever the step. Example with 10 rows and
            // 4 columns: from row 8, DOWN gives 12, which is clamped to 9. Negative targets are
            // rejected and return false.
            int newPosition = focusedPosition + (focusedPosition == -1 ? 1 : step);

            if (newPosition >= itemCount)
                newPosition = itemCount - 1;

            if (newPosition >= 0 && newPosition < itemCount) {
                // Both the old and the new row are redrawn so their highlight colours swap. The
                // scroll keeps the new row visible.
                notifyItemChanged(focusedPosition);
                focusedPosition = newPosition;
                notifyItemChanged(focusedPosition);
                layoutManager.scrollToPosition(focusedPosition);

                return true;
            } else
                return false;
        }

        @Override
        public int getItemCount() {
            int count = 0;
            
            // Before the first load and after onLoaderReset the cursor is null, so the grid shows
            // no items.
            if (cursor != null)
                count = cursor.getCount();

            return count;
        }

        @Override
        public void onBindViewHolder(ChannelViewHolder holder, int position) {
            // Every row binding moves the one shared cursor, so other code must reposition it
            // before reading columns.
            cursor.moveToPosition(position);

            AdController.bindChannelLogo(context, cursor.getString(cursor.getColumnIndex("logo")),
                    cursor.getString(cursor.getColumnIndex("name")), itemWidth,
                    holder.firstCharView, holder.logoView);

            // A value of 1 in the favorite column shows the icon; any other value hides it.
            holder.favoriteIcon.setVisibility(cursor.getInt(
                    cursor.getColumnIndex("favorite")) == 1 ? View.VISIBLE :
                    View.GONE);

            holder.nameView.setText(cursor.getString(cursor.getColumnIndex("name")));

            // Only the focused row gets the blue card and white text.
            holder.cardView.setCardBackgroundColor(focusedPosition == position ? 0xFF3AB5E7 : Color.WHITE);
            holder.nameView.setTextColor(focusedPosition == position ? Color.WHITE : Color.BLACK);
            holder.separatorView.setBackgroundColor(focusedPosition != position ? 0xFFE6E6E6 : Color.WHITE);
        }

        @Override
        public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ChannelViewHolder(inflater.inflate(itemLayout, parent, false));
        }

        public class ChannelViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnLongClickListener {
            public TextView nameView, firstCharView;
            public View separatorView;
            public CardView cardView;
            public ImageView logoView, favoriteIcon;

            private ChannelViewHolder(View itemView) {
                super(itemView);

                cardView = (CardView) itemView.findViewById(R.id.root);
                logoView = (ImageView) itemView.findViewById(R.id.logo);
                favoriteIcon = (ImageView) itemView.findViewById(R.id.favorite);
                firstCharView = (TextView) itemView.findViewById(R.id.firstChar);
                nameView = (TextView) itemView.findViewById(R.id.name);
                separatorView = itemView.findViewById(R.id.separator);
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // A tap moves the highlight to the tapped row and plays it, the same as a short
                // key press.
                focusedPosition = getAdapterPosition();
                activateItem(focusedPosition, true);
            }

            @Override
            public boolean onLongClick(View v) {
                // Uses the layout position rather than the adapter position used by onClick.
                activateItem(getLayoutPosition(), false);                
                return true;
            }
        }

        public void swapCursor(Cursor cursor) {
            this.cursor = cursor;

            // A fresh query or reset drops both positions. A reload after activateItem keeps them.
            if(!selectionPending)
                lastFocusedPosition = focusedPosition = -1;

            selectionPending = false;

            if (getItemCount() > 0) {
                errorView.setText("");

                // When the focused row was the last one and the list shrank by one, focus steps
                // back. Example: 5 rows with focus on 4 become 4 rows, so focus moves to 3.
                if (focusedPosition == cursor.getCount())
                    focusedPosition--;
            } else
                errorView.setText(searchQuery.isEmpty() ? R.string.error_favorite : R.string.error_search);

            notifyDataSetChanged();
        }
	}
}
