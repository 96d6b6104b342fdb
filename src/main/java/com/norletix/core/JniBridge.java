package com.norletix.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import com.norletix.core.io.AssetCopier;

/** Bridges native code to Java. These methods are used as callbacks from native code. */
// The @JniCallback annotations only document that a method is called from JNI.
public final class JniBridge {

  /**
   * Created eagerly, so native code can reach it through get() at any time.
   */
  private static final JniBridge instance = new JniBridge();

  private JniBridge() {}

  /** Gets the current JniBridge instance */
  @JniCallback
  public static JniBridge get() {
    return instance;
  }

  /**
   * Weak, so holding the bridge does not keep the context alive; getApplicationContext() returns
   * null once it is collected.
   */
  public WeakReference<Context> appContext;
  public String bundlePath;
  public String permanentStoragePath;

  /** Gets the current application context */
  @JniCallback
  public Context getApplicationContext() {
    return appContext != null ? appContext.get() : null;
  }

  /** Gets the current permanent storage path */
  @JniCallback
  public String getPermanentStoragePath() {
    return permanentStoragePath;
  }

  /** Gets the bundle path */
  @JniCallback
  public String getBundlePath() {
    return bundlePath;
  }

  /**
   * Gets a localized string
   *
   * @param str The string to convert
   * @return A converted string from the resources, or the same string if no resource was found
   */
  @JniCallback
  public String getLocalizedString(String str) {
    String out = str;
    Context context = getApplicationContext();
    if (context != null) {
      Resources resources = context.getResources();
      // Example: "Hello, World!" becomes the key "hello__world_". Newlines also map to
      // underscores, and toLowerCase uses the default locale.
      String key = str.toLowerCase().replaceAll("[ .,’'!#?-]", "_").replaceAll("\\n", "_");
      int id = resources.getIdentifier(key, "string", context.getPackageName());
      // An identifier of 0 means no such string resource, so the input text is returned unchanged.
      if (id == 0) {
        new StringBuilder()
            .append("String identifier: ")
            .append(key)
            .append(" - ")
            .append(str)
            .append(" not found - returning str as a key.");
      } else {
        out = resources.getString(id);
      }
    }
    return out;
  }

  /** Determines if the given file path exists or not */
  @JniCallback
  public boolean checkIfFileExists(String filePath) {
    // Asset paths need a live application context here, unlike getLocalizedString. Existence is
    // tested by opening the asset with the prefix removed.
    if (filePath.startsWith("assets://")) {
      AssetManager assets = getApplicationContext().getAssets();
      InputStream in = null;
      try {
        in = assets.open(filePath.replace("assets://", ""));
        return true;
      } catch (IOException ignored) {
        return false;
      } finally {
        IOUtils.closeQuietly(in);
      }
    } else {
      return new File(filePath).exists();
    }
  }

  /**
   * Copies the contents of a from file path to a to file path
   *
   * @param from The source file
   * @param to The destination file
   */
  @JniCallback
  public boolean copyDirectory(String from, String to) throws IOException {
    File dst = new File(to);
    // Assets are read-only, so the check comes before any copying starts.
    if (to.startsWith("assets://")) {
      throw new IllegalArgumentException("Assets cannot be a destination for copy.");
    }
    if (from.startsWith("assets://")) {
      Context context = getApplicationContext();
      return AssetCopier.copyDirectory(context.getAssets(), from.replace("assets://", ""), to);
    } else {
      File src = new File(from);
      FileUtils.copyDirectory(src, dst);
      // Failures surface as IOException, not as false.
      return true;
    }
  }

  /**
   * Lists the directories in a given path
   *
   * @param path The directory to walk
   * @return The array of paths within that path, or null if no folder existed at that path
   */
  @JniCallback
  public String[] listDirectoryFiles(String path) throws IOException {
    // For plain files, File.list() returns null when the path is not a directory.
    if (path.startsWith("assets://")) {
      AssetManager assets = getApplicationContext().getAssets();
      return assets.list(path.replace("assets://", ""));
    } else {
      File src = new File(path);
      return src.list();
    }
  }

  /**
   * Creates a directory at the given file path
   *
   * @param dirPath The directory to create
   */
  @JniCallback
  public boolean createDirectory(String dirPath) throws IOException {
    // Rejected before anything is touched on disk.
    if (dirPath.startsWith("assets://")) {
      throw new IllegalArgumentException("Assets cannot be a destination for directory creation.");
    }
    File dir = new File(dirPath);
    FileUtils.forceMkdir(dir);
    return true;
  }

  /**
   * Deletes a directory at the given file path
   *
   * @param dirPath The directory to remove
   */
  @JniCallback
  public boolean deleteDirectory(String dirPath) throws IOException {
    if (dirPath.startsWith("assets://")) {
      throw new IllegalArgumentException("Assets cannot be a destination for directory deletion.");
    }
    File dir = new File(dirPath);
    // A missing directory still returns true, so repeated deletes succeed.
    if (dir.exists()) {
      FileUtils.deleteDirectory(dir);
    }
    return true;
  }
}
