package com.calnotra.bnewmusicplayer.autil;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.calnotra.bnewmusicplayer.G_MyApplication;

/**
 * Invites the user to update through the store page of this app. A forced update can't be
 * dismissed.
 */
public class G_AppUpdateDialogHelper {
    private final Activity activity;

    public G_AppUpdateDialogHelper(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        boolean forced = G_MyApplication.Companion.getMFreeMusic().isForcedUpdate();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("New version")
                .setMessage("A new version is available, please update to keep using the app.")
                .setCancelable(!forced)
                .setPositiveButton("Update", null);
        if (!forced) {
            builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        final AlertDialog dialog = builder.show();
        // Set after show so a forced dialog stays open when the store is opened.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                G_GooglePlayUtils.goToGooglePlay(activity, activity.getPackageName());
                if (!forced) {
                    dialog.dismiss();
                }
            }
        });
    }
}
