/*
 * Lets the user rename a playlist through a text input prefilled with its current name. The name
 * travels in the fragment arguments, and the confirmed text is trimmed and then passed, together
 * with the old name, to H_MyDbFunctions.rename.
 */
package com.calnotra.bnewmusicplayer.playlist;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.calnotra.bnewmusicplayer.playlist.h_db.H_MyDbFunctions;

public class RenamePlaylistDialog extends DialogFragment {

    @NonNull
    public static RenamePlaylistDialog create(long id,String name){
        RenamePlaylistDialog renamePlaylistDialog = new RenamePlaylistDialog();
        Bundle bundle =new Bundle();
        bundle.putLong("playlist_id",id);
        bundle.putString("as",name);
        renamePlaylistDialog.setArguments(bundle);
        return renamePlaylistDialog;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String currentName=getArguments().getString("as");
        return new MaterialDialog.Builder(getActivity())
                .title("Rename playlist")
                .positiveText("Rename")
                .negativeText(android.R.string.cancel)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                .input("Playlist name", currentName, false,(materialDialog, charSequence) -> {
                    String playlistName=charSequence.toString().trim();
                    // Input of only spaces passes the dialog's own check but trims to empty, so it
                    // is ignored here instead of renaming the playlist to a blank name.
                    if (!playlistName.isEmpty())
                        H_MyDbFunctions.getInstance(getActivity()).rename(currentName,playlistName);
                }).build();
    }
}
