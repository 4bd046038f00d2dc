package com.calnotra.bnewmusicplayer.asearch;

import android.view.View;

/**
 * Clicks on the play and download icons of a list row.
 */
public interface G_OnMusicListItemSubItemClickListener {
    void onPlayIconClick(View view, int position);

    void onDownIconClick(View view, int position);
}
