/*
 * Asks for confirmation before removing one or more songs from a named playlist. The factories
 * pack the songs and the playlist name into fragment arguments, so the dialog can be rebuilt from
 * them after recreation. onCreateDialog reads them back, picks singular or plural wording, and on
 * confirm removes each song through H_MyDbFunctions.
 */
package com.calnotra.bnewmusicplayer.playlist;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.calnotra.bnewmusicplayer.playlist.h_db.H_MyDbFunctions;
import com.dsfgfgf.vipnewfsmusigfg.R;

import java.util.ArrayList;
import java.util.List;

public class RemoveFromPlaylistDialog extends DialogFragment {
    @NonNull
    public static RemoveFromPlaylistDialog create(Song song, String playListName){
        List<Song> songList=new ArrayList<>();
        songList.add(song);
        // A single song is wrapped in a one-item list so both factories share the same arguments
        // layout.
        return create(songList,playListName);
    }
    @NonNull
    public static RemoveFromPlaylistDialog create(List<Song> songList, String playListName){
        RemoveFromPlaylistDialog removeFromPlaylistDialog=new RemoveFromPlaylistDialog();
        Bundle bundle=new Bundle();
        // The songs are copied into an ArrayList because putParcelableArrayList only takes that
        // type, and Song has to be Parcelable.
        bundle.putParcelableArrayList("songs",new ArrayList<>(songList));
        bundle.putString("playlist_name",playListName);
        removeFromPlaylistDialog.setArguments(bundle);
        return removeFromPlaylistDialog;
    }


    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<Song> songList = getArguments().getParcelableArrayList("songs");
        final String playListName=getArguments().getString("playlist_name");

        int title;
        Spanned content;
        // With three songs, the count 3 both selects the plural form and fills in the text. With
        // one song, its title is shown instead, so the list must not be empty.
        if (songList.size()>1){
            title=R.string.remove_songs_from_playlist_title;
            content= Html.fromHtml(getResources().getQuantityString(R.plurals.remove_x_songs_from_playlist,songList.size(),songList.size()));
        }
        else{
             title=R.string.remove_song_from_playlist_title;
            content= Html.fromHtml(getString(R.string.remove_song_x_from_playlist,songList.get(0).title));
        }

         return  new MaterialDialog.Builder(getActivity())
                    .title(title)
                    .content(content)
                    .positiveText(R.string.remove_action)
                    .negativeText(android.R.string.cancel)
                    .onPositive((dialog,  which) -> {
                     // The activity can be gone by the time the button fires, and without it there
                     // is no Context for the database helper.
                     if (getActivity()==null){
                       return;
                    }
                    for (Song song : songList) {
                        H_MyDbFunctions.getInstance(getActivity()).remove(song, playListName);
                    }
                }).build();



    }

}
