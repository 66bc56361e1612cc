/*
 * Keeps the latest JSON object handed over by the base class through onLoad or onUpdate, and
 * answers lookups against it. When no JSON has arrived yet or it is empty, each getter returns a
 * fixed default instead.
 */
package com.melrara.wifimaster.Hybrid.struct;

import android.content.Context;

import com.elbebex.core.config.AbstractConfig;

import org.json.JSONObject;

public class TInitConfig extends AbstractConfig {

    /**
     * Null until the first onLoad or onUpdate call; each of those calls replaces the whole object.
     */
    private JSONObject configJson;

    public TInitConfig(Context context) {
        super(context);
    }

    @Override
    protected void onLoad(JSONObject jsonObject) {
        configJson = jsonObject;
    }

    @Override
    protected void onUpdate(JSONObject jsonObject) {
        configJson = jsonObject;
    }

    public String getStartImg() {
        if (configJson == null || configJson.length() == 0) {
            return "";
        } else {
            return configJson.optString("startimg");
        }
    }

    public String getFaqPath() {
        if (configJson == null || configJson.length() == 0) {
            return "/dist/view/h5_faq.html";
        }

        // A faqpath object that exists but has no path key yields an empty string from optString,
        // not the default path.
        JSONObject obj = configJson.optJSONObject("faqpath");
        if (obj == null || obj.length() == 0) {
            return "/dist/view/h5_faq.html";
        } else {
            return obj.optString("path");
        }
    }

    public String getPreviewPath() {
        if (configJson == null || configJson.length() == 0) {
            return "/dist/view/h5_preview.html";
        }

        JSONObject obj = configJson.optJSONObject("previewpath");
        if (obj == null || obj.length() == 0) {
            return "/dist/view/h5_preview.html";
        } else {
            return obj.optString("path");
        }
    }

    /**
     * For getFlag("x", false) the JSON must look like {"x":{"x":true}}; if any level is missing or
     * empty, def is returned.
     */
    public boolean getFlag(String key, boolean def) {
        if (configJson == null || configJson.length() == 0) {
            return def;
        }

        // the flag is read from a nested object stored under the same key
        JSONObject obj = configJson.optJSONObject(key);
        if (obj == null || obj.length() == 0) {
            return def;
        } else {
            return obj.optBoolean(key, def);
        }
    }

}
