/*
 * Assembles a new update folder from a downloaded package. downloadPackage first empties the
 * target folder, and when the package has a bundle diff URL it gathers assets with downloadAssets
 * and then patches a base bundle with applyBundleDiff. It then hashes the folder and compares the
 * result with the expected update hash. On a mismatch it downloads the full package, and a diff
 * manifest inside it can pull unchanged files from the current package or from the binary's native
 * resources. Signature checks and a final folder hash check run last. The instance's download and
 * scratch unzip paths are shared by every download step.
 */
package org.belvelin.ota;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.belvelin.ota.exceptions.CodePushInvalidUpdateException;
import org.belvelin.ota.exceptions.CodePushMalformedDataException;
import org.belvelin.ota.exceptions.CodePushUnknownException;
import org.belvelin.ota.model.CodePushContext;
import org.belvelin.ota.model.UpdatePackage;
import org.belvelin.ota.utils.FileUtils;
import org.belvelin.ota.utils.HashUtils;
import org.belvelin.ota.utils.SignatureUtils;

public class BundleManager {
    public static final String PACKAGE_FILE_NAME = "app.json";
    public static final String CODE_PUSH_ASSET_HASH = "assetHash";
    /**
     * Name of the manifest inside an unzipped archive; its "deletedFiles" array lists relative
     * paths to drop from the reused files.
     */
    public static final String DIFF_MANIFEST_FILE_NAME = "hotcodepush.json";
    public static final String DIFF_UPDATE_BUNDLE_PATCH = "diff.patch";
    /**
     * Looked up under the CodePush subfolder of a package, never at the package root.
     */
    public static final String BUNDLE_JWT_FILE = ".codepushrelease";
    public static final String CODE_PUSH_FOLDER_PREFIX = "CodePush";
    /**
     * File name given to the binary's bundle asset when it is written into the scratch folder to
     * serve as the patch base.
     */
    public static final String DIFF_UPDATE_BASE_BUNDLE_NAME = "baseBundle";

    /**
     * Source of the binary's resources, its asset hash and its bundle asset, used whenever no
     * current package can supply files.
     */
    public final NativeBundleManager nativeBundleManager;

    public final String downloadDirPath;
    /**
     * Scratch folder reused by downloadAssets, applyBundleDiff and the full-package fallback.
     */
    public final String unzipFolderPath;

    public BundleManager(Context context, String downloadDirPath, String unzipFolderPath) {
      this.nativeBundleManager = new NativeBundleManager(context);
      this.downloadDirPath = downloadDirPath;
      this.unzipFolderPath = unzipFolderPath;
    }

    /**
     * Copies every file of the current package except app.json into the new folder, then removes
     * each manifest-listed path from that copy. The deletions run after the copy because they
     * target the copied files. A null or missing current folder only logs and returns, leaving the
     * new folder untouched.
     */
    public static void copyNecessaryFilesFromCurrentPackage(String diffManifestFilePath,
                                                            String currentPackageFolderPath,
                                                            String newPackageFolderPath) throws IOException {
        if (currentPackageFolderPath == null || !new File(currentPackageFolderPath).exists()) {
            CodePushLog.log("Unable to copy files from current package during diff update, because currentPackageFolderPath is invalid.");
            return;
        }
        List<String> ignoredFiles = Arrays.asList(PACKAGE_FILE_NAME);
        FileUtils.copyDirectoryContents(
                currentPackageFolderPath,
                newPackageFolderPath,
                file -> !ignoredFiles.contains(file.getName())
        );
        // A malformed manifest throws CodePushMalformedDataException. A manifest without a
        // "deletedFiles" array throws a JSONException, which the catch below wraps.
        JSONObject manifestFileObject = getJsonObjectFromFile(diffManifestFilePath);
        try {
            JSONArray deletedFiles = manifestFileObject.getJSONArray("deletedFiles");
            for (int i = 0; i < deletedFiles.length(); i++) {
                String fileNameToBeDeleted = deletedFiles.getString(i);
                File fileToBeDeleted = new File(newPackageFolderPath, fileNameToBeDeleted);
                // An entry such as "../other/file" resolves outside the new folder and is skipped
                // instead of deleted.
                if (!isInsideFolder(new File(newPackageFolderPath), fileToBeDeleted)) {
                    CodePushLog.log("Skipping deleted file outside of the package folder: " + fileNameToBeDeleted);
                    continue;
                }
                if (fileToBeDeleted.exists()) fileToBeDeleted.delete();
            }
        } catch (JSONException e) {
            throw new CodePushUnknownException("Unable to copy files from current package during diff update", e);
        }
    }

