package com.norletix.apps.fabby.util;

import android.content.Context;
import android.net.Uri;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Handles storing the background.
 * We only keep ONE background. Any time we want a background, we get the current background. There should only ever be one file.
 */
public class BackgroundCache {
    private static final String TAG = BackgroundCache.class.getSimpleName();

    /**
     * Copy a background to the cache
     * @param context A Context object.
     * @param backgrounduri A uri, which should point to an image (jpeg or the like).
     * @return the cached file, or null if no stream could be opened for the uri.
     * @throws IOException if failed to copy to cache, or if failed to open original file.
     */
    public static File copyToCache(Context context, Uri backgrounduri) throws IOException {
        InputStream srcStream = null;
        File output = null;
        try {
            srcStream = context.getContentResolver().openInputStream(backgrounduri);

            // A null stream leaves output null, so null is returned without touching the cache
            // directory.
            if (srcStream != null) {
                File backgroundDir = getSubdir(context, "background");
                FileUtils.cleanDirectory(backgroundDir);

                // Each copy gets a new random UUID name.
                output = createRandomFile(backgroundDir);
                FileUtils.copyInputStreamToFile(srcStream, output);
            }
        } finally {
            // Runs whether or not the copy succeeded.
            IOUtils.closeQuietly(srcStream);
        }

        return output;
    }

    private static File getSubdir(final Context context, String subdir) {
        // Path is <cacheDir>/custom/<subdir>. mkdirs() is false when the directory already exists,
        // hence the exists() check; the directory is returned either way.
        File basecache = context.getCacheDir();
        File customcache = new File(basecache, "custom");
        File subsubdir = new File(customcache, subdir);
        if (!subsubdir.mkdirs() && !subsubdir.exists())
            new StringBuilder("Failed to create dir: ").append(subsubdir.getAbsolutePath());
        return subsubdir;
    }

    /**
     * Creates a file in the given directory, that may or may not exist, with a random name.
     */
    private static File createRandomFile(File dir) {
        return new File(dir, UUID.randomUUID().toString());
    }

    public static void clear(final Context context) throws IOException {
        FileUtils.cleanDirectory(getSubdir(context, "background"));
    }

    /**
     * @return a file in the background directory, either the background (if one exists), or a new random file if one has
     * not yet been created.
     */
    public static File getBackgroundFile(Context context) {
        // We need a folder that stores them, and uses ONE of them.
        File bgdir = getSubdir(context, "background");
        // Only one file is expected; if several exist, File.list() order is unspecified, so any of
        // them may be returned.
        String[] children = bgdir.list();
        if (children.length > 0) {
            return new File(bgdir, children[0]);
        } else {
            // The new File is only a path; nothing is created on disk.
            return createRandomFile(bgdir);
        }
    }
}
