package org.belvelin.ota.model;

import org.belvelin.ota.BundleManager;
import org.json.JSONObject;

/** An update as the server describes it; a field that is absent or null reads as null. */
public class UpdatePackage {
    private final JSONObject update;

    public UpdatePackage(JSONObject update) {
        this.update = update;
    }

    public String getDownloadUrl() {
        return get("downloadUrl");
    }

    public String getBundleDiffBlobUrl() {
        return get("bundleDiffBlobUrl");
    }

    public String getAssetDownloadUrl() {
        return get("assetDownloadUrl");
    }

    public String getAssetHash() {
        return get(BundleManager.CODE_PUSH_ASSET_HASH);
    }

    private String get(String name) {
        return update.isNull(name) ? null : update.optString(name);
    }
}