    /**
     * The folder path gets a trailing separator before the prefix test, so "/data/pkg2/a" is not
     * taken as inside "/data/pkg". The folder itself also fails the test, since "/data/pkg" does
     * not start with "/data/pkg/". Canonical paths resolve any ".." segments before the
     * comparison.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    /**
     * Reads the whole file into one string. A parse failure is reported with the file path
     * attached.
     */
    public static JSONObject getJsonObjectFromFile(String filePath) throws IOException {
        String jsonContent = FileUtils.readFileToString(filePath);
        try {
            return new JSONObject(jsonContent);
        } catch (JSONException e) {
            throw new CodePushMalformedDataException(filePath, e);
        }
    }

    /**
     * Variant used when there is no current package on disk. It copies the binary's native
     * resources into the new folder, except those whose relative path appears in the manifest's
     * deletedFiles list.
     */
    public void copyNecessaryFilesFromNativePackage(String diffManifestFilePath, String newPackageFolderPath) {
        try {
            JSONObject manifestFileObject = getJsonObjectFromFile(diffManifestFilePath);

            JSONArray deletedFilesJson = manifestFileObject.getJSONArray("deletedFiles");
            Set<String> deletedFiles = IntStream.range(0, deletedFilesJson.length())
                    .mapToObj(deletedFilesJson::optString)
                    .collect(Collectors.toSet());

            Map<NativeBundleManager.NativeResourceKey, String> resources = nativeBundleManager.getResources();

            // Filtering happens before the loop, so deleted paths are never written. removeIf acts
            // directly on the map returned by getResources.
            resources.entrySet().removeIf(e -> deletedFiles.contains(e.getValue()));

            for (Map.Entry<NativeBundleManager.NativeResourceKey, String> entry : resources.entrySet()) {
                NativeBundleManager.NativeResourceKey resourceKey = entry.getKey();

                // Each resource is read as a stream and written to the new folder under its mapped
                // relative path.
                InputStream is = nativeBundleManager.getResource(
                        resourceKey.getName(),
                        resourceKey.getDefType(),
                        resourceKey.getDensity()
                );

                FileUtils.copyStreamToFile(
                        is,
                        newPackageFolderPath,
                        entry.getValue()
                );
            }
        } catch (JSONException | IOException e) {
            throw new CodePushUnknownException("Unable to copy files from current package during diff update", e);
        }
    }

    /**
     * Copies only the native resources whose relative path passes the predicate. downloadAssets
     * passes a predicate that accepts every path.
     */
    public void copyNecessaryFilesFromNativePackage(String newPackageFolderPath,
                                                    Predicate<String> inclusionPredicate) {
        try {
            Map<NativeBundleManager.NativeResourceKey, String> resources = nativeBundleManager.getResources();

            for (Map.Entry<NativeBundleManager.NativeResourceKey, String> entry : resources.entrySet()) {
                String resourceFilePath = entry.getValue();

                if (inclusionPredicate.test(resourceFilePath)) {
                    NativeBundleManager.NativeResourceKey resourceKey = entry.getKey();

                    InputStream is = nativeBundleManager.getResource(
                            resourceKey.getName(),
                            resourceKey.getDefType(),
                            resourceKey.getDensity()
                    );

                    FileUtils.copyStreamToFile(
                            is,
                            newPackageFolderPath,
                            resourceFilePath
                    );
                }
            }
        } catch (JSONException | IOException e) {
            throw new CodePushUnknownException("Unable to copy files from current package during diff update", e);
        }
    }

