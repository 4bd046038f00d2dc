/*
 * Screen that lists the playlists from H_MyDbFunctions in a RecyclerView. onResume registers a
 * database listener and reloads, and each change the listener reports reloads the whole list
 * again. A row opens the detail screen with the playlist name as the extra, and its options either
 * rename through RenamePlaylistDialog or delete by name. The add button reuses
 * AddToPlaylistDialog.createPlaylist with no song.
 */
package com.calnotra.bnewmusicplayer.playlist;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnotra.bnewmusicplayer.aui.amediaplaerui.G_BaseMusicMediaPlayerActivity;
import com.calnotra.bnewmusicplayer.autil.BarUtils;
import com.calnotra.bnewmusicplayer.playlist.h_db.H_MyDbFunctions;
import com.dsfgfgf.vipnewfsmusigfg.R;

import java.util.ArrayList;

/**
 * Lists the playlists; a row opens PlaylistDetailActivity, its options rename or delete it, and
 * the add icon creates a new one.
 */
public class PlaylistActivity extends G_BaseMusicMediaPlayerActivity {
    private BaseAdapter<Playlist> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);
        BarUtils.setStatusBarLightMode(this, false);
        RecyclerView recyclerView = findViewById(R.id.rv_playlists);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Starts empty; the real rows arrive in onResume, which runs after onCreate, so the
        // adapter is never null by then.
        adapter = new BaseAdapter<Playlist>(this, new ArrayList<Playlist>(), R.layout.playlist_item) {
            @Override
            public void convert(int position, BaseHolder holder, Playlist playlist) {
                holder.setText(R.id.playlist_name, playlist.getName());
                // Set again on every bind because holders are recycled; each lambda captures the
                // playlist bound at that moment, so a reused row opens its current playlist.
                holder.itemView.setOnClickListener(v -> {
                    Intent intent = new Intent(PlaylistActivity.this, PlaylistDetailActivity.class);
                    intent.putExtra(PlaylistDetailActivity.EXTRA_PLAYLIST, playlist.getName());
                    startActivity(intent);
                });
                holder.setViewOnClickListener(R.id.playlist_options, v -> showOptions(playlist));
            }
        };
        recyclerView.setAdapter(adapter);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        // A null song makes the dialog only create the playlist, without adding anything to it.
        findViewById(R.id.btn_add_playlist).setOnClickListener(v -> AddToPlaylistDialog.createPlaylist(this, null));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The database keeps one listener, and PlaylistDetailActivity takes it over while it is
        // open, so it is set again each time this screen comes back.
        H_MyDbFunctions.setListener(new H_MyDbFunctions.PlaylistListener() {
            @Override
            public void change() {
                loadPlaylists();
            }
        });
        loadPlaylists();
    }

    private void loadPlaylists() {
        // Reads every playlist again and swaps the whole list, so notifyDataSetChanged is needed
        // to redraw every row.
        adapter.setDatas(H_MyDbFunctions.getInstance(this).getAllPlaylists());
        adapter.notifyDataSetChanged();
    }

    private void showOptions(Playlist playlist) {
        new AlertDialog.Builder(this)
                .setTitle(playlist.getName())
                .setItems(new String[]{"Rename", "Delete"}, (dialog, which) -> {
                    // Row 0 is Rename and row 1 is Delete, in the order of the array above.
                    if (which == 0) {
                        RenamePlaylistDialog.create(playlist.getId(), playlist.getName())
                                .show(getSupportFragmentManager(), "RENAME_PLAYLIST");
                    } else {
                        // The list is not reloaded here; it refreshes only through the listener
                        // set in onResume.
                        H_MyDbFunctions.getInstance(this).deletePlaylist(playlist.getName());
                    }
                }).show();
    }
}
