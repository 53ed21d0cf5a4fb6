package com.jalrivik.dctrail.utils;

import java.io.File;

public class FileTools {

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void delFile(String path) {
        delete(new File(path));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static boolean isFileExist(String path) {
        return new File(path).exists();
    }

    public static boolean createDir(String path) {
        return new File(path).mkdirs();
    }

    /**
     * True when the folder lists no files, so that its caller reads a folder holding files as an
     * unpacked language pack.
     */
    public static boolean isFolderEmpty(String path) {
        File[] files = new File(path).listFiles();
        return files == null || files.length == 0;
    }
}
