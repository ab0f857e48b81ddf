package com.brivetor.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Test helpers: the app started as a person starts it, a local HTTP server, and the screens' taps. */
final class Screens {
    /** Requests the local server answered. */
    static final AtomicInteger hits = new AtomicInteger();
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static HttpServer server;

    private Screens() {
    }

    static Channels start() {
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Channels.class.getName(), next.getComponent().getClassName());
        Channels channels = Robolectric.buildActivity(Channels.class, next).setup().get();
        idle();
        return channels;
    }

    /** What a person sees: texts, and the names of the word buttons. */
    static String screen(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof ViewGroup) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(screen(((ViewGroup) view).getChildAt(i)));
            }
            return text.toString();
        }
        if (view instanceof TextView && !(view instanceof Edit)) {
            String text = ((TextView) view).getText().toString();
            return text.isEmpty() ? "" : text + "\n";
        }
        if (view instanceof Image) {
            return "[" + view.getResources().getResourceEntryName(view.getId()) + "]\n";
        }
        return "";
    }

    /** Serves body at path on 127.0.0.1 (404 for anything else) and gives its URL. */
    static String serve(String path, byte[] body) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                hits.incrementAndGet();
                byte[] file = files.get(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (file != null) {
                        out.write(file);
                    }
                }
            });
            server.start();
        }
        files.put(path, body);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs what the main looper has due, and lays the screen out. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (up to 10 s) for background work, such as loaders and the playlist load, to satisfy done. */
    static void until(BooleanSupplier done) {
        long end = System.nanoTime() + 10_000_000_000L;
        idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    static View item(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1280, 720);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A key pressed on a list: downs down events (more than one: held), then one up; whether the last down was used. */
    static boolean key(View list, int code, int downs) {
        boolean used = false;
        for (int i = 0; i < downs; i++) {
            used = list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        return used;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The playlists screen, as its header button opens it. */
    static PlaylistFragment playlists(Channels channels) {
        channels.findViewById(R.id.playlist).performClick();
        idle();
        PlaylistFragment fragment = (PlaylistFragment) channels.getFragmentManager().findFragmentByTag("playlistChannels");
        until(() -> ((RecyclerView) channels.findViewById(R.id.playlistView)).getAdapter().getItemCount() > 0);
        return fragment;
    }

    /** The add dialog, opened from the add tile with the storage permission granted. */
    static AddPlaylistFragment openDialog(Channels channels) {
        shadowOf(channels).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        item(channels, R.id.playlistView, 0).performClick();
        idle();
        return (AddPlaylistFragment) channels.getFragmentManager().findFragmentByTag("dialog");
    }

    /** Types the name and path into the open dialog and presses Add; waits for the load to end. */
    static void submit(Channels channels, String name, String path) {
        AddPlaylistFragment dialog = (AddPlaylistFragment) channels.getFragmentManager().findFragmentByTag("dialog");
        View view = dialog.getView();
        ((TextView) view.findViewById(R.id.nameEdit)).setText(name);
        ((TextView) view.findViewById(R.id.pathEdit)).setText(path);
        view.findViewById(R.id.select).performClick();
        until(() -> !dialog.isAdded() || view.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
    }

    /** Adds a playlist through the playlists screen and makes it the active one: all channels show. */
    static void addPlaylist(Channels channels, String name, String path) {
        playlists(channels);
        openDialog(channels);
        submit(channels, name, path);
        RecyclerView grid = channels.findViewById(R.id.playlistView);
        until(() -> grid.getAdapter().getItemCount() > 1);
        item(channels, R.id.playlistView, grid.getAdapter().getItemCount() - 1).performClick();
        idle();
        until(() -> ((RecyclerView) channels.findViewById(R.id.playlistView)).getAdapter().getItemCount() > 0);
    }
}
