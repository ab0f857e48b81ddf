/*
 * Shows channel groups in a horizontal row and channels in a grid, both fed by cursor loaders over
 * one static ChannelDatabase: loader 0 returns groups, loader 1 returns channels of all groups
 * filtered by the search text, and loader 2 returns channels of the chosen group filtered by the
 * same text. onLoadFinished hands each cursor to GroupAdapter or ChannelAdapter. Each adapter
 * keeps its own D-pad selection, repaints the highlighted card and rewires the focus chain between
 * the search box, the three buttons, the group row and the grid. The static fields searchText and
 * groupName are read by the loaders on a background thread, and every reload picks loader 1 or 2
 * from showAll. Picking a channel either starts Player (or an interstitial ad) or runs a database
 * update and reloads.
 */
package com.brivetor.smart;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.InputDevice;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import channel.ChannelDatabase;

/**
 * Acts as the loader callback for all three loader ids, as the text watcher of the search box and
 * as the click listener of the favorite, playlist and rate buttons.
 */
public class ChannelsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, TextWatcher, View.OnClickListener
{
    private Edit searchEdit;
    private Image favoriteButton;
    private Image playlistButton;
    private Image rateButton;
    private TextView titleView;
    private TextView errorView;
    private RecyclerView groupList;
    private AutofitRecyclerView channelList;
    private ProgressBar progressBar;
    private ChannelAdapter channelAdapter;
    private GroupAdapter groupAdapter;
    private FavoriteChannelsFragment favoriteFragment;
    private PlaylistFragment playlistFragment;
    /**
     * Filled from one cursor row in selectItem and read by startPlayer as intent extras: 0 id, 1
     * name, 2 logo, 3 url, 4 skipframe, 5 group name, 6 "0" for the all view or "1" for a group.
     * The values stay after the call, so a later startPlayer call reuses them.
     */
    private String[] selectedChannel = new String[7];
    /**
     * True means the channel grid comes from loader 1 and false means loader 2; every restart and
     * forced reload chooses its loader id from this flag.
     */
    private boolean showAll = true;
    /**
     * Count shown on the "all" group card; updated only when loader 1 returns with an empty
     * search, so a filtered result never lowers it.
     */
    private static int allCount;
    /**
     * Static so the static ChannelLoader can read it without a fragment reference; onDestroy
     * resets it to empty.
     */
    private static String searchText = "";
    private static String groupName = "";
    private static ChannelDatabase database;

    /**
     * The loader id given to onCreateLoader doubles as loaderType, so id 0, 1 and 2 each run a
     * different query.
     */
    private static class ChannelLoader extends CursorLoader
    {
        private int loaderType;

        public ChannelLoader(Context context, int loaderType)
        {
            super(context);
            this.loaderType = loaderType;
        }

        @Override
        public Cursor loadInBackground()
        {
            // Queries 1 and 2 lower-case the search text before passing it; query 2 also passes
            // the current groupName.
            if (loaderType == 0)
                return database.query(0, -1);

            else if (loaderType == 1)
                return database.query(1, searchText.toLowerCase());

            else
                return database.query(2, groupName, searchText.toLowerCase());
        }
    }

    /**
     * Adapter position 0 is a synthetic "all" card and positions 1..n map to cursor rows 0..n-1.
     * selectedIndex is an adapter position, or -1 while the row has no focus; lastIndex keeps the
     * last highlight so it can come back when focus returns.
     */
    private class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.GroupHolder>
    {
        private Cursor cursor;
        private int layoutId;
        private int selectedIndex = -1;
        private int lastIndex = -1;
        private LayoutInflater inflater;

        private GroupAdapter(Context context)
        {
            this.layoutId = R.layout.groups_item;
            this.inflater = LayoutInflater.from(context);

            groupList.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event)
                {
                    RecyclerView.LayoutManager layoutManager = groupList.getLayoutManager();

                    if (event.getAction() == KeyEvent.ACTION_UP)
                    {
                        // The first key release after focus arrives brings back lastIndex; with
                        // lastIndex -1, moveSelection computes -1 + 1 = 0, so the "all" card is
                        // highlighted.
                        if (selectedIndex == -1)
                        {
                            selectedIndex = lastIndex;
                            return moveSelection(layoutManager, 0);
                        }

                        else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                        {
                            // Converts the adapter position to a cursor row: position 0 becomes
                            // -1, which selectGroup treats as "all", and position 3 becomes row 2.
                            if (selectedIndex >= 0 && selectedIndex < getItemCount())
                                selectGroup(selectedIndex - 1);

                            return true;
                        }
                    }

                    // Left and right move on key down, so a held key keeps stepping through
                    // repeated down events.
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                            return moveSelection(layoutManager, -1);

                        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                            return moveSelection(layoutManager, 1);
                    }

