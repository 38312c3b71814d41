// Stand-in for AppGallery Connect's AGConnectServicesConfig (only the members this app calls).
package com.huawei.agconnect.config;

import android.content.Context;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.json.JSONException;
import org.json.JSONObject;

/** Reads the app's assets/agconnect-services.json. */
public class AGConnectServicesConfig {
    private final JSONObject json;

    private AGConnectServicesConfig(JSONObject json) { this.json = json; }

    public static AGConnectServicesConfig fromContext(Context context) {
        try (InputStream in = context.getAssets().open("agconnect-services.json")) {
            return new AGConnectServicesConfig(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            return new AGConnectServicesConfig(null);
        }
    }

    /** Path segments separated by '/', e.g. "client/app_id"; null if the file or key is missing. */
    public String getString(String path) {
        Object node = json;
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                node = node instanceof JSONObject ? ((JSONObject) node).opt(segment) : null;
            }
        }
        return node == null || node == JSONObject.NULL ? null : node.toString();
    }
}