    /**
     * The order matters. The target folder is cleared, then the diff path runs when it applies,
     * then the folder hash decides whether the full package must replace it, and the signature and
     * hash checks run last on whatever was built.
     */
    public void downloadPackage(UpdatePackage updatePackage,
                                CodePushContext codePushContext,
                                BiFunction<Long, Long, Void> progressCallback) throws IOException {
        File downloadDir = new File(downloadDirPath);
        String currentPackageFolderPath = codePushContext.getCurrentPackageFolderPath();
        String newUpdateFolderPath = codePushContext.getNewUpdateFolderPath();
        String expectedBundleFileName = codePushContext.getExpectedBundleFileName();
        JSONObject currentPackage = codePushContext.getCurrentPackage();

        // Leftovers from an earlier attempt would otherwise end up in the folder hash.
        if (FileUtils.fileAtPathExists(newUpdateFolderPath)) {
            FileUtils.deleteDirectoryAtPath(newUpdateFolderPath);
        }

        if (!downloadDir.exists()) {
            FileUtils.createDirectoryAtPath(downloadDir.getPath());
        }

        // Without a diff URL nothing is written to the folder here, so the hash comparison below
        // decides whether the full package is fetched.
        if (updatePackage != null && updatePackage.getBundleDiffBlobUrl() != null) {
            // Assets
            downloadAssets(updatePackage, progressCallback, currentPackage, downloadDir, unzipFolderPath, currentPackageFolderPath, newUpdateFolderPath, expectedBundleFileName);
            applyBundleDiff(updatePackage, downloadDir, unzipFolderPath, expectedBundleFileName, newUpdateFolderPath, codePushContext.getBaseBundlePath());
        }

        // A failed patch or an incomplete asset copy shows up here as a hash mismatch, which
        // starts the full download.
        String packageHash = HashUtils.getFolderHash(newUpdateFolderPath);
        String newUpdateHash = codePushContext.getNewUpdateHash();

        if (!packageHash.equals(newUpdateHash)) {
            // Throws away the partial diff result before the full package is unpacked.
            FileUtils.deleteFileOrFolderSilently(new File(newUpdateFolderPath));

            File result = FileUtils.downloadDataFromUrl(updatePackage.getDownloadUrl(), downloadDir, progressCallback);

            FileUtils.unzipFile(result, unzipFolderPath, true);

            // The full archive can itself be a diff against the current package or the binary. Its
            // manifest is applied and then deleted, so it is not copied into the new folder.
            String partialUpdateFile = FileUtils.appendPathComponent(unzipFolderPath, DIFF_MANIFEST_FILE_NAME);

            if (FileUtils.fileAtPathExists(partialUpdateFile)) {
                if (currentPackageFolderPath != null) {
                    copyNecessaryFilesFromCurrentPackage(partialUpdateFile, currentPackageFolderPath, newUpdateFolderPath);
                    CodePushLog.log("Apply full bundle: copied from current package");
                } else {
                    copyNecessaryFilesFromNativePackage(partialUpdateFile, newUpdateFolderPath);
                    CodePushLog.log("Apply full bundle: copied from native package");
                }

                FileUtils.deleteFileAtPathSilently(partialUpdateFile);
            }

            // Runs after the manifest step, so files from the archive are written into the folder
            // after the reused ones.
            FileUtils.copyDirectoryContents(unzipFolderPath, newUpdateFolderPath, true);

            CodePushLog.log("Applied fallback full bundle");
        }

        String signaturePublicKey = codePushContext.getSignaturePublicKey();

        // There are four cases. A key with no JWT throws. A key with a JWT verifies the signature
        // against the expected hash. A JWT with no key only logs a warning. With neither, nothing
        // happens.
        boolean shouldVerifySignature = (signaturePublicKey != null);
        String bundleJWTPath = FileUtils.appendPathComponents(newUpdateFolderPath, CODE_PUSH_FOLDER_PREFIX, BUNDLE_JWT_FILE);
        boolean isSignatureInNewPackage = FileUtils.fileAtPathExists(bundleJWTPath);

        if (shouldVerifySignature && !isSignatureInNewPackage) {
            throw new CodePushInvalidUpdateException("Error! Public key was provided but there is no JWT signature within the app bundle.\n" +
                    "Possible reasons:\n" +
                    "1. The CodePush CLI version used does not support code signing.\n" +
                    "2. The update was released without the --privateKeyPath option.");
        }

        if (isSignatureInNewPackage) {
            if (shouldVerifySignature) {
                SignatureUtils.verifyUpdateSignature(bundleJWTPath, newUpdateHash, signaturePublicKey);
            } else {
                CodePushLog.log("Warning! JWT signature exists in the update but integrity check could not be performed because no public key is configured.");
            }
        }

        // Runs on every path, so a folder built by the diff path or the fallback must still match
        // the expected hash.
        HashUtils.verifyFolderHash(newUpdateFolderPath, newUpdateHash);
    }

