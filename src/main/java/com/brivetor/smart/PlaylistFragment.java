/*
 * Shows the user's playlists as a grid of tiles loaded from a ChannelDatabase, with a search box
 * that filters them and a leading "add" tile. Typing stores the query in a static field and
 * restarts loader 0. Its PlaylistLoader reads that query and the static database off the main
 * thread, and the finished cursor goes to PlaylistAdapter.setCursor, which rebuilds the grid.
 * Selection is tracked by adapter position, so tile 0 is the add tile and cursor row i sits at
 * position i + 1. D-pad keys, clicks and long clicks all end in selectItem, which opens the add
 * dialog, writes and switches to the channel list, or writes and forces a reload.
 */
package com.brivetor.smart;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import channel.ChannelDatabase;

public class PlaylistFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, TextWatcher, View.OnClickListener {

  /**
   * Static so the static PlaylistLoader can read it; cleared in onDestroy so a new fragment starts
   * unfiltered.
   */
  private static String searchQuery = "";
  /**
   * Static for the same reason as searchQuery; opened for reading in onCreate and closed in
   * onDestroy.
   */
  private static ChannelDatabase database;

  private Edit searchBox;
  private Image favoriteButton, playlistButton, rateButton;
  private TextView titleView, errorView;
  private ChannelsFragment allChannelsFragment;
  private AutofitRecyclerView playlistView;
  private ProgressBar progressBar;

  private PlaylistAdapter adapter;

  @Override
  public void afterTextChanged(Editable s) {
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    adapter.setCursor(cursor);
    AdController.crossfadeViews(getActivity(), playlistView, errorView, progressBar, false);
  }

  public void showDialog() {
    // Reuses the fragment tagged "dialog" if one exists; request code 0 set on the next line is
    // what onActivityResult checks.
    AddPlaylistFragment addPlaylistFragment = (AddPlaylistFragment) getFragmentManager().findFragmentByTag("dialog");
    if (addPlaylistFragment == null) addPlaylistFragment = new AddPlaylistFragment();
    addPlaylistFragment.setTargetFragment(this, 0);
    // This fragment is hidden rather than removed, so its loader and adapter stay attached while
    // the dialog is shown.
    getFragmentManager().beginTransaction().hide(this).add(R.id.cont, addPlaylistFragment, "dialog").commit();
    ((Channels) getActivity()).bannerLayout.setVisibility(View.GONE);
    // The banner is hidden and its ads paused during the dialog; onActivityResult restores them
    // only when ads are active.
    if (((Channels) getActivity()).adController.bannerAds != null) ((Channels) getActivity()).adController.bannerAds.pause();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (((Channels) getActivity()).adController.active) {
      ((Channels) getActivity()).bannerLayout.setVisibility(View.VISIBLE);
      if (((Channels) getActivity()).adController.bannerAds != null) ((Channels) getActivity()).adController.bannerAds.resume();
    }
    if (resultCode == Activity.RESULT_OK) {
      // Request code 0 is the one set as target in showDialog.
      if (requestCode == 0) {
        playlistView.requestFocus();
        // Rereading the playlists makes a newly added one appear.
        getLoaderManager().restartLoader(0, null, this);
        AddPlaylistFragment addPlaylistFragment = (AddPlaylistFragment) getFragmentManager().findFragmentByTag("dialog");
        if (addPlaylistFragment == null) addPlaylistFragment = new AddPlaylistFragment();
        // Shows this fragment again and removes the dialog looked up by the same tag.
        getFragmentManager().beginTransaction().show(this).remove(addPlaylistFragment).commit();
      }
    }
  }

