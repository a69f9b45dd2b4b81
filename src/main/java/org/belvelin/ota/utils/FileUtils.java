package org.belvelin.ota.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** File, folder, zip and download helpers; whatever writes a file creates its missing parent folders. */
public class FileUtils {
    private static final String DOWNLOAD_FILE_NAME = "download.zip";

    /** Fetches the URL into downloadDir, reporting (received, total) bytes as they arrive. */
    public static File downloadDataFromUrl(String url, File downloadDir,
                                           BiFunction<Long, Long, Void> progress) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        long total = connection.getContentLengthLong();
        File file = new File(downloadDir, DOWNLOAD_FILE_NAME);
        try (InputStream in = connection.getInputStream()) {
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long received = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    received += n;
                    progress.apply(received, total);
                }
            }
        }
        return file;
    }

    /** Unzips into destination, emptying it first when clearDestination is true. */
    public static void unzipFile(File zip, String destination, boolean clearDestination) throws IOException {
        if (clearDestination) {
            deleteFileOrFolderSilently(new File(destination));
        }
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File file = new File(destination, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    write(in, file);
                }
            }
        }
    }

    /** Copies the tree, leaving out each file, at any depth, that the filter refuses. */
    public static void copyDirectoryContents(String from, String to, Predicate<File> filter) throws IOException {
        copy(new File(from), new File(to), filter, true);
    }

    /** Overlays the tree; files already at the destination are replaced only when replace is true. */
    public static void copyDirectoryContents(String from, String to, boolean replace) throws IOException {
        copy(new File(from), new File(to), file -> true, replace);
    }

    private static void copy(File from, File to, Predicate<File> filter, boolean replace) throws IOException {
        File[] children = from.listFiles();
        if (children == null) {
            return;
        }
        to.mkdirs();
        for (File child : children) {
            File target = new File(to, child.getName());
            if (child.isDirectory()) {
                copy(child, target, filter, replace);
            } else if (filter.test(child) && (replace || !target.exists())) {
                copyFileIfExists(child, target);
            }
        }
    }

    /** Writes the stream to folder/relativePath and closes it; returns the path written. */
    public static String copyStreamToFile(InputStream in, String folder, String relativePath) throws IOException {
        File file = new File(folder, relativePath);
        try (InputStream stream = in) {
            write(stream, file);
        }
        return file.getPath();
    }

    private static void write(InputStream in, File file) throws IOException {
        file.getParentFile().mkdirs();
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Copies a file over any file at to, with a fresh modification time; false when from is missing. */
    public static boolean copyFileIfExists(File from, File to) throws IOException {
        if (!from.isFile()) {
            return false;
        }
        to.getParentFile().mkdirs();
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    public static String readFileToString(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    public static boolean fileAtPathExists(String path) {
        return new File(path).exists();
    }

    public static void createDirectoryAtPath(String path) {
        new File(path).mkdirs();
    }

    public static void deleteDirectoryAtPath(String path) {
        deleteFileOrFolderSilently(new File(path));
    }

    public static void deleteFileAtPathSilently(String path) {
        deleteFileOrFolderSilently(new File(path));
    }

    /** Deletes a file, or a folder with all it holds; failures are ignored. */
    public static void deleteFileOrFolderSilently(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileOrFolderSilently(child);
            }
        }
        file.delete();
    }

    public static String appendPathComponent(String basePath, String component) {
        return new File(basePath, component).getPath();
    }

    public static String appendPathComponents(String basePath, String... components) {
        String path = basePath;
        for (String component : components) {
            path = appendPathComponent(path, component);
        }
        return path;
    }
}
