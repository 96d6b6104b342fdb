/*
 * Recursively copies an asset directory tree into a file-system path, and reports through its
 * boolean result whether every entry copied. copyDirectory lists the asset directory, creates the
 * target directory, and sends each name either to copyFile or back into itself; copyFile streams
 * one asset out with IOUtils and closes both streams whatever happens.
 */
package com.norletix.core.io;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public final class AssetCopier {
    public static boolean copyDirectory(AssetManager assets, String inDirPath, String outDirPath) {
        try {
            // Copy each file and directory in the input directory.
            boolean allCopied = true;
            String[] filenames = assets.list(inDirPath);
            File outDir = new File(outDirPath);
            // mkdirs returns false for a directory that already exists, so the exists check stops
            // that case counting as a failure; the exception is caught below and turns into false.
            if (!outDir.mkdirs() && !outDir.exists()) {
                throw new IllegalStateException("Failed to create target directory.");
            }
            for (String filename : filenames) {
                // Entries are told apart only by a dot: "a.png" is copied as a file, while
                // "shaders" is recursed into as a directory.
                if (filename.contains(".")) {
                    boolean copied = copyFile(assets, inDirPath + "/" + filename, outDirPath + "/" + filename);
                    allCopied = allCopied && copied;
                } else {
                    // The non-short-circuit &= still runs the recursion after an earlier failure,
                    // so one bad entry never skips the rest.
                    allCopied &= copyDirectory(assets, inDirPath + "/" + filename, outDirPath + "/" + filename);
                }
            }
            return allCopied;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean copyFile(AssetManager assets, String inFilePath, String outFilePath) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = assets.open(inFilePath);
            // A listing may name files in sub-folders ("tab/effect.fx"); their folder is made first.
            new File(outFilePath).getParentFile().mkdirs();
            out = new FileOutputStream(outFilePath);
            IOUtils.copy(in, out);
            return true;
        } catch (Exception e) {
            // Ignore and clean up.
            return false;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }
}