  @Override
  public void onClick(View v) {
    // Clearing focus fires the search box's focus listener, which hands focus to the grid.
    if (searchBox.isFocused()) searchBox.clearFocus();
    // The playlist button has no case here, so clicking it only clears search focus.
    switch (v.getId()) {
      case R.id.favorite:
        allChannelsFragment = (ChannelsFragment) getFragmentManager().findFragmentByTag("allChannels");
        if (allChannelsFragment == null) allChannelsFragment = new ChannelsFragment();
        getFragmentManager().beginTransaction().replace(R.id.cont, allChannelsFragment, "allChannels").commit();
        break;
      case R.id.rate:
        AdController.openPlayStore(getActivity());
        break;
    }

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    database = new ChannelDatabase(getActivity());
    database.openReadDatabase();
    // Loader 0 is the only loader; onCreateLoader ignores its id and arguments.
    getLoaderManager().initLoader(0, null, this);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    return new PlaylistLoader(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.channels_view, container, false);

    searchBox = (Edit) view.findViewById(R.id.edit);
    favoriteButton = (Image) view.findViewById(R.id.favorite);
    playlistButton = (Image) view.findViewById(R.id.playlist);
    rateButton = (Image) view.findViewById(R.id.rate);
    titleView = (TextView) view.findViewById(R.id.title);
    errorView = (TextView) view.findViewById(R.id.errorMessage);
    playlistView = (AutofitRecyclerView) view.findViewById(R.id.playlistView);
    progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

    // Called with true while the view is built and with false once a load finishes or resets.
    AdController.crossfadeViews(getActivity(), playlistView, errorView, progressBar, true);

    searchBox.addTextChangedListener(this);
    favoriteButton.setOnClickListener(this);
    playlistButton.setOnClickListener(this);
    rateButton.setOnClickListener(this);

    // The first colour equals the highlight used for the selected tile in onBindViewHolder.
    favoriteButton.setColors(0xFF3AB5E7, 0xFF339EC9);
    playlistButton.setColors(0xFF3AB5E7, 0xFF339EC9);
    rateButton.setColors(0xFF3AB5E7, 0xFF339EC9);

    titleView.setText(getActivity().getResources().getString(R.string.playlist));
    // The adapter must be built after playlistView and searchBox are assigned, because its
    // constructor reads the grid's layout manager and installs listeners on both views.
    adapter = new PlaylistAdapter(getActivity());
    playlistView.setAdapter(adapter);
    playlistView.requestFocus();
    // Down from the header lands on the grid, and up from the grid reaches the search box when
    // moveSelection returns false past the top row.
    searchBox.setNextFocusDownId(playlistView.getId());
    favoriteButton.setNextFocusDownId(playlistView.getId());
    playlistButton.setNextFocusDownId(playlistView.getId());
    rateButton.setNextFocusDownId(playlistView.getId());
    playlistView.setNextFocusUpId(searchBox.getId());
    searchBox.setHint(R.string.search_playlist);

    return view;
  }

  @Override
  public void onDestroy() {
    searchQuery = "";
    getLoaderManager().destroyLoader(0);
    if (database != null) database.close();
    super.onDestroy();
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    adapter.setCursor(null);
    AdController.crossfadeViews(getActivity(), playlistView, errorView, progressBar, false);
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Each keystroke restarts the load; that cursor arrives with pendingReload false, so setCursor
    // clears the selection.
    searchQuery = s.toString();
    getLoaderManager().restartLoader(0, null, this);
    playlistView.scrollToPosition(0);
  }

