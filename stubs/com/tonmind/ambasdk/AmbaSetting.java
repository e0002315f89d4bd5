package com.tonmind.ambasdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the LITE camera SDK's settings snapshot (see AmbaSDK): the camera's settings by name.
 */
public class AmbaSetting {
    private final JSONObject values = new JSONObject();

    void put(String name, Object value) throws JSONException {
        values.put(name, value);
    }

    public Object get(String name) {
        return values.opt(name);
    }

    public String getString(String name) {
        return values.optString(name, null);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
