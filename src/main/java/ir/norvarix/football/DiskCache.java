/*
 * Names each image's file by the decimal String.hashCode of its URL, inside the images folder of
 * the app cache directory.
 */
package ir.norvarix.football;

import android.content.Context;

import java.io.File;

/**
 * One file per image URL under the app's cache folder, which SplashActivity.clearCache empties.
 */
public class DiskCache {
    private File cacheDir;

    public DiskCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
    }

    public File fileFor(String url) {
        // Runs on every lookup, so the folder is recreated after clear() has deleted it.
        cacheDir.mkdirs();
        return new File(cacheDir, String.valueOf(url.hashCode()));
    }

    public void clear() {
        SplashActivity.deleteRecursive(cacheDir);
    }
}
