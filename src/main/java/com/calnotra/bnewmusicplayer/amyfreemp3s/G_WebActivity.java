package com.calnotra.bnewmusicplayer.amyfreemp3s;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Web download screen; G_DownloadMusicService finishes it when a download it started ends.
 */
public class G_WebActivity extends AppCompatActivity {
}
