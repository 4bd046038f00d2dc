/*
 * Builds a two-button AlertDialog on the hosting activity. Feedback starts G_FeedbackActivity, and
 * Not now only closes the dialog, since AlertDialog buttons dismiss by default when the listener
 * is null.
 */
package com.calnotra.bnewmusicplayer.afeedback;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks the user for feedback after a download; the positive button opens the feedback screen.
 */
public class G_FeedbackDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // requireActivity throws when the fragment is detached, so the dialog is only built while
        // it is attached. The positive listener looks up getActivity again at click time.
        return new AlertDialog.Builder(requireActivity())
                .setTitle("Feedback")
                .setMessage("Do you like this app? Tell us what you think so we can make it better.")
                .setPositiveButton("Feedback", (dialog, which) ->
                        startActivity(new Intent(getActivity(), G_FeedbackActivity.class)))
                .setNegativeButton("Not now", null)
                .create();
    }
}
