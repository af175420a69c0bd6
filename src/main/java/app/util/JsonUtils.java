/*
 * Parses a JSON object string on each call to read one key. Invalid JSON is printed and reads as
 * absent, so getJsonValue returns null and hasJsonKey returns false; a key holding JSON null
 * returns JSONObject.NULL, not null.
 */
package app.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static Object getJsonValue(String jsonResponse, String key){
        Object value = null;
        try {
            JSONObject json = new JSONObject(jsonResponse);
            if(json.has(key)){
                value = json.get(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value;
    }

    public static boolean hasJsonKey(String jsonResponse, String key){
        boolean value = false;
        try {
            JSONObject json = new JSONObject(jsonResponse);
            value = json.has(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value;
    }
}
