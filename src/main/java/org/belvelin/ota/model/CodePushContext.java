package org.belvelin.ota.model;

import org.json.JSONObject;

/** Where BundleManager.downloadPackage works and what it checks the update against. */
public class CodePushContext {
    private final JSONObject currentPackage;
    private final String currentPackageFolderPath;
    private final String newUpdateFolderPath;
    private final String newUpdateHash;
    private final String expectedBundleFileName;
    private final String baseBundlePath;
    private final String signaturePublicKey;

    /**
     * @param currentPackage         the current package's metadata, or null on a fresh install
     * @param baseBundlePath         a cached base bundle to patch, or null for the binary's bundle
     * @param signaturePublicKey     a PEM public key, or null when updates are not signed
     */
    public CodePushContext(JSONObject currentPackage, String currentPackageFolderPath, String newUpdateFolderPath,
                           String newUpdateHash, String expectedBundleFileName, String baseBundlePath,
                           String signaturePublicKey) {
        this.currentPackage = currentPackage;
        this.currentPackageFolderPath = currentPackageFolderPath;
        this.newUpdateFolderPath = newUpdateFolderPath;
        this.newUpdateHash = newUpdateHash;
        this.expectedBundleFileName = expectedBundleFileName;
        this.baseBundlePath = baseBundlePath;
        this.signaturePublicKey = signaturePublicKey;
    }

    public JSONObject getCurrentPackage() {
        return currentPackage;
    }

    public String getCurrentPackageFolderPath() {
        return currentPackageFolderPath;
    }

    public String getNewUpdateFolderPath() {
        return newUpdateFolderPath;
    }

    public String getNewUpdateHash() {
        return newUpdateHash;
    }

    public String getExpectedBundleFileName() {
        return expectedBundleFileName;
    }

    public String getBaseBundlePath() {
        return baseBundlePath;
    }

    public String getSignaturePublicKey() {
        return signaturePublicKey;
    }
}
