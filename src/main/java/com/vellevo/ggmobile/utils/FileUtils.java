package com.vellevo.ggmobile.utils;

import java.io.File;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Deletes the directory with everything in it; false when it doesn't exist or can't be deleted.
     */
    public static boolean deleteDirectory(File directory) {
        if (directory == null || !directory.exists())
            return false;
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                // Results of child deletes are ignored; anything left makes the final delete
                // return false.
                if (file.isDirectory())
                    deleteDirectory(file);
                else
                    file.delete();
            }
        }
        return directory.delete();
    }

    /**
     * "http://host/img/a.jpg" gives "a.jpg".
     */
    public static String getFileNameFromPath(String path) {
        // No slash gives the whole string back; a trailing slash gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
