/*
 * Stand-in for Capacitor (the web bridge is not available here): one call from the web page,
 * with its options, resolved once to the page's listener.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {
    /** What the web page does with a resolved call. */
    public interface Listener {
        void resolved(JSObject result);
    }

    private final JSObject data;
    private final Listener listener;

    public PluginCall(JSObject data, Listener listener) {
        this.data = data;
        this.listener = listener;
    }

    public String getString(String name) {
        return data.has(name) && !data.isNull(name) ? data.optString(name) : null;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object v = data.opt(name);
        return v instanceof Number ? ((Number) v).intValue() : defaultValue;
    }

    public Float getFloat(String name, Float defaultValue) {
        Object v = data.opt(name);
        return v instanceof Number ? ((Number) v).floatValue() : defaultValue;
    }

    public JSObject getObject(String name) {
        JSONObject v = data.optJSONObject(name);
        try {
            return v == null ? null : new JSObject(v.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public void resolve(JSObject result) {
        listener.resolved(result);
    }
}