                    return false;
                }
            });

            groupList.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {

                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    // On focus loss the highlight is saved in lastIndex and cleared, and only that
                    // card is rebound.
                    if (!hasFocus && selectedIndex != -1)
                    {
                        lastIndex = selectedIndex;
                        selectedIndex = -1;
                        notifyItemChanged(lastIndex);
                    }
                }
            });

            groupList.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent event)
                {
                    // Returns false so the RecyclerView still handles the touch after the search
                    // box loses focus.
                    if (searchEdit.isFocused())
                        searchEdit.clearFocus();

                    return false;
                }
            });

            groupList.setOnGenericMotionListener(new View.OnGenericMotionListener()
            {
                @Override
                public boolean onGenericMotion(View view, MotionEvent event)
                {
                    // Mouse wheel scrolls the horizontal group list
                    if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0
                            && event.getAction() == MotionEvent.ACTION_SCROLL)
                    {
                        if (searchEdit.isFocused())
                            searchEdit.clearFocus();

                        float vScroll;

                        // Only a horizontal layout manager takes the vertical wheel axis;
                        // otherwise vScroll is 0 and nothing scrolls.
                        if (groupList.getLayoutManager().canScrollHorizontally())
                            vScroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);

                        else
                            vScroll = 0;

                        if (vScroll != 0)
                        {
                            // Each wheel notch scrolls by one preferred list item height, keeping
                            // the sign of vScroll: for example, vScroll -1.0 with a factor of 144
                            // px gives delta -144, a scroll of 144 px left.
                            float scrollFactor = getListItemHeight();
                            int delta = (int) (vScroll * scrollFactor);
                            groupList.scrollBy(delta, 0);
                        }
                    }

                    // Returns true for every generic motion event, including non-scroll events, so
                    // none of them reach the RecyclerView.
                    return true;
                }
            });
        }

        /**
         * index is a cursor row, with -1 meaning all groups. The method sets selectedIndex to the
         * matching adapter position and stores the group name in the static field read by loader
         * 2.
         */
        private void selectGroup(int index)
        {
            groupList.requestFocus();
            boolean isAll;

            if (index == -1)
            {
                selectedIndex = 0;
                groupName = "";
                isAll = true;
            }

            else
            {
                selectedIndex = index + 1;
                cursor.moveToPosition(index);
                groupName = cursor.getString(cursor.getColumnIndex("groupname"));
                isAll = false;
            }

            // showAll must be set before setText, because setText("") fires onTextChanged, which
            // restarts loader 1 or 2 according to showAll; that text change is what reloads the
            // grid for the new group.
            showAll = isAll;
            searchEdit.setText("");
            notifyDataSetChanged();
        }

        /**
         * Selection stays inside 0..count-1. With count 5, index 4 and step 1, next is 5 and is
         * clamped to 4, so the method still returns true. With index 0 and step -1, next is -1 and
         * it returns false, letting the key fall through to focus search. With no items it always
         * returns false.
         */
        private boolean moveSelection(RecyclerView.LayoutManager layoutManager, int step)
        {
            int count = getItemCount();
            int nextPosition = selectedIndex + (selectedIndex == -1 ? 1 : step);

            if (nextPosition >= count)
                nextPosition = count - 1;

            if (nextPosition < 0 || nextPosition >= count)
                return false;

            // The old and new positions are both rebound so that only the old card loses the
            // highlight color.
            notifyItemChanged(selectedIndex);
            selectedIndex = nextPosition;
            notifyItemChanged(selectedIndex);
            layoutManager.scrollToPosition(selectedIndex);
            return true;
        }

        @Override
        public int getItemCount()
        {
            // One extra item for the "all" entry at position 0
            return (cursor != null && cursor.getCount() > 0) ? cursor.getCount() + 1 : 0;
        }

        @Override
        public void onBindViewHolder(GroupHolder holder, int position)
        {
            // For position 0 this moves the cursor before the first row; that branch reads no
            // columns.
            cursor.moveToPosition(position - 1);

            if (position == 0)
            {
                ((CardView) holder.itemView).setCardBackgroundColor(selectedIndex == 0 ? 0xFF3AB5E7 : 0xFF9F9F9F);
                holder.countView.setText(String.valueOf(allCount));
                holder.nameView.setText(getActivity().getResources().getString(R.string.all));
                // The check mark shows which group the grid currently holds; an empty groupName
                // means the "all" view is loaded.
                holder.activeIcon.setVisibility(groupName.isEmpty() ? View.VISIBLE : View.GONE);
            }

            else
            {
                ((CardView) holder.itemView).setCardBackgroundColor(selectedIndex == position ? 0xFF3AB5E7 : AdController.colors[cursor.getInt(cursor.getColumnIndex("groupcolor"))]);
                holder.countView.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("count"))));
                holder.nameView.setText(cursor.getString(cursor.getColumnIndex("groupname")));
                // The name comparison ignores case, so a groupName differing only in case still
                // marks this card.
                holder.activeIcon.setVisibility(groupName.equalsIgnoreCase(holder.nameView.getText().toString()) ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public GroupHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
        {
            return new GroupHolder(inflater.inflate(layoutId, viewGroup, false));
        }

        /**
         * A new cursor clears both selection indexes. The focus chain is then rebuilt: with
         * groups, the search box and buttons lead down to the group row and then the grid; without
         * groups, the group row is skipped and points to itself.
         */
        public void updateCursor(Cursor cursor)
        {
            this.cursor = cursor;
            selectedIndex = -1;
            lastIndex = -1;

            if (getItemCount() > 0)
            {
                searchEdit.setNextFocusDownId(groupList.getId());
                favoriteButton.setNextFocusDownId(groupList.getId());
                playlistButton.setNextFocusDownId(groupList.getId());
                rateButton.setNextFocusDownId(groupList.getId());
                groupList.setNextFocusUpId(searchEdit.getId());
                groupList.setNextFocusDownId(channelList.getId());
                channelList.setNextFocusUpId(groupList.getId());
            }

            else
            {
                // Focus moves to the grid because the group row is now empty.
                channelList.requestFocus();
                searchEdit.setNextFocusDownId(channelList.getId());
                favoriteButton.setNextFocusDownId(channelList.getId());
                playlistButton.setNextFocusDownId(channelList.getId());
                rateButton.setNextFocusDownId(channelList.getId());
                groupList.setNextFocusUpId(groupList.getId());
                groupList.setNextFocusDownId(groupList.getId());
                channelList.setNextFocusUpId(searchEdit.getId());
            }

            notifyDataSetChanged();
        }

        /**
         * Click handler of one group card.
         */
        public class GroupHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            public ImageView activeIcon;
            public TextView countView;
            public TextView nameView;

            private GroupHolder(View view)
            {
                super(view);
                activeIcon = (ImageView)view.findViewById(R.id.active);
                countView = (TextView)view.findViewById(R.id.count);
                nameView = (TextView)view.findViewById(R.id.name);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View view)
            {
                // This value is replaced inside selectGroup, which ends with selectedIndex equal
                // to the clicked adapter position, or 0 for the "all" card.
                selectedIndex = getAdapterPosition() - 1;
                selectGroup(selectedIndex);
            }
        }
    }

    /**
     * Grid positions equal cursor rows. pressCount counts select-key down events before the
     * release, so a held key counts more than one. restoring tells the next updateCursor to keep
     * the selection after a reload started by selectItem.
     */
    private class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelHolder>
    {
        private Cursor cursor;
        private Context context;
        private int itemWidth;
        private int layoutId;
        private int selectedPosition = -1;
        private int lastPosition = -1;
        private int pressCount = 0;
        private boolean restoring = false;
        private LayoutInflater inflater;

        private ChannelAdapter(Context context)
        {
            this.context = context;
            itemWidth = (int) context.getResources().getDimension(R.dimen.width);
            layoutId = R.layout.channels_item;
            inflater = LayoutInflater.from(this.context);
            // Captured once, and the key handler casts it to GridLayoutManager, so channelList
            // must already have a grid layout manager when this constructor runs and must keep it
            // afterwards.
            final RecyclerView.LayoutManager layoutManager = channelList.getLayoutManager();

            channelList.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event)
                {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                    {
                        // Like the group row, the first release after focus arrives brings back
                        // the previous highlight, and pressCount is reset.
                        if (selectedPosition == -1)
                        {
                            selectedPosition = lastPosition;
                            pressCount = 0;
                            return moveSelection(layoutManager, 0);
                        }

                        else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                        {
                            if (selectedPosition >= 0 && selectedPosition < getItemCount())
                            {
                                // A held select key acts like a long click
                                if (pressCount > 1)
                                {
                                    if (selectedPosition < getItemCount())
                                        selectItem(selectedPosition, false);
                                }

                                else
                                    selectItem(selectedPosition, true);
                            }

                            pressCount = 0;
                            return true;
                        }
                    }

                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        // scrollAmount is always 0, so when restore is true, up and down only
                        // re-highlight lastPosition without moving. Otherwise they jump by one row
                        // of the grid: with span 4 and position 5, down goes to 9.
                        int scrollAmount = 0;
                        int span = ((GridLayoutManager) layoutManager).getSpanCount();
                        boolean restore = (selectedPosition == -1 && lastPosition != -1);

                        if (restore)
                            selectedPosition = lastPosition;

                        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
                            return moveSelection(layoutManager, restore ? scrollAmount : span);

                        else if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
                            return moveSelection(layoutManager, restore ? scrollAmount : -span);

                        else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                            return moveSelection(layoutManager, -1);

                        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                            return moveSelection(layoutManager, 1);

                        else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                            pressCount += 1;
                    }

                    // Returns false, so keys not handled above, including select-key down events,
                    // go on to the default handling.
                    return false;
                }
            });

            channelList.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {

                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    // On focus loss the highlight is saved in lastPosition and cleared, the same
                    // way as in the group row.
                    if (!hasFocus && selectedPosition != -1)
                    {
                        lastPosition = selectedPosition;
                        selectedPosition = -1;
                        notifyItemChanged(lastPosition);
                    }
                }
            });

            channelList.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent event)
                {
                    // Touching the grid while the search box is focused moves focus to the grid;
                    // returning false lets the grid still scroll.
                    if (searchEdit.isFocused())
                        channelList.requestFocus();

                    return false;
                }
            });

            channelList.setOnGenericMotionListener(new View.OnGenericMotionListener()
            {
                @Override
                public boolean onGenericMotion(View view, MotionEvent event)
                {
                    // Also returns false, so the grid still scrolls with the wheel.
                    if (searchEdit.isFocused() && event.getAction() == MotionEvent.ACTION_SCROLL)
                        channelList.requestFocus();

                    return false;
                }
            });
        }

        /**
         * With show true, the method copies the row into selectedChannel and calls startPlayer.
         * With show false, it runs database.execute(1, id) and forces the current channel loader
         * to reload. restoring is set first so that the next updateCursor keeps selectedPosition;
         * on the show path no reload happens here, so the flag stays set until the next cursor
         * arrives, for example after onActivityResult.
         */
        private void selectItem(int selectedPosition, boolean show)
        {
            restoring = true;
            channelList.requestFocus();
            cursor.moveToPosition(selectedPosition);

            if (show)
            {
                notifyDataSetChanged();
                selectedChannel[0] = "" + cursor.getInt(cursor.getColumnIndex("_id"));
                selectedChannel[1] = cursor.getString(cursor.getColumnIndex("name"));
                selectedChannel[2] = cursor.getString(cursor.getColumnIndex("logo"));
                selectedChannel[3] = cursor.getString(cursor.getColumnIndex("url"));
                selectedChannel[4] = cursor.getString(cursor.getColumnIndex("skipframe"));
                selectedChannel[5] = groupName;
                // "0" marks a channel picked from the all view and "1" a channel picked inside a
                // group; startPlayer parses it into the integer extra "type".
                selectedChannel[6] = groupName.isEmpty() ? "0" : "1";
                startPlayer();
            }

            else
            {
                // onCreate opened the database for reading, so it is reopened writable before this
                // update.
                database.openWritableDatabase();
                database.execute(1, cursor.getInt(cursor.getColumnIndex("_id")));
                getLoaderManager().getLoader(showAll ? 1 : 2).forceLoad();
            }
        }

        /**
         * Same clamping rule as GroupAdapter.moveSelection, using grid positions.
         */
        private boolean moveSelection(RecyclerView.LayoutManager layoutManager, int step)
        {
            int count = getItemCount();
            int nextPosition = selectedPosition + (selectedPosition == -1 ? 1 : step);

            if (nextPosition >= count)
                nextPosition = count - 1;

            if (nextPosition < 0 || nextPosition >= count)
                return false;

            notifyItemChanged(selectedPosition);
            selectedPosition = nextPosition;
            notifyItemChanged(selectedPosition);
            layoutManager.scrollToPosition(selectedPosition);
            return true;
        }

        @Override
        public int getItemCount()
        {
            return cursor != null ? cursor.getCount() : 0;
        }

        @Override
        public long getItemId(int position)
        {
            // Returns 0 when there is no cursor or the position cannot be reached.
            return cursor != null && cursor.moveToPosition(position) ? cursor.getInt(cursor.getColumnIndex("_id")) : 0;
        }

        @Override
        public void onBindViewHolder(ChannelHolder holder, int position)
        {
            cursor.moveToPosition(position);

            AdController.bindChannelLogo(context,
                    cursor.getString(cursor.getColumnIndex("logo")),
                    cursor.getString(cursor.getColumnIndex("name")), itemWidth,
                    holder.firstCharView,
                    holder.logoView);
            // A favorite column value of 1 shows the star; any other value hides it.
            holder.favoriteIcon.setVisibility(cursor.getInt(cursor.getColumnIndex("favorite")) == 1 ? View.VISIBLE : View.GONE);
            holder.nameView.setText(cursor.getString(cursor.getColumnIndex("name")));
            // The selected card is painted blue with white text and separator, and the others
            // white with black text.
            holder.cardView.setCardBackgroundColor(selectedPosition == position ? 0xFF3AB5E7 : Color.WHITE);
            holder.nameView.setTextColor(selectedPosition == position ? Color.WHITE : Color.BLACK);
            holder.separatorView.setBackgroundColor(selectedPosition == position ? Color.WHITE : 0xFFE6E6E6);
        }

        @Override
        public ChannelHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
        {
            return new ChannelHolder(inflater.inflate(layoutId, viewGroup, false));
        }

        /**
         * A reload that selectItem started keeps the highlight; any other reload clears it. The
         * flag is then cleared.
         */
        public void updateCursor(Cursor cursor)
        {
            this.cursor = cursor;

            if (!restoring)
            {
                selectedPosition = -1;
                lastPosition = -1;
            }

            restoring = false;

            if (getItemCount() > 0)
            {
                groupList.setNextFocusDownId(channelList.getId());

                // In the all view the title comes from the playlistname column of the first row.
                // The count for the "all" card is taken only with an empty search.
                if (showAll)
                {
                    if (searchText.isEmpty())
                        allCount = getItemCount();

                    cursor.moveToFirst();
                    titleView.setText(cursor.getString(cursor.getColumnIndex("playlistname")));
                }

                errorView.setText("");
            }

            else
            {
                // With no channels, the group row points down to itself, the title goes back to
                // the default string, and the error text tells an empty list from an empty search
                // result.
                groupList.setNextFocusDownId(groupList.getId());
                titleView.setText(getActivity().getResources().getString(R.string.channel));
                errorView.setText(searchText.isEmpty() ? R.string.error_all : R.string.error_search);
            }

            notifyDataSetChanged();
        }

        /**
         * Click opens the channel. Long click runs the non-show path of selectItem and returns
         * true so that no click follows.
         */
        public class ChannelHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
        {
            public CardView cardView;
            public ImageView logoView;
            public ImageView favoriteIcon;
            public TextView firstCharView;
            public TextView nameView;
            public View separatorView;

            private ChannelHolder(View view)
            {
                super(view);
                cardView = (CardView)view.findViewById(R.id.root);
                logoView = (ImageView)view.findViewById(R.id.logo);
                favoriteIcon = (ImageView)view.findViewById(R.id.favorite);
                firstCharView = (TextView)view.findViewById(R.id.firstChar);
                nameView = (TextView)view.findViewById(R.id.name);
                separatorView = view.findViewById(R.id.separator);
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
            }

            @Override
            public void onClick(View view)
            {
                // Stored in the field first so that the highlight follows the tapped card once
                // selectItem refreshes the list.
                selectedPosition = getAdapterPosition();
                selectItem(selectedPosition, true);
            }

            @Override
            public boolean onLongClick(View view)
            {
                selectItem(getAdapterPosition(), false);
                return true;
            }
        }
    }

    /**
     * Converts the theme's listPreferredItemHeight to pixels; if the theme lacks it, the result is
     * 0 and the mouse wheel has no effect on the group row.
     */
    private float getListItemHeight()
    {
        float returnValue;
        TypedValue typedValue = new TypedValue();

        if (getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true))
            returnValue = typedValue.getDimension(getResources().getDisplayMetrics());

        else
            returnValue = 0;

        return returnValue;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
    {
        // The loader id becomes the query type, as ChannelLoader.loadInBackground expects.
        return new ChannelLoader(getActivity(), id);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        int id = loader.getId();

        // Adapters are created in onCreateView, so results must arrive only after the view exists.
        if (id == 0)
            groupAdapter.updateCursor(cursor);

        else if (id == 1 || id == 2)
        {
            channelAdapter.updateCursor(cursor);
            AdController.crossfadeViews(getActivity(), channelList, errorView, progressBar, false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        int id = loader.getId();

        // A reset passes null, so both adapters report zero items and rewire focus as for an empty
        // list.
        if (id == 0)
            groupAdapter.updateCursor(null);

        else if (id == 1 || id == 2)
        {
            channelAdapter.updateCursor(null);
            AdController.crossfadeViews(getActivity(), channelList, errorView, progressBar, false);
        }
    }

    /**
     * If an interstitial is ready, it is shown and the method returns without starting Player, so
     * that selection opens no player.
     */
    public void startPlayer()
    {
        AdController adController = ((Channels) getActivity()).adController;

        // When the interstitial is ready, it is shown instead of the player, and this call
        // starts nothing. selectedChannel keeps its values.
        if (adController.adReady && adController.interstitialAds.isReady())
        {
            adController.interstitialAds.show(getActivity());
            return;
        }

        Intent intent = new Intent(getActivity(), Player.class);
        intent.putExtra("id", selectedChannel[0]);
        intent.putExtra("name", selectedChannel[1]);
        intent.putExtra("logo", selectedChannel[2]);
        intent.putExtra("url", selectedChannel[3]);
        intent.putExtra("skipframe", selectedChannel[4]);
        intent.putExtra("groupName", selectedChannel[5]);
        // selectedChannel[6] always holds "0" or "1", so this parse does not fail for values set
        // by selectItem.
        intent.putExtra("type", Integer.valueOf(selectedChannel[6]));
        intent.putExtra("setting", ((Channels) getActivity()).setting);
        // Request code 0 is the one onActivityResult checks.
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 0 && resultCode == Activity.RESULT_OK)
        {
            channelList.requestFocus();
            // An OK result from Player restarts the current channel loader, so the grid is queried
            // again; the restoring flag set in selectItem keeps the highlight across this reload.
            getLoaderManager().restartLoader(showAll ? 1 : 2, null, this);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Every change, including setText("") in selectGroup, restarts the current channel loader
        // with the new text and scrolls the grid back to the top.
        searchText = s.toString();
        getLoaderManager().restartLoader(showAll ? 1 : 2, null, this);
        channelList.scrollToPosition(0);
    }

    @Override
    public void afterTextChanged(Editable editable)
    {

    }

    @Override
    public void onClick(View view)
    {
        // Clearing focus first lets the search box's focus listener move focus into the lists.
        if (searchEdit.isFocused())
            searchEdit.clearFocus();

        if (view.getId() == R.id.favorite)
        {
            // An existing fragment with the same tag is reused; otherwise a new one is created,
            // and it then replaces this fragment in the container.
            favoriteFragment = (FavoriteChannelsFragment) getFragmentManager().findFragmentByTag("favoriteChannels");

            if (favoriteFragment == null)
                favoriteFragment = new FavoriteChannelsFragment();

            getFragmentManager().beginTransaction().replace(R.id.cont, favoriteFragment, "favoriteChannels").commit();
        }

        else if (view.getId() == R.id.playlist)
        {
            playlistFragment = (PlaylistFragment) getFragmentManager().findFragmentByTag("playlistChannels");

            if (playlistFragment == null)
                playlistFragment = new PlaylistFragment();

            getFragmentManager().beginTransaction().replace(R.id.cont, playlistFragment, "playlistChannels").commit();
        }

        else if (view.getId() == R.id.rate)
            AdController.openPlayStore(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Writes "all" as true in the shared settings each time this fragment is created.
        SharedPreferences preferences = getActivity().getSharedPreferences(AdController.settingKey, Context.MODE_PRIVATE);
        preferences.edit().putBoolean("all", true).commit();
        database = new ChannelDatabase(getActivity());
        database.openReadDatabase();
        // Only loaders 0 and 1 start here; loader 2 is first created by restartLoader when a group
        // is picked, so showAll is true until then.
        getLoaderManager().initLoader(0, null, this);
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
    {
        View rootView = layoutInflater.inflate(R.layout.channels_view, viewGroup, false);
        searchEdit = (Edit)rootView.findViewById(R.id.edit);
        favoriteButton = (Image)rootView.findViewById(R.id.favorite);
        playlistButton = (Image)rootView.findViewById(R.id.playlist);
        rateButton = (Image)rootView.findViewById(R.id.rate);
        titleView = (TextView)rootView.findViewById(R.id.title);
        errorView = (TextView)rootView.findViewById(R.id.errorMessage);
        groupList = (RecyclerView)rootView.findViewById(R.id.groupView);
        channelList = (AutofitRecyclerView)rootView.findViewById(R.id.playlistView);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
        // onCreateView calls crossfadeViews with true, and every load result calls it with false.
        AdController.crossfadeViews(getActivity(), channelList, errorView, progressBar, true);
        searchEdit.addTextChangedListener(this);
        favoriteButton.setOnClickListener(this);
        playlistButton.setOnClickListener(this);
        rateButton.setOnClickListener(this);
        favoriteButton.setColors(0xFF3AB5E7, 0xFF339EC9);
        playlistButton.setColors(0xFF3AB5E7, 0xFF339EC9);
        rateButton.setColors(0xFF3AB5E7, 0xFF339EC9);

        // GroupAdapter installs its listeners on groupList in its constructor; its key handler
        // reads the layout manager on each key, so setting it afterwards is enough.
        groupAdapter = new GroupAdapter(getActivity());
        groupList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        groupList.setHasFixedSize(true);
        groupList.setAdapter(groupAdapter);

        // ChannelAdapter reads channelList's layout manager in its constructor, and no layout
        // manager is set on channelList in this method.
        channelAdapter = new ChannelAdapter(getActivity());
        channelList.setAdapter(channelAdapter);

        searchEdit.setOnFocusChangeListener(new Edit.OnFocusChangedListener()
        {
            @Override
            public void onFocusChanged(boolean focused, boolean byAction)
            {
                // When the search box loses focus, focus goes to the group row if it has items and
                // the grid is not already focused; otherwise it goes to the grid.
                if (!focused)
                {
                    View v;

                    if (groupAdapter.getItemCount() > 0 && !channelList.isFocused())
                        v = groupList;

                    else
                        v = channelList;

                    v.requestFocus();
                }
            }
        });

        channelList.requestFocus();
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        // The static search and group strings are reset so that the next instance starts with the
        // unfiltered all view; then the three loaders are destroyed and the database is closed.
        searchText = "";
        groupName = "";
        getLoaderManager().destroyLoader(0);
        getLoaderManager().destroyLoader(1);
        getLoaderManager().destroyLoader(2);

        if (database != null)
            database.close();

        super.onDestroy();
    }
}