  public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder> {

    private Context context;
    private Cursor cursor;
    private LayoutInflater inflater;
    private int itemLayoutId;
    /**
     * Adapter position of the highlighted tile, or -1 for none.
     */
    private int selectedPosition = -1;
    /**
     * Selection parked while the search box has focus, restored by the next D-pad key.
     */
    private int focusedPosition = -1;
    /**
     * Counts Enter or center ACTION_DOWN events before the release; more than 1 means the key was
     * held.
     */
    private int pressCount = 0;
    /**
     * Set by selectItem so the reload it causes keeps selectedPosition instead of clearing it in
     * setCursor.
     */
    private boolean pendingReload = false;

    public PlaylistAdapter(Context context) {
      this.context = context;
      itemLayoutId = R.layout.playlists_item;
      inflater = LayoutInflater.from(context);

      // Captured once for the key listener, which casts it to GridLayoutManager to read the column
      // count.
      final RecyclerView.LayoutManager layoutManager = playlistView.getLayoutManager();

      playlistView.setOnKeyListener(new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
          if (event.getAction() == KeyEvent.ACTION_UP) {
            // The first release after the selection was cleared only restores focusedPosition, or
            // selects position 0 when that is -1, and does not act on the key.
            if (selectedPosition == -1) {
              selectedPosition = focusedPosition;
              pressCount = 0;
              return moveSelection(layoutManager, 0);
            }
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
              // A held key repeats ACTION_DOWN; treat that as a long press
              if (selectedPosition >= 0 && selectedPosition < getItemCount()) {
                // A short press gives one ACTION_DOWN, so pressCount is 1 and the tile is clicked;
                // holding adds repeats, making it 2 or more, and the long press path runs.
                // selectedPosition - 1 is the cursor row, -1 meaning the add tile.
                if (pressCount > 1) {
                  if (selectedPosition < getItemCount()) selectItem(selectedPosition - 1, false);
                } else {
                  selectItem(selectedPosition - 1, true);
                }
              }
              pressCount = 0;
              return true;
            }
          }
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Up and down move by the current span count, a whole row.
            int columns = ((GridLayoutManager) layoutManager).getSpanCount();
            // When the selection was parked by the search box, up and down only restore it with
            // delta 0, while left and right move one from the restored tile.
            boolean skipFirst = selectedPosition == -1 && focusedPosition != -1;
            if (skipFirst) selectedPosition = focusedPosition;
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
              return moveSelection(layoutManager, skipFirst ? 0 : columns);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
              return moveSelection(layoutManager, skipFirst ? 0 : -columns);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
              return moveSelection(layoutManager, -1);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
              return moveSelection(layoutManager, 1);
            } else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
              // Not consumed; the release handles the press using this count.
              ++pressCount;
            }
          }
          return false;
        }
      });

      searchBox.setOnFocusChangeListener(new Edit.OnFocusChangedListener() {
        @Override
        public void onFocusChanged(boolean focused, boolean byAction) {
          if (focused) {
            // Entering the search box parks the selection and redraws the old tile without its
            // highlight.
            focusedPosition = selectedPosition;
            selectedPosition = -1;
            notifyItemChanged(focusedPosition);
          } else {
            playlistView.requestFocus();
          }
        }
      });

      playlistView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
          // Returning false lets the grid still handle the touch itself.
          if (searchBox.isFocused()) playlistView.requestFocus();
          return false;
        }
      });

      playlistView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
        @Override
        public boolean onGenericMotion(View view, MotionEvent event) {
          // Only scroll events, such as a mouse wheel, pull focus from the search box.
          if (searchBox.isFocused() && event.getAction() == MotionEvent.ACTION_SCROLL)
            playlistView.requestFocus();
          return false;
        }
      });
    }

    /**
     * index is a cursor row, -1 for the add tile, and isClick picks the click path over the long
     * press path. Both paths set pendingReload so the reload that follows keeps the highlight.
     */
    private void selectItem(int index, boolean isClick) {
      pendingReload = true;
      playlistView.requestFocus();
      if (isClick) {
        if (index == -1) {
          // The "add" tile
          selectedPosition = 0;
          notifyDataSetChanged();

          // On Android M and above, outside emulators, a missing storage permission leads to a
          // permission request instead of the dialog.
          if (!hasStoragePermission() && !AdController.isEmulator()) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1024);
          } else {
            showDialog();
          }
        } else {
          // The row's _id is read after positioning the cursor, and the write runs in a
          // non-exclusive transaction on the writable database.
          cursor.moveToPosition(index);
          database.openWritableDatabase();
          database.database.beginTransactionNonExclusive();
          database.execute(4, cursor.getInt(cursor.getColumnIndex("_id")));
          database.database.setTransactionSuccessful();
          database.database.endTransaction();
          allChannelsFragment = (ChannelsFragment) getFragmentManager().findFragmentByTag("allChannels");
          if (allChannelsFragment == null) allChannelsFragment = new ChannelsFragment();
          // Switches to the channel list, reusing an existing fragment under the "allChannels"
          // tag.
          getFragmentManager().beginTransaction().replace(R.id.cont, allChannelsFragment, "allChannels").commit();
        }
      } else {
        if (index != -1) {
          // Highlights the long-pressed tile by adapter position, row plus one.
          selectedPosition = index + 1;
          cursor.moveToPosition(index);
          database.openWritableDatabase();
          database.database.beginTransactionNonExclusive();
          database.execute(2, cursor.getInt(cursor.getColumnIndex("_id")));
          database.database.setTransactionSuccessful();
          database.database.endTransaction();
          // This second call runs outside the transaction above.
          database.execute(5, -1);
          // Reruns PlaylistLoader; with pendingReload set, setCursor keeps the highlight on the
          // same position.
          getLoaderManager().getLoader(0).forceLoad();
        }
      }
    }

    private boolean hasStoragePermission() {
      // Runtime permission checks exist only from Android M; earlier versions count as granted.
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Moves the highlight by delta and scrolls to it, returning whether the key was consumed. With
     * no selection delta becomes 1, giving position 0. Indices past the end clamp to the last
     * tile; negative ones return false. With 7 tiles and 3 columns, down from 5 gives 8, clamped
     * to 6; up from 1 gives -2, so false.
     */
    private boolean moveSelection(RecyclerView.LayoutManager layoutManager, int delta) {
      int itemCount = getItemCount();
      int index;
      if (selectedPosition == -1) delta = 1;
      index = selectedPosition + delta;
      if (index >= itemCount) index = itemCount - 1;
      if (index < 0 || index >= itemCount) return false;
      // Both old and new positions are redrawn so the highlight moves.
      notifyItemChanged(selectedPosition);
      selectedPosition = index;
      notifyItemChanged(selectedPosition);
      layoutManager.scrollToPosition(selectedPosition);
      return true;
    }

    @Override
    public int getItemCount() {
      // Never below 1, so the add tile shows before a load or with no rows.
      return cursor != null ? cursor.getCount() + 1 : 1;
    }

    @Override
    public void onBindViewHolder(PlaylistViewHolder holder, int position) {
      if (getItemCount() > 1) {
        // Tile position p reads row p - 1; for the add tile the cursor sits before the first row
        // and is not read.
        cursor.moveToPosition(position - 1);
      }
      if (position == 0) {
        ((CardView) holder.itemView).setCardBackgroundColor(selectedPosition != 0 ? 0xFF9F9F9F : 0xFF3AB5E7);
        Picasso.with(context).load(R.drawable.ic_add).into(holder.iconView);
        holder.activeIndicator.setVisibility(View.GONE);
        holder.nameView.setText(getActivity().getResources().getString(R.string.add));
      } else {
        ((CardView) holder.itemView).setCardBackgroundColor(selectedPosition != position ? AdController.colors[cursor.getInt(cursor.getColumnIndex("color"))] : 0xFF3AB5E7);
        // A logo value of 0 picks the link icon, anything else the folder icon, looked up by
        // drawable name.
        String defaultIcon = cursor.getInt(cursor.getColumnIndex("logo")) == 0 ? "ic_link" : "ic_dir";
        Picasso.with(context).load(context.getResources().getIdentifier(defaultIcon, "drawable", context.getPackageName())).into(holder.iconView);
        // The marker shows only when active is exactly 1.
        holder.activeIndicator.setVisibility(cursor.getInt(cursor.getColumnIndex("active")) == 1 ? View.VISIBLE : View.GONE);
        holder.nameView.setText(cursor.getString(cursor.getColumnIndex("name")));
      }
    }

    @Override
    public PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new PlaylistViewHolder(inflater.inflate(itemLayoutId, parent, false));
    }

    public void setCursor(Cursor cursor) {
      this.cursor = cursor;
      // Loads not caused by selectItem, such as a search or a new playlist, drop both the
      // selection and the parked one.
      if (!pendingReload) {
        selectedPosition = focusedPosition = -1;
      }
      pendingReload = false;
      if (getItemCount() > 1) {
        errorView.setText("");
        // If a row vanished while the last tile was selected, step back one: 3 rows give positions
        // 0 to 3, so a selection of 4 becomes 3.
        if (selectedPosition == getItemCount())
          --selectedPosition;
      } else {
        // Only the add tile is left; the message depends on whether a search is active.
        errorView.setText(searchQuery.isEmpty() ? R.string.error_playlist : R.string.error_search);
      }
      notifyDataSetChanged();
    }

    public class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

      public ImageView activeIndicator;
      public ImageView iconView;
      public TextView nameView;

      private PlaylistViewHolder(View itemView) {
        super(itemView);

        activeIndicator = (ImageView) itemView.findViewById(R.id.active);
        iconView = (ImageView) itemView.findViewById(R.id.icon);
        nameView = (TextView) itemView.findViewById(R.id.name);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
      }

      @Override
      public void onClick(View view) {
        // Stores the row index, one below the tile position; for the add tile selectItem then sets
        // it to 0.
        selectedPosition = getAdapterPosition() - 1;
        selectItem(selectedPosition, true);
      }

      @Override
      public boolean onLongClick(View view) {
        // Goes straight to the long press path, which sets the highlight itself.
        selectItem(getAdapterPosition() - 1, false);
        return true;
      }
    }

  }

  /**
   * Static, so it holds no fragment reference and reads the static database and query instead.
   */
  private static class PlaylistLoader extends CursorLoader {

    public PlaylistLoader(Context context) {
      super(context);
    }

    @Override
    public Cursor loadInBackground() {
      // Runs on the loader's background thread with the query lowercased.
      return database.query(8, searchQuery.toLowerCase());
    }

  }

}
