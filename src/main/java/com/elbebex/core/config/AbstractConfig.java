/*
 * Base type for typed configurations: subclasses implement onLoad and onUpdate to copy fields out
 * of a configuration's JSON. The constructor sets up nothing, so fields start at the subclass's
 * own initial values.
 */
package com.elbebex.core.config;

import android.content.Context;

import org.json.JSONObject;

/**
 * A named configuration as a typed object: the subclass reads the configuration's JSON when it is loaded
 * (onLoad) and when a newer one comes (onUpdate); made without either, it keeps its defaults.
 */
public abstract class AbstractConfig {

    public AbstractConfig(Context context) {
    }

    protected abstract void onLoad(JSONObject jsonObject);

    protected abstract void onUpdate(JSONObject jsonObject);
}
