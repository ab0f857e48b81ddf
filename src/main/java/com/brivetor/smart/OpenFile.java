/*
 * Lets the user walk the storage tree and pick one file. onCreate wires a RecyclerView to
 * FileAdapter and opens external storage. open fills the adapter and records the folder shown,
 * which onBindViewHolder reads to label the parent row. A row tap goes through FileHolder to
 * select, which either opens the folder, repeating that cycle, or returns the file and finishes.
 */
package com.brivetor.smart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import channel.ItemListAdapter;

/**
 * File picker starting at external storage. A tap on a folder opens it, ".." goes up, and a tap
 * on a file returns RESULT_OK with its absolute path in the "path" extra. With the "playlist"
 * extra only .m3u and .m3u8 files are listed besides folders.
 */
public class OpenFile extends Activity {
    /**
     * Folder currently listed; open sets it before setItems, since binding compares each row with
     * this folder's parent.
     */
    private File folder;
    private boolean playlistOnly;
    private FileAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.open_file);
        playlistOnly = getIntent().getBooleanExtra("playlist", false);
        RecyclerView list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FileAdapter();
        list.setAdapter(adapter);
        open(Environment.getExternalStorageDirectory());
    }

    private void open(File dir) {
        folder = dir;
        List<File> files = new ArrayList<>();
        // listFiles gives null when the folder cannot be listed, which leaves a list holding only
        // the parent row, if there is one.
        File[] children = dir.listFiles();
        if (children != null) {
            // Folders first, then files, each by name
            Arrays.sort(children, (a, b) -> a.isDirectory() != b.isDirectory()
                    ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
            for (File file : children) {
                String name = file.getName().toLowerCase();
                // Both suffix checks are needed, as "a.m3u8" does not end with ".m3u"; the name
                // was lowered, so "A.M3U" passes too.
                if (file.isDirectory() || !playlistOnly || name.endsWith(".m3u") || name.endsWith(".m3u8")) {
                    files.add(file);
                }
            }
        }
        if (dir.getParentFile() != null) {
            // Added after sorting so the parent row stays first; only a folder with a null parent
            // gets no such row.
            files.add(0, dir.getParentFile());
        }
        adapter.setItems(files);
    }

    private void select(File file) {
        if (file.isDirectory()) {
            open(file);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("path", file.getAbsolutePath()));
            finish();
        }
    }

    private class FileAdapter extends ItemListAdapter<File, FileAdapter.FileHolder> {

        @Override
        public FileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FileHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.open_file_item, parent, false));
        }

        @Override
        public void onBindViewHolder(FileHolder holder, int position) {
            File file = getItem(position);
            // The parent row shows as ".."; folders get a trailing slash, e.g. "Music/", while
            // files keep their bare name.
            if (file.equals(folder.getParentFile())) {
                holder.nameView.setText("..");
            } else {
                holder.nameView.setText(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }

        class FileHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView nameView;

            FileHolder(View view) {
                super(view);
                nameView = (TextView) view.findViewById(R.id.name);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                select(getItem(getAdapterPosition()));
            }
        }
    }
}