    /**
     * Chooses where assets come from. Example: new hash A, current hash B, binary hash A gives
     * assetsChanged false and assetsFromBinary true, so all native resources are copied. New A
     * with current A reuses the current package's files. New C, matching neither, downloads the
     * assets if an asset URL exists.
     */
    public final void downloadAssets(UpdatePackage updatePackage, BiFunction<Long, Long, Void> progressCallback, JSONObject currentPackage, File downloadDir, String tmpUnzipFolderName, String currentPackageFolderPath, String newUpdateFolderPath, String bundleFileName) {
        try {
            String newUpdateAssetHash = null;
            if (updatePackage != null) {
                newUpdateAssetHash = updatePackage.getAssetHash();
            }
            String currentAssetHash = null;
            if (currentPackage != null) {
                currentAssetHash = currentPackage.optString(CODE_PUSH_ASSET_HASH, null);
            }
            String nativeAssetHash = nativeBundleManager.getAssetsHash();

            boolean shouldDownload = updatePackage != null && updatePackage.getAssetDownloadUrl() != null;
            // A null new hash counts as changed. Because assetsChanged is then true, the
            // assetsFromBinary expression short-circuits before it can call equals on null.
            boolean assetsChanged = newUpdateAssetHash == null
                    || (!newUpdateAssetHash.equals(currentAssetHash)
                    && !newUpdateAssetHash.equals(nativeAssetHash));
            // A new hash equal to the binary's but not the current one takes the binary's assets.
            boolean assetsFromBinary = !assetsChanged && !newUpdateAssetHash.equals(currentAssetHash);

            // Changed assets with no asset URL fall through to the reuse branches below.
            if (shouldDownload && assetsChanged) {
                File assetsResult = FileUtils.downloadDataFromUrl(updatePackage.getAssetDownloadUrl(), downloadDir, progressCallback);
                FileUtils.unzipFile(assetsResult, tmpUnzipFolderName, true);

                String assetsManifestPath = FileUtils.appendPathComponent(tmpUnzipFolderName, DIFF_MANIFEST_FILE_NAME);
                if (FileUtils.fileAtPathExists(assetsManifestPath)) {
                    if (currentPackageFolderPath != null) {
                        copyNecessaryFilesFromCurrentPackage(assetsManifestPath, currentPackageFolderPath, newUpdateFolderPath);
                    } else {
                        copyNecessaryFilesFromNativePackage(assetsManifestPath, newUpdateFolderPath);
                    }
                    FileUtils.deleteFileAtPathSilently(assetsManifestPath);
                }
                FileUtils.copyDirectoryContents(tmpUnzipFolderName, newUpdateFolderPath, true);
                CodePushLog.log("Downloaded assets");
                return;
            }

            if (!assetsFromBinary && currentPackageFolderPath != null && new File(currentPackageFolderPath).exists()) {
                // The bundle, JWT and app.json are left out here; the bundle is produced by
                // applyBundleDiff right after this method returns.
                Set<String> ignored = new HashSet<>(Arrays.asList(bundleFileName, BUNDLE_JWT_FILE, PACKAGE_FILE_NAME));
                FileUtils.copyDirectoryContents(
                        currentPackageFolderPath,
                        newUpdateFolderPath,
                        file -> !ignored.contains(file.getName())
                );
                CodePushLog.log("Assets unchanged; reused them from the current package");
            } else {
                // With no current package on disk, or the binary's assets asked for, every native
                // resource is copied out of the binary.
                copyNecessaryFilesFromNativePackage(newUpdateFolderPath, p -> true);
                CodePushLog.log("Assets unchanged; reused them from the binary");
            }
        } catch (Throwable t) {
            // Lets checked exceptions such as IOException reach the caller unchanged, even though
            // this method does not declare them.
            throw sneakyThrow(t);
        }
    }

