package org.belvelin.ota;

import android.content.Context;
import android.content.res.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The update content inside the app binary: its assets, and the native resources that the bundle's
 * images were packed into, listed in the asset {@link #RESOURCES_ASSET} with their paths inside an
 * update package and the folder hash of those files.
 */
public class NativeBundleManager {
    public static final String RESOURCES_ASSET = "CodePushResources.json";

    private final Context context;

    public NativeBundleManager(Context context) {
        this.context = context;
    }

    public InputStream getAsset(String fileName) throws IOException {
        return context.getAssets().open(fileName);
    }

    /** A new map on each call, from each native resource to its path inside an update package. */
    public Map<NativeResourceKey, String> getResources() throws JSONException, IOException {
        JSONArray list = readResourcesAsset().getJSONArray("resources");
        Map<NativeResourceKey, String> resources = new LinkedHashMap<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject resource = list.getJSONObject(i);
            resources.put(new NativeResourceKey(resource.getString("name"), resource.getString("defType"),
                    resource.getInt("density")), resource.getString("path"));
        }
        return resources;
    }

    /** The resource's own bytes at the given density. */
    public InputStream getResource(String name, String defType, int density) {
        int id = context.getResources().getIdentifier(name, defType, context.getPackageName());
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.densityDpi = density;
        return context.createConfigurationContext(configuration).getResources().openRawResource(id);
    }

    /** The folder hash of the listed resources laid out at their package paths. */
    public String getAssetsHash() throws JSONException, IOException {
        return readResourcesAsset().getString("assetsHash");
    }

    private JSONObject readResourcesAsset() throws JSONException, IOException {
        try (InputStream in = getAsset(RESOURCES_ASSET)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static class NativeResourceKey {
        private final String name;
        private final String defType;
        private final int density;

        public NativeResourceKey(String name, String defType, int density) {
            this.name = name;
            this.defType = defType;
            this.density = density;
        }

        public String getName() {
            return name;
        }

        public String getDefType() {
            return defType;
        }

        public int getDensity() {
            return density;
        }
    }
}
