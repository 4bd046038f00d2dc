/*
 * Binds playlist songs to rows and turns each row's taps into calls on the OnClick callback, which
 * must be set with setOnClick before any row is tapped. Every bind rebuilds a list of local Music
 * items from the whole data set. A row tap then passes that full list plus the tapped index, so
 * the player can queue every song in the playlist.
 */
package com.calnotra.bnewmusicplayer.playlist;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import com.dsfgfgf.vipnewfsmusigfg.R;

import com.calnotra.bnewmusicplayer.autil.Constants;
import com.calnotra.bnewmusicplayer.model.Music;

import java.util.ArrayList;
import java.util.List;

public class PlaylistSongAdapter extends  BaseAdapter<Song> {
    private ArrayList<Music> mMusicList=new ArrayList<>();
    private OnClick onClick;



    public PlaylistSongAdapter(Context context, List<Song> songList, int layoutId) {
        super(context, songList, layoutId);
    }
    public void setOnClick(OnClick onClick){
        this.onClick=onClick;
    }


    @Override
    public void convert(final int position, BaseHolder holder, final Song song) {
        holder.setText(R.id.title,song.getTitle());
        holder.setText(R.id.artist, song.artistName);

        // Rebuild the play queue from the current data set
        mMusicList=new ArrayList<>();
        // The loop makes one Music per Song in data order, so index i in the queue matches row i.
        // It runs over all rows on each bind, not just the row being bound.
        for (int i = 0; i < mDatas.size(); i++) {
            Music music=new Music();
            music.setSingerName(mDatas.get(i).artistName);
            music.setSongName(mDatas.get(i).title);
            music.setLocalPath(mDatas.get(i).getData());
            music.setType(Music.Type.LOCAL);
            mMusicList.add(music);
        }

        // The listener reads mMusicList when the row is clicked, so it gets the queue from the
        // latest bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Constants.showLocal();
                onClick.play(position,mMusicList);
            }
        });

        holder.setViewOnClickListener(R.id.options, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String[] options = {"Delete from playlist", "Add to playlist", "share"};
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(song.title);
                // The option index picks the action by its place in the options array: 0 removes,
                // 1 adds to another playlist and 2 shares. Reordering the array changes which
                // callback runs.
                builder.setItems(options, (d, i) -> {
                    switch (i) {
                        case 0:
                            onClick.remove(song);
                            break;
                        case 1:

                            onClick.addPlaylist(song);

                            break;
                        case 2:
                            onClick.share(song);
                    }
                });
                builder.show();
            }
        });
    }
    public interface OnClick{
        void remove(Song song);
        void share(Song song);
        void addPlaylist(Song song);
        void play(int position,List<Music> musicList);

    }
}
