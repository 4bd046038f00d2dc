package com.calnotra.bnewmusicplayer.autil;

import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class G_FileUtils {

    /**
     * The external storage root; downloads go to its Music folder.
     */
    public static String getBaseDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getKugouBaseDirectory() {
        return getBaseDirectory() + "/kgmusic/download";
    }

    /**
     * Sorts the array in place, newest first by last-modified time, and returns it.
     */
    public static File[] sortByDownloadRecentDate(File[] files) {
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });
        return files;
    }
}
