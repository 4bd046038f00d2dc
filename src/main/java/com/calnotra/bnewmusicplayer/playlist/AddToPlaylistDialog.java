package com.calnotra.bnewmusicplayer.playlist;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.calnotra.bnewmusicplayer.autil.G_ToastUtils;
import com.calnotra.bnewmusicplayer.playlist.h_db.H_MyDbFunctions;

import java.util.List;

/**
 * Lets the user put one song into an existing playlist or into a new one. The song travels in the
 * arguments bundle.
 */
public class AddToPlaylistDialog extends DialogFragment {

    @NonNull
    public static AddToPlaylistDialog create(Song song) {
        AddToPlaylistDialog addToPlaylistDialog = new AddToPlaylistDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable("song", song);
        addToPlaylistDialog.setArguments(bundle);
        return addToPlaylistDialog;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Song song = getArguments().getParcelable("song");
        // The activity is kept because this fragment is gone by the time the name dialog answers.
        final Context context = getActivity();
        final List<Playlist> playlists = H_MyDbFunctions.getInstance(context).getAllPlaylists();
        // Row 0 creates a new playlist; row i + 1 is playlists.get(i).
        String[] names = new String[playlists.size() + 1];
        names[0] = "New playlist";
        for (int i = 0; i < playlists.size(); i++) {
            names[i + 1] = playlists.get(i).getName();
        }
        return new AlertDialog.Builder(context)
                .setTitle("Add to playlist")
                .setItems(names, (dialog, which) -> {
                    if (which == 0) {
                        createPlaylist(context, song);
                    } else {
                        addToPlaylist(context, song, playlists.get(which - 1).getName());
                    }
                }).create();
    }

    /** Asks a name and creates the playlist; an empty or existing name is refused. A song, if given, goes in it. */
    static void createPlaylist(final Context context, final Song song) {
        new MaterialDialog.Builder(context)
                .title("New playlist")
                .positiveText("Create")
                .negativeText(android.R.string.cancel)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                .input("Playlist name", "", false, (materialDialog, charSequence) -> {
                    String playlistName = charSequence.toString().trim();
                    H_MyDbFunctions db = H_MyDbFunctions.getInstance(context);
                    if (playlistName.isEmpty()) {
                        G_ToastUtils.commonToast(context, "Playlist name can not be empty");
                    } else if (db.isPlaylistExist(playlistName)) {
                        G_ToastUtils.commonToast(context, "Playlist already exists");
                    } else {
                        db.addPlaylist(playlistName);
                        if (song != null) addToPlaylist(context, song, playlistName);
                    }
                }).build().show();
    }

    private static void addToPlaylist(Context context, Song song, String playlistName) {
        H_MyDbFunctions.getInstance(context).addToPlaylist(song, playlistName);
        G_ToastUtils.commonToast(context, "Added to " + playlistName);
    }
}
