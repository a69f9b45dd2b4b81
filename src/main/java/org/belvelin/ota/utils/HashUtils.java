/*
 * getFolderHash walks the folder through addEntries, hashes each file with sha256, sorts the
 * entries and hashes the manifest built from them. verifyFolderHash compares that result with an
 * expected value and throws CodePushInvalidUpdateException when they differ. Entry paths are
 * joined with '/' on every platform, and folders add no entry of their own, so an empty folder
 * does not change the hash.
 */
package org.belvelin.ota.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belvelin.ota.BundleManager;
import org.belvelin.ota.exceptions.CodePushInvalidUpdateException;
import org.json.JSONArray;

/**
 * The folder hash in which updates are published: the SHA-256 of the sorted entries
 * "relative/path:sha256", as a JSON array without spaces and with '/' unescaped. The JWT file is
 * left out, since the signature cannot sign itself.
 */
public class HashUtils {

    public static String getFolderHash(String folderPath) throws IOException {
        List<String> entries = new ArrayList<>();
        addEntries(new File(folderPath), "", entries);
        // Sorting by String order makes the hash independent of the order listFiles returns, which
        // is unspecified.
        Collections.sort(entries);
        // Android's JSONArray escapes every '/' as "\/", and only there does "\/" occur.
        String manifest = new JSONArray(entries).toString().replace("\\/", "/");
        return sha256(manifest.getBytes(StandardCharsets.UTF_8));
    }

    private static void addEntries(File folder, String prefix, List<String> entries) throws IOException {
        // A missing or unlistable folder gives null and adds nothing, so a missing root hashes
        // like an empty one, as the SHA-256 of "[]".
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String path = prefix + child.getName();
            if (child.isDirectory()) {
                addEntries(child, path + "/", entries);
            } else if (!child.getName().equals(BundleManager.BUNDLE_JWT_FILE)) {
                entries.add(path + ":" + sha256(Files.readAllBytes(child.toPath())));
            }
        }
    }

    /**
     * An IOException from reading the files propagates as it is and does not count as an invalid
     * update.
     */
    public static void verifyFolderHash(String folderPath, String expectedHash) throws IOException {
        String folderHash = getFolderHash(folderPath);
        if (!folderHash.equals(expectedHash)) {
            throw new CodePushInvalidUpdateException("The update contents failed the data integrity check: folder hash "
                    + folderHash + ", expected " + expectedHash);
        }
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                // "%02x" keeps leading zeros and formats a negative byte as unsigned, so -1
                // becomes "ff" and the result is always 64 lowercase hex characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this only turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
