/*
 * Callback for a row's more button, with that row's song and position.
 */
package com.calnotra.bnewmusicplayer.adownload;

import com.calnotra.bnewmusicplayer.model.Music;

public interface G_OnMoreClickListener {
    void onMoreClickListener(Music music, int position);
}