    /**
     * Downloads the diff archive without progress reporting and unzips it into the scratch folder.
     * It then patches a base into CodePush/<bundleFileName> in the new folder. The base is the
     * cached baseBundlePath when one is given; otherwise the binary's bundle asset is first copied
     * into the scratch folder.
     */
    public final void applyBundleDiff(UpdatePackage updatePackage, File downloadDir, String tmpUnzipFolderName, String bundleFileName, String newUpdateFolderPath, String baseBundlePath) {
        try {
            File targetFile = FileUtils.downloadDataFromUrl(updatePackage.getBundleDiffBlobUrl(), downloadDir, (received, total) -> null);

            FileUtils.unzipFile(targetFile, tmpUnzipFolderName, true);

            String baseSource = baseBundlePath != null
                    ? baseBundlePath
                    : FileUtils.copyStreamToFile(
                    nativeBundleManager.getAsset(bundleFileName),
                    tmpUnzipFolderName,
                    DIFF_UPDATE_BASE_BUNDLE_NAME
            );

            String diffFilePath = FileUtils.appendPathComponents(tmpUnzipFolderName, DIFF_UPDATE_BUNDLE_PATCH);
            String targetFilePath = FileUtils.appendPathComponents(newUpdateFolderPath, CODE_PUSH_FOLDER_PREFIX, bundleFileName);

            // A return code of 0 is treated as success. Any other value leaves the target to the
            // hash check in downloadPackage.
            int patchCode = BelvelinPatch.patch(baseSource, diffFilePath, targetFilePath);
            if (patchCode == 0) {
                // copy the jwt file from temp dir to the default location
                File srcJwtFile = new File(FileUtils.appendPathComponent(FileUtils.appendPathComponent(tmpUnzipFolderName, CODE_PUSH_FOLDER_PREFIX), BUNDLE_JWT_FILE));
                File dstJwtFile = new File(FileUtils.appendPathComponent(FileUtils.appendPathComponent(newUpdateFolderPath, CODE_PUSH_FOLDER_PREFIX), BUNDLE_JWT_FILE));
                // The JWT in the diff archive is optional, so its copy only happens when the file
                // exists.
                FileUtils.copyFileIfExists(srcJwtFile, dstJwtFile);

                FileUtils.deleteFileAtPathSilently(tmpUnzipFolderName);
                CodePushLog.log("Applied bundle diff");
            } else {
                // patching failed; the folder hash check in downloadPackage then falls back to the full bundle
                CodePushLog.log("Bundle diff patch failed with code " + patchCode + "; falling back to full bundle.");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Rethrows the given throwable unchanged, even when it is a checked exception. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast is unchecked because of type erasure, so the original throwable is rethrown as
        // is. The RuntimeException return type lets callers write "throw sneakyThrow(t)" so the
        // compiler sees the method end there.
        throw (T) throwable;
    }

}
