/*
 * Reads named configurations as JSON objects from one private preferences file. getInstance builds
 * a new manager on each call, and getConfig parses the stored string every time, answering null
 * for a missing name or for text that isn't a JSON object.
 */
package com.elbebex.core.config;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's named configurations (JSON objects such as "wvsettings"), kept in their own preferences
 * file; a name with no stored configuration has none (null).
 */
public class ConfigurationManager {

    private static final String FILE = "wk_config";
    private final SharedPreferences prefs;

    private ConfigurationManager(Context context) {
        // Taking the application context means the manager never holds onto an activity that was
        // passed in.
        prefs = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static ConfigurationManager getInstance(Context context) {
        // Nothing is cached: every call makes a new manager, though all of them read the same
        // preferences file.
        return new ConfigurationManager(context);
    }

    public JSONObject getConfig(String name) {
        String json = prefs.getString(name, null);
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            // Malformed JSON is treated the same as no configuration at all.
            return null;
        }
    }

    /**
     * A named configuration as a typed object (an AbstractConfig that the configuration service makes and
     * keeps up to date). No such service runs in this app, so no name has one (null): each caller builds
     * its own object, which keeps its defaults.
     */
    public Object getConfigObject(String name) {
        return null;
    }
}
