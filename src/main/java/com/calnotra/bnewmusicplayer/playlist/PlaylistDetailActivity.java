/*
 * Shows the songs of one playlist, whose name arrives in the EXTRA_PLAYLIST intent extra and
 * serves as both the title and the database key. The adapter is attached empty and then filled
 * from H_MyDbFunctions. Its OnClick callback routes row actions: remove and add open dialogs,
 * share sends the audio file, and play gives the whole queue to the player service before starting
 * the chosen track. A listener registered with H_MyDbFunctions reloads the list whenever it
 * reports a change.
 */
package com.calnotra.bnewmusicplayer.playlist;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnotra.bnewmusicplayer.aui.amediaplaerui.G_BaseMusicMediaPlayerActivity;
import com.calnotra.bnewmusicplayer.autil.BarUtils;
import com.calnotra.bnewmusicplayer.model.Music;
import com.calnotra.bnewmusicplayer.playlist.h_db.H_MyDbFunctions;
import com.dsfgfgf.vipnewfsmusigfg.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlaylistDetailActivity extends G_BaseMusicMediaPlayerActivity {
    /**
     * Callers must put the playlist name under this key, because onCreate reads it only once.
     */
    public static String EXTRA_PLAYLIST="extra_playlist";
    private String playlist;
    private PlaylistSongAdapter adapter;
    private TextView title;
    private RecyclerView recyclerView;
    private ImageView btn_return;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_detail);
        BarUtils.setStatusBarLightMode(this, false);
        playlist=getIntent().getStringExtra(EXTRA_PLAYLIST);
        recyclerView = findViewById(R.id.rv_songs);
        LinearLayoutManager layoutManager= new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        title=findViewById(R.id.title_playlist);
        btn_return=findViewById(R.id.btn_back);
        title.setText(playlist);
        Log.e("列表名",playlist+"giaoigaoigao");
        btn_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // The adapter is attached with an empty list so the list view already has one before the
        // database query runs.
        adapter = new PlaylistSongAdapter(this,new ArrayList<Song>(),R.layout.playlist_song_item);
        recyclerView.setAdapter(adapter);
        adapter.setDatas(getSongList());
        adapter.setOnClick(new PlaylistSongAdapter.OnClick() {
            @Override
            public void remove(Song song) {
                RemoveFromPlaylistDialog.create(song,playlist).show(getSupportFragmentManager(),"REMOVE_FROM_PLAYLIST");
            }

            @Override
            public void share(Song song) {
                shareMusic(song.getData());
            }

            @Override
            public void addPlaylist(Song song) {
                AddToPlaylistDialog.create(song).show(getSupportFragmentManager(),"ADD_PLAYLIST");
            }

            @Override
            public void play(int position,List<Music> songs) {
                // The queue is pushed to the service only when the binder is available, but start
                // runs either way; for example, position 2 plays the third entry of songs.
                if (getSimplePlayServiceBinder() != null){
                    getSimplePlayServiceBinder().getService().setPlayList(songs);
                }
                start(songs.get(position),position);
            }
        });
        // The list is reloaded from the database instead of patching single rows, so a full rebind
        // picks up any change.
        H_MyDbFunctions.setListener(new H_MyDbFunctions.PlaylistListener() {
            @Override
            public void change() {
                adapter.setDatas(getSongList());
                adapter.notifyDataSetChanged();
            }
        });


    }

    private void shareMusic(String data) {
        File file=new File(data);
        Intent intent=new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        Uri uri;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            uri = FileProvider.getUriForFile(this, "com.dsfgfgf.vipnewfsmusigfg.fileprovider",file);
        }else {
            uri = Uri.fromFile(file) ;
        }
        intent.putExtra(Intent.EXTRA_STREAM,uri);
        startActivity(Intent.createChooser(intent,"Share"));
    }


    @NonNull
    private List<Song> getSongList() {
        // The songs are queried afresh on each call, so the activity keeps no copy of its own.
        return H_MyDbFunctions.getInstance(this).getPlaylistSongs(playlist);
    }

}
