/*
 * Lets the user name a playlist and give its path, either typed or picked through OpenFile, then
 * loads and stores it off the UI thread. Select starts a PlaylistLoadTask, which downloads the
 * source or opens it as a file, reads it line by line with M3uParser into Channel objects, and
 * writes a playlist row plus one bound record per channel through the shared ChannelDatabase. The
 * task's result goes back on the UI thread, either as a timed error message or as a notice to the
 * target fragment. If the fragment is stopped when the task ends, visible and pendingResult hold
 * that notice back until onStart.
 */
package com.brivetor.smart;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import channel.ChannelDatabase;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

/**
 * Dialog fragment for adding a playlist from a URL or a local file. It loads the playlist in a
 * PlaylistLoadTask, stores it through ChannelDatabase and reports to the target fragment through
 * AdController.
 */
public class AddPlaylistFragment extends Fragment implements View.OnClickListener {
  private ProgressBar progressBar;
  private Edit nameField;
  private Edit pathField;
  private Image browseButton;
  private TextView closeView;
  private TextView selectView;
  private TextView errorView;
  /**
   * Static, so every instance shares it; onCreate replaces it, onDestroy closes it, and the
   * background task writes through it.
   */
  private static ChannelDatabase database;

  /**
   * Kept by onStart and onStop, and read when the task finishes to decide whether the target can
   * be told now or must wait.
   */
  private boolean visible = true;
  private boolean pendingResult = false;
  private PlaylistLoadTask loadTask;

  /**
   * Kept so a newer error can cancel the countdown of an older one.
   */
  private CountDownTimer errorTimer = null;

