package com.microsoft.codepush.react;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.belvelin.ota.CodePushLog;
import org.belvelin.ota.utils.FileUtils;

/**
 * Keeps a small on-disk cache of base bundles, keeping only the most recently used
 * {@link #MAX_SAVED_BASES} entries.
 */
public class BaseBundleStore {
    /**
     * Folders count toward the limit too, since eviction counts every entry in the bases dir,
     * including leftover temporary files.
     */
    public static final int MAX_SAVED_BASES = 3;

    private final File mBasesDir;

    public BaseBundleStore(String basesDir) {
        mBasesDir = new File(basesDir);
    }

    /** @return the cached bundle for the given entry name, or null when there is none. */
    public File lookup(String entryName) {
        if (!isValidEntryName(entryName)) {
            return null;
        }
        File base = new File(mBasesDir, entryName);
        return base.isFile() ? base : null;
    }

    /** Copies the given bundle into the cache; returns false when it could not be saved. */
    public boolean save(File bundleFile, String entryName) {
        if (bundleFile == null || !bundleFile.isFile() || !isValidEntryName(entryName)) {
            return false;
        }
        File base = new File(mBasesDir, entryName);
        if (base.isFile()) {
            // Already cached; refresh its age so it is not evicted as stale.
            base.setLastModified(System.currentTimeMillis());
            return true;
        }
        // The copy goes to a temporary file and is then renamed, so lookup never returns a
        // half-written bundle under the real entry name.
        File tmpFile = new File(mBasesDir, entryName + ".tmp");
        try {
            if (!FileUtils.copyFileIfExists(bundleFile, tmpFile) || !tmpFile.renameTo(base)) {
                FileUtils.deleteFileOrFolderSilently(tmpFile);
                return false;
            }
        } catch (IOException e) {
            CodePushLog.log("Could not save base bundle: " + e.getMessage());
            FileUtils.deleteFileOrFolderSilently(tmpFile);
            return false;
        }
        evict();
        return true;
    }

    /** Rejects anything that could escape the bases dir. */
    private static boolean isValidEntryName(String entryName) {
        // Limiting names to a single non-dot path segment keeps every base a direct child of the
        // bases dir.
        return entryName != null
                && !entryName.isEmpty()
                && !entryName.equals(".")
                && !entryName.equals("..")
                && entryName.indexOf('/') < 0
                && entryName.indexOf('\\') < 0;
    }

    private void evict() {
        File[] bases = mBasesDir.listFiles();
        if (bases == null || bases.length <= MAX_SAVED_BASES) {
            return;
        }
        // Oldest first, so deleting the first length minus MAX_SAVED_BASES entries keeps the
        // newest three; with 5 files, indices 0 and 1 are deleted.
        Arrays.sort(bases, (left, right) -> Long.compare(left.lastModified(), right.lastModified()));
        for (int i = 0; i < bases.length - MAX_SAVED_BASES; i++) {
            FileUtils.deleteFileOrFolderSilently(bases[i]);
        }
    }
}
