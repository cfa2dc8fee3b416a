// Stand-in for the panel protocol's payload helpers: builds the encrypted device request and decodes replies.
package com.welvonor.vu.player.player.parent.utils;

import org.json.JSONObject;

public class Security {

    /** Encrypted JSON {"mac_address", "app_version", "app_type"}; "" on failure. */
    public static String getStringData(String id, String version, String type) {
        try {
            JSONObject json = new JSONObject();
            json.put("mac_address", id);
            json.put("app_version", version);
            json.put("app_type", type);
            return SimpleCrypto.encrypt(json.toString());
        } catch (Exception e) {
            return "";
        }
    }

    /** The request body {"data": text}. */
    public static JSONObject getJsonData(String text) {
        JSONObject json = new JSONObject();
        try {
            json.put("data", text);
        } catch (Exception ignored) {
        }
        return json;
    }

    /** Decrypted reply text; null on failure. */
    public static String getDecodedString(String text) {
        return SimpleCrypto.decrypt(text);
    }
}