  /**
   * Shows the message for 3 seconds. Errors at t=0 s and t=2 s: without the cancel, the first
   * timer would hide the second message at t=3 s; with it, the second stays until t=5 s.
   */
  private void showError(int errorMsg) {
    if (errorTimer != null) {
      errorTimer.cancel();
      errorView.setVisibility(View.GONE);
      errorView.setText("");
    }
    errorView.setText(errorMsg);
    errorView.setVisibility(View.VISIBLE);

    // Ticks each second, but only onFinish, after 3000 ms, does anything.
    errorTimer = new CountDownTimer(3000, 1000) {
      @Override
      public void onTick(long millisUntilFinished) {}

      @Override
      public void onFinish() {
        errorView.setVisibility(View.GONE);
        errorView.setText("");
      }
    };
    errorTimer.start();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (data == null) {
      return;
    }
    // Request code 1 is the one the browse button uses to start OpenFile; the chosen file's path
    // comes back in the "path" extra.
    if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
      pathField.setText(data.getStringExtra("path"));
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      // R.id.dialog is the browse button, found under that id in onCreateView; it starts OpenFile
      // with the "playlist" flag and waits under request code 1.
      case R.id.dialog:
        if (nameField.isFocused()) {
          nameField.clearFocus();
        }
        if (pathField.isFocused()) {
          pathField.clearFocus();
        }
        Intent intent = new Intent(getActivity(), OpenFile.class);
        intent.putExtra("playlist", true);
        startActivityForResult(intent, 1);
        break;
      case R.id.close:
        // cancel(true) may interrupt the background thread. The target is told only when no task
        // exists or the task reports itself cancelled.
        if (loadTask != null) {
          loadTask.cancel(true);
        }
        if (loadTask == null || loadTask.isCancelled()) {
          AdController.notifyTargetFragment(this);
        }
        break;
      case R.id.select:
        if (nameField.isFocused()) {
          nameField.clearFocus();
        }
        if (pathField.isFocused()) {
          pathField.clearFocus();
        }
        if (browseButton.isFocused()) {
          browseButton.clearFocus();
        }

        String path = pathField.getText().toString().trim();
        // An empty path only shows an error; otherwise any error still shown is cleared before the
        // load.
        if (path.isEmpty()) {
          showError(R.string.error_not_path_playlist);
        } else {
          errorView.setText("");
          errorView.setVisibility(View.GONE);
          String name = nameField.getText().toString().trim();
          // With no name, the last "/" segment of the path is used: "host/lists/tv.m3u" gives
          // "tv.m3u". Because split drops trailing empty strings, "host/dir/" gives "dir".
          if (name.isEmpty()) {
            String[] split = path.split("\\/");
            name = split[split.length - 1];
          }
          // isValidUrl picks between downloading the path and opening it as a local file.
          loadTask = new PlaylistLoadTask(name, path, AdController.isValidUrl(path));
          loadTask.execute();
        }
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A new ChannelDatabase for each creation, stored in the static field the task uses.
    database = new ChannelDatabase(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.dialog, container, false);

    nameField = (Edit) v.findViewById(R.id.nameEdit);
    pathField = (Edit) v.findViewById(R.id.pathEdit);
    browseButton = (Image) v.findViewById(R.id.dialog);
    closeView = (TextView) v.findViewById(R.id.close);
    selectView = (TextView) v.findViewById(R.id.select);
    errorView = (TextView) v.findViewById(R.id.error);
    progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

    nameField.setOnFocusChangeListener(new Edit.OnFocusChangedListener() {
      @Override
      public void onFocusChanged(boolean focused, boolean byAction) {
        // Leaving a field by the keyboard's action moves focus along name, path and then close.
        if (focused == false && byAction == true) {
          pathField.requestFocus();
        }
      }
    });
    pathField.setOnFocusChangeListener(new Edit.OnFocusChangedListener() {
      @Override
      public void onFocusChanged(boolean focused, boolean byAction) {
        if (focused == false && byAction == true) {
          closeView.requestFocus();
        }
      }
    });
    // Close and Select mark focus by swapping their text and background colors, which matters when
    // focus is moved by keys.
    closeView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean focused) {
        if (focused) {
          closeView.setTextColor(0xffffffff);
          closeView.setBackgroundColor(0xff3ab5e7);
        } else {
          closeView.setTextColor(0xff6c6c6c);
          closeView.setBackgroundColor(0xffffffff);
        }
      }
    });
    selectView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean focused) {
        if (focused) {
          selectView.setTextColor(0xffffffff);
          selectView.setBackgroundColor(0xff3ab5e7);
        } else {
          selectView.setTextColor(0xff6c6c6c);
          selectView.setBackgroundColor(0xffffffff);
        }
      }
    });
    // All three clickable views share onClick, which branches on the view id.
    browseButton.setOnClickListener(this);
    closeView.setOnClickListener(this);
    selectView.setOnClickListener(this);
    browseButton.setColors(0xffffa200, 0xffda8b01);

    return v;
  }

  @Override
  public void onDestroy() {
    if (database != null) {
      database.close();
    }
    super.onDestroy();
  }

  @Override
  public void onStart() {
    visible = true;
    // A task that ended while the fragment was stopped set pendingResult, so the target is
    // notified on return.
    if (pendingResult == true) {
      AdController.notifyTargetFragment(this);
    }
    super.onStart();
  }

  @Override
  public void onStop() {
    visible = false;
    super.onStop();
  }

  /**
   * errorResId stays -1 while there is no error; any other value is the string resource shown by
   * onPostExecute.
   */
  private class PlaylistLoadTask extends AsyncTask<Void, Void, Void> {
    private String playlistName = null;
    private String source = null;
    private boolean fromUrl = false;
    private int errorResId = -1;

    private PlaylistLoadTask(String name, String src, boolean isUrl) {
      super();
      playlistName = name;
      source = src;
      fromUrl = isUrl;
    }

    /**
     * One playlist entry. Every setter except setQuality turns null into "", so getChannelId() is
     * null only before setChannelId is first called.
     */
    private class Channel {
      private String channelId;
      private String channelName;
      private String url;
      private String group;
      private int groupColor;
      private int shift;
      private String quality;

      public String getChannelId() {
        return channelId;
      }

      public String getChannelName() {
        return channelName;
      }

      public int getGroupColor() {
        return groupColor;
      }

      public String getGroup() {
        return group;
      }

      public String getQuality() {
        return quality;
      }

      public String getUrl() {
        return url;
      }

      public int getShift() {
        return shift;
      }

      public void setChannelId(String value) {
        channelId = (value == null) ? "" : value;
      }

      public void setChannelName(String value) {
        channelName = (value == null) ? "" : value;
      }

      public void setGroupColor(int value) {
        groupColor = value;
      }

      public void setGroup(String value) {
        group = (value == null) ? "" : value;
      }

      public void setQuality(String value) {
        quality = value;
      }

      public void setUrl(String value) {
        url = (value == null) ? "" : value;
      }

      public void setShift(String value) {
        // An empty tvg-shift counts as 0. A non-integer one throws NumberFormatException. That
        // ends parse(), and the channels read before it are kept.
        shift = (value == null || value.isEmpty()) ? 0 : Integer.valueOf(value);
      }
    }

    /**
     * #EXTINF starts a new channel, #EXTGRP sets the current channel's group, and the next
     * non-comment line sets its URL. channelIds maps lowercased name parts to ids.
     */
    private class M3uParser {
      private Channel currentChannel = null;
      private List<Channel> channels = new LinkedList<Channel>();
      private Map<String, Integer> groupColors = new HashMap<String, Integer>();
      private Map<String, String> channelIds = AdController.loadChannelIds(getActivity());

      /**
       * A channel is kept only if a URL line followed its #EXTINF; two #EXTINF lines in a row drop
       * the first one.
       */
      private void addCurrentChannel() {
        if (currentChannel != null) {
          if (currentChannel.getUrl() != null) {
            channels.add(currentChannel);
          }
          currentChannel = null;
        }
      }

      /**
       * Each distinct group gets one random index the first time it is seen, so every channel in
       * "News" shares a color; a null group gives 0.
       */
      private int groupColor(String group) {
        if (group == null) {
          return 0;
        }
        if (!groupColors.containsKey(group)) {
          groupColors.put(group, AdController.randomColorIndex());
        }
        return groupColors.get(group);
      }

      /**
       * Takes the text after "#EXTINF:". Example: -1 tvg-name="Abc" group-title="News",Abc TV
       * loses the leading -1, then yields tvg-name=Abc, group-title=News and channel_name="Abc
       * TV".
       */
      private Map<String, String> parseAttributes(String extInf) {
        Map<String, String> attrs = new HashMap<String, String>();
        if (extInf != null && !extInf.equals("")) {

          StringBuffer buffer = new StringBuffer();

          char firstChar = extInf.charAt(0);

          // The duration runs up to the first comma or whitespace; its digits, dots and leading
          // '-' are collected and the first match is removed from the text.
          if (firstChar == '-' || Character.isDigit(firstChar)) {
            // leading duration of the entry
            buffer.append(firstChar);
            for (int i = 1, length = extInf.length(); i < length; i++) {
              char c = extInf.charAt(i);
              if (c == ',' || Character.isWhitespace(c)) {
                break;
              } else if (Character.isDigit(c) || c == '.') {
                buffer.append(c);
              }
            }
            extInf = extInf.replaceFirst(buffer.toString(), "");
            extInf = trimValue(extInf);
            clearBuffer(buffer);
          }

          // isName means an attribute name is being read, isValueStart that '=' has just been
          // seen, and isValue that a value is being read; with none set the parser is between
          // attributes.
          String attrName = "";
          boolean isName = false;
          boolean isValueStart = false;
          boolean isValue = false;
          boolean isQuoted = false;

          // i is advanced right after each read, so i - 1 is the index of c.
          for (int i = 0, length = extInf.length(); i < length; ) {

            char c = extInf.charAt(i);
            i++;

            if (isName) {
              if (c == '=') {
                isName = false;
                isValueStart = true;
                // push attribute name
                attrName = trimValue(attrName + buffer.toString());
                clearBuffer(buffer);
                continue;
              }
              buffer.append(c);
            } else if (isValueStart) {
              // skip whitespace before the value
              if (!Character.isWhitespace(c)) {
                if (c == '"') {
                  isQuoted = true;
                } else {
                  buffer.append(c);
                }
                isValueStart = false;
                isValue = true;
              }
            } else if (isValue) {
              if (isQuoted) {
                // a quoted value runs up to the closing quote
                // Example: for tvg-name="Abc", the opening quote sets isQuoted and 'A' is the first
                // char here. The substring from it takes "Abc", and i jumps past the closing quote;
                // for tvg-name="" the closing quote is this char and the value is empty. Commas and
                // spaces inside quotes stay in the value. With no closing quote, the value runs to
                // the end of the line.
                int end = extInf.indexOf("\"", i - 1);
                if (end == -1) {
                  end = length;
                }
                buffer.append(extInf.substring(i - 1, end));
                // push attribute value
                attrs.put(attrName, trimValue(buffer.toString()));
                i = end + 1;
                clearBuffer(buffer);
                attrName = "";
                isQuoted = false;
                isValue = false;
                continue;
              }
              // An unquoted value ends at whitespace: a=b c=d gives a=b and c=d.
              if (Character.isWhitespace(c)) {
                isValue = false;
                // push attribute value
                if (buffer.length() > 0) {
                  attrs.put(attrName, trimValue(buffer.toString()));
                  clearBuffer(buffer);
                }
                attrName = "";
                continue;
              }
              buffer.append(c);
            } else {
              // Between attributes, a comma starts the channel name, which is the rest of the
              // line, and ends the loop; any other non-space char starts a new name.
              if (!Character.isWhitespace(c)) {
                // parse channel name
                if (c == ',') {
                  attrs.put("channel_name", trimValue(extInf.substring(i)));
                  i = extInf.length();
                  continue;
                }
                buffer.append(c);
                isName = true;
              }
            }
          }

          // Stores an unquoted value that runs to the end of the text: tvg-id=abc with no comma
          // still gives tvg-id=abc.
          if (!attrName.equals("")) {
            // push attribute value
            if (buffer.length() > 0) {
              attrs.put(attrName, trimValue(buffer.toString()));
              clearBuffer(buffer);
            }
          }
        }

        return attrs;
      }

      private Channel parseExtInf(String extInf) {
        Map<String, String> attrs = parseAttributes(extInf);

        Channel channel = new Channel();

        if (attrs.get("channel_name") != null) {
          // Strips " +N"/" -N" offsets and text in parentheses before matching: "Abc (City) +2"
          // becomes "Abc ".
          String channelName = attrs.get("channel_name").replaceAll("\\s+(\\+|\\-){1}\\d+|\\([^)]*\\)", "");

          // Quality is "2" when the stripped name ends in "hd" in any case ("Abc HD"), else "0".
          channel.setQuality(channelName.toLowerCase().endsWith("hd") ? "2" : "0");

          // Each "|"-separated part is tried, lowercased and trimmed, first as it is and then with
          // its leading and trailing non-letter, non-digit chars and any "hd" or "канал" pieces
          // removed: "Abc HD" tries "abc hd", then "abc". The first hit wins.
          String[] channelNameParts = channelName.split("\\|");
          for (int i = 0; i <= channelNameParts.length - 1; i++) {
            channelNameParts[i] = trimValue(channelNameParts[i]).toLowerCase();
            if (channelIds.containsKey(channelNameParts[i])) {
              channel.setChannelId(channelIds.get(channelNameParts[i]));
              break;
            } else {
              channelNameParts[i] = channelNameParts[i].replaceAll("^[^A-Za-zА-Яа-яЁё\\d]*|[^A-Za-zА-Яа-яЁё\\d]*$|([^A-Za-zА-Яа-яЁё\\d]*(hd|канал))", "");
              if (channelIds.containsKey(channelNameParts[i])) {
                channel.setChannelId(channelIds.get(channelNameParts[i]));
                break;
              }
            }
          }
        }

        if (channel.getChannelId() == null) {
          // An unmatched channel gets an id of "#" followed by a random index.
          channel.setChannelId("#" + AdController.randomColorIndex());
        }

        if (channel.getQuality() == null) {
          channel.setQuality("0");
        }

        // The stored name is the raw channel_name, not the stripped text used for matching.
        channel.setChannelName(attrs.get("channel_name"));
        channel.setGroup(attrs.get("group-title"));
        channel.setGroupColor(groupColor(attrs.get("group-title")));
        channel.setShift(attrs.get("tvg-shift"));

        return channel;
      }

      private void clearBuffer(StringBuffer buffer) {
        buffer.delete(0, buffer.length());
      }

      private String trimValue(String value) {
        return (value == null) ? null : value.trim();
      }

      /**
       * Decodes UTF-8; mark(4), read and reset skip a leading U+FEFF and otherwise rewind so the
       * first char is kept. Lines before the first #EXTINF are ignored, and cancellation is
       * checked on each line.
       */
      public List<Channel> parse(InputStream is) {
        BufferedReader bufferedReader = null;
        try {
          String line;
          bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
          bufferedReader.mark(4);
          if (bufferedReader.read() != '\ufeff') {
            bufferedReader.reset();
          }
          while ((line = bufferedReader.readLine()) != null) {
            line = trimValue(line);
            if (isCancelled()) {
              break;
            }
            // #EXTINF
            if (line.startsWith("#EXTINF:")) {
              addCurrentChannel();
              String extInf = trimValue(line.replaceFirst("#EXTINF:", ""));
              currentChannel = parseExtInf(extInf);
              // #EXTGRP
            } else if (line.startsWith("#EXTGRP:")) {
              // #EXTGRP overrides group-title, and the color is recomputed for the new group.
              String group = trimValue(line.replaceFirst("#EXTGRP:", ""));
              if (currentChannel != null && group != null) {
                currentChannel.setGroup(group);
              }
              if (currentChannel != null) {
                currentChannel.setGroupColor(groupColor(group));
              }
              // skip comments and metadata
            } else if (!line.startsWith("#EXTM3U") && !line.startsWith("#") && !line.equals("")) {
              // url
              if (currentChannel != null) {
                currentChannel.setUrl(trimValue(line));
                continue;
              }
            }
          }
        } catch (Exception exception) {
          // keep the channels read so far
        } finally {
          // addCurrentChannel runs here so the last entry, which no later #EXTINF closes, is kept
          // even after an exception or cancellation.
          try {
            if (is != null) {
              is.close();
            }
            addCurrentChannel();
            if (bufferedReader != null) {
              bufferedReader.close();
            }
          } catch (Exception ex) {
            // ignore close errors
          }
        }
        return channels;
      }
    }

    @Override
    protected Void doInBackground(Void... params) {
      InputStream channelsStream = null;
      List<Channel> channels = null;
      long playlistId = -1;
      try {
        if (fromUrl) {
          if (!source.startsWith("http://") && !source.startsWith("https://")) {
            source = "http://" + source;
          }
          OkHttpClient client = new OkHttpClient();

          client.setFollowRedirects(true);
          client.setFollowSslRedirects(true);

          client.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
          Response response = client.newCall(new Request.Builder().url(source).build()).execute();
          // Only status 200 is read; any other code closes the body and sets the receipt error,
          // leaving channelsStream null so nothing is parsed.
          if (response.code() == 200) {
            channelsStream = response.body().byteStream();
          } else {
            response.body().close();
            errorResId = R.string.error_m3u_receipt;
          }
        } else {
          channelsStream = new FileInputStream(source);
        }

        if (channelsStream != null) {
          M3uParser parser = new M3uParser();
          channels = parser.parse(channelsStream);

          // A source with no kept entries, such as a lone #EXTM3U line, is an empty-playlist
          // error.
          if (channels.size() == 0) {
            errorResId = R.string.error_m3u_empty;
          }

          if (errorResId == -1) {
            database.openWritableDatabase();
            // The first argument is 0 for a URL source and 1 for a file; -1 as the returned id
            // marks a failed insert.
            playlistId = database.insert((fromUrl ? 0 : 1), playlistName, source);
            if (playlistId != -1) {
              SQLiteStatement statement = AdController.prepareInsertStatement(getActivity(), database.database, 0);

              // All channels are bound through one prepared statement inside one transaction, with
              // a cancellation check before each.
              database.database.beginTransactionNonExclusive();
              for (Channel channel : channels) {
                if (isCancelled()) {
                  break;
                }
                database.bindRecord(channel.getChannelId(), channel.getChannelName(), channel.getUrl(), channel.getShift(),
                                    channel.getGroup(), channel.getGroupColor(), channel.getQuality(), playlistId, 0, statement);
              }
              statement.close();
            } else {
              errorResId = R.string.error_db;
            }
          }
        }
      } catch (Exception exception) {
        errorResId = R.string.error_m3u_receipt;
      } finally {
        try {
          if (channelsStream != null) {
            channelsStream.close();
          }
          if (channels != null) {
            channels.clear();
          }
          // Any open transaction is marked successful and ended here, whether the loop finished,
          // was cancelled or threw.
          if (database.database != null && database.database.inTransaction()) {
            database.database.setTransactionSuccessful();
            database.database.endTransaction();
          }
        } catch (Exception ex) {
          errorResId = R.string.error_m3u_receipt;
        }
      }
      // An error, a missing playlist row or a cancellation runs these two database.execute calls;
      // playlistId is still -1 when no row was inserted.
      if (errorResId != -1 || playlistId == -1 || isCancelled()) {
        database.openWritableDatabase();
        database.execute(2, playlistId);
        database.execute(5, -1);
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void params) {
      super.onPostExecute(params);
      AdController.setEnabledRecursive(getView(), true);
      progressBar.setVisibility(View.GONE);
      if (errorResId != -1) {
        showError(errorResId);
      } else if (visible) {
        AdController.notifyTargetFragment(AddPlaylistFragment.this);
      } else {
        pendingResult = true;
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      AdController.setEnabledRecursive(getView(), false);
      progressBar.setVisibility(View.VISIBLE);
      // The whole view is disabled during the load, but Close stays enabled so the load can be
      // cancelled.
      closeView.setEnabled(true);
    }
  }
}
