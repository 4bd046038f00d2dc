/*
 * Scans the AFreeMusic folder under external storage once in onCreate, turns each matching audio
 * file into a local Music and shows the results in a RecyclerView. A tapped row hands the whole
 * list to the bound play service as its playlist, then starts playback at that song's index
 * through the base activity's start. The list is filled before the adapter is built, and the empty
 * view is shown only if no file matched.
 */
package com.calnotra.bnewmusicplayer.amyfreemp3s;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnotra.bnewmusicplayer.aui.amediaplaerui.G_BaseMusicMediaPlayerActivity;
import com.calnotra.bnewmusicplayer.autil.G_FileUtils;
import com.calnotra.bnewmusicplayer.autil.G_ToastUtils;
import com.calnotra.bnewmusicplayer.model.Music;
import com.dsfgfgf.vipnewfsmusigfg.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the .mp3 and .m4a files in the AFreeMusic folder, newest first; a row plays the list
 * from that song.
 */
public class g_MyWebDownloadActivity extends G_BaseMusicMediaPlayerActivity implements G_MyDownloadWebRecyclerViewAdapter.OnItemClickListener {
    /**
     * Filled only by loadMusics. The same list object backs the adapter and is handed to the
     * service as the playlist.
     */
    private final ArrayList<Music> musicList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.g_activity_my_web_download);
        RecyclerView recyclerView = findViewById(R.id.rv_web_download);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        loadMusics(G_FileUtils.getBaseDirectory() + "/AFreeMusic");
        G_MyDownloadWebRecyclerViewAdapter adapter = new G_MyDownloadWebRecyclerViewAdapter(musicList);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        if (musicList.isEmpty()) {
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.iv_lf_icon).setOnClickListener(v -> finish());
    }

    private void loadMusics(String dir) {
        File[] files = new File(dir).listFiles();
        // listFiles returns null when the folder is missing or unreadable. The list then stays
        // empty and the empty view shows.
        if (files == null) {
            return;
        }
        for (File file : G_FileUtils.sortByDownloadRecentDate(files)) {
            String filename = file.getName();
            if (file.isFile() && (filename.endsWith(".mp3") || filename.endsWith(".m4a"))) {
                Music music = new Music();
                // Cuts at the last dot, so song.live.mp3 becomes song.live.
                music.setSongName(filename.substring(0, filename.lastIndexOf('.')));
                music.setLocalPath(file.getPath());
                music.setType(Music.Type.LOCAL);
                musicList.add(music);
            }
        }
    }

    @Override
    public void onItemClick(@NonNull Music music) {
        // Without a bound service the playlist isn't replaced, but start is still called.
        if (getSimplePlayServiceBinder() != null) {
            getSimplePlayServiceBinder().getService().setPlayList(musicList);
        }
        start(music, musicList.indexOf(music));
        G_ToastUtils.playingSongToast(this, music.getSongName());
    }
}
