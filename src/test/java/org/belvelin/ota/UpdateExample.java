/*
 * Drives one over-the-air update from a JSON description named by the update system property,
 * under Robolectric with log output sent to standard out. It reads the optional current package
 * and looks up a base bundle in a cache. It passes both, with the new folder, package hash, bundle
 * name and optional public key, to BundleManager.downloadPackage. A rejected download is printed
 * and ends the run without failing the test. On success it hashes the new folder, writes the
 * update JSON into it, saves the new bundle to the base cache under the package hash and lists the
 * folder's files.
 */
package org.belvelin.ota;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import com.microsoft.codepush.react.BaseBundleStore;
import org.belvelin.ota.model.CodePushContext;
import org.belvelin.ota.model.UpdatePackage;
import org.belvelin.ota.utils.FileUtils;
import org.belvelin.ota.utils.HashUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's example: applies the update that the JSON file -Dupdate=FILE describes, as the app's
 * update code does. Run it with: mvn -q test -Dtest=UpdateExample -Dupdate=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {

    @Test
    public void applyUpdate() throws Exception {
        ShadowLog.stream = System.out;
        JSONObject input = BundleManager.getJsonObjectFromFile(System.getProperty("update"));
        JSONObject update = input.getJSONObject("update");
        String work = System.getProperty("java.io.tmpdir") + "/ota-example";
        BundleManager manager = new BundleManager(RuntimeEnvironment.getApplication(), work + "/download", work + "/unzip");

        String currentFolder = input.optString("currentPackageFolder", null);
        JSONObject currentPackage = null;
        // A current package is read only when its folder is given and already holds the package
        // file; otherwise currentPackage stays null.
        if (currentFolder != null && new File(currentFolder, BundleManager.PACKAGE_FILE_NAME).exists()) {
            currentPackage = BundleManager.getJsonObjectFromFile(currentFolder + "/" + BundleManager.PACKAGE_FILE_NAME);
        }
        BaseBundleStore store = new BaseBundleStore(input.getString("baseBundleCache"));
        File base = store.lookup(input.optString("baseEntry", null));
        String newFolder = input.getString("newPackageFolder");
        String bundleFileName = input.getString("bundleFileName");
        String packageHash = update.getString("packageHash");
        // When the store finds no base entry, the context gets a null base path instead of a file
        // path.
        CodePushContext context = new CodePushContext(currentPackage, currentFolder, newFolder, packageHash,
                bundleFileName, base == null ? null : base.getPath(), input.optString("publicKey", null));

        try {
            manager.downloadPackage(new UpdatePackage(update), context, (received, total) -> {
                System.out.println("Downloaded " + received + " of " + total + " bytes");
                return null;
            });
        } catch (RuntimeException | IOException e) {
            System.out.println("Update rejected: " + e);
            return;
        }
        // The hash is taken before the package file is written, which keeps that file out of it,
        // as the final printed label says.
        String folderHash = HashUtils.getFolderHash(newFolder);
        Files.writeString(Path.of(newFolder, BundleManager.PACKAGE_FILE_NAME), update.toString(2));
        File bundle = new File(FileUtils.appendPathComponents(newFolder, BundleManager.CODE_PUSH_FOLDER_PREFIX, bundleFileName));
        System.out.println("Base bundle saved as " + packageHash + ": " + store.save(bundle, packageHash));
        System.out.println("New package in " + newFolder + ":");
        // Try-with-resources closes the walk stream, and the listing includes the package file
        // written above.
        try (Stream<Path> files = Files.walk(Path.of(newFolder)).filter(Files::isRegularFile)) {
            files.forEach(file -> System.out.println("  " + Path.of(newFolder).relativize(file) + " (" + file.toFile().length() + " bytes)"));
        }
        System.out.println("Folder hash, before app.json was written: " + folderHash);
    }
}
