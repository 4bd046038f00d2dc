/*
 * Copies a file to another path and deletes a file by path; both report success as a boolean
 * instead of throwing.
 */
package com.calnotra;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * Copies the file src to dst, creating dst's folder. Returns false on failure.
     */
    public static boolean copyFiles(String src, String dst) {
        File out = new File(dst);
        File parent = out.getParentFile();
        // Only a missing parent folder is created; a dst with no parent path skips this step.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(src); OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 at end of stream, and only the len bytes just read are written, so a
            // short last chunk doesn't copy stale buffer bytes.
            while ((len = in.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean deleteFiles(String path) {
        return new File(path).delete();
    }
}
