package com.ibm.servicestation.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File copies, target first, and removal of whole trees.
 */
public class FileHelper {

    /**
     * Replaces target with a copy of source; the target's folder is created when missing.
     */
    public static void copy(File target, File source) throws IOException {
        mkParent(target);
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void copy(File target, InputStream in) throws IOException {
        mkParent(target);
        Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Deletes the file, or the folder and all below it. Gives false when something stays.
     */
    public static boolean remove(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                remove(child);
            }
        }
        return file.delete() || !file.exists();
    }

    private static void mkParent(File target) {
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
    }
}
