/*
 * Packs a folder's direct children into one zip file through blankj's ZipUtils, with subfolders
 * handled by ZipUtils.
 */
package com.game.utils;

import com.blankj.utilcode.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

public class ZipHelper {
    /**
     * Writes every file of the folder into the zip, under its path inside the folder.
     */
    public static void ZipFolder(File folder, File zip) {
        // listFiles returns null for a path that is not a readable folder. That case is turned
        // into an empty list below.
        File[] files = folder.listFiles();
        try {
            ZipUtils.zipFiles(files == null ? Collections.<File>emptyList() : Arrays.asList(files), zip);
        } catch (IOException e) {
            // I/O failures are only printed, so the caller cannot tell whether the zip was
            // written.
            e.printStackTrace();
        }
    }
}
