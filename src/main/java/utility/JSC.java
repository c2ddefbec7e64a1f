package utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers that never throw: bad or missing input gives an empty object or array, and a
 * missing key gives "", 0 or false.
 */
public class JSC {

	public static JSONObject strToJOb(String s) {
		try {
			return new JSONObject(s);
		} catch (JSONException | NullPointerException e) {
			return new JSONObject();
		}
	}

	public static JSONArray strToJAr(String s) {
		try {
			return new JSONArray(s);
		} catch (JSONException | NullPointerException e) {
			return new JSONArray();
		}
	}

	/** A nested object or array comes back as its JSON text. */
	public static String getJString(JSONObject jo, String key) {
		return jo.optString(key, "");
	}

	public static int getJInt(JSONObject jo, String key) {
		return jo.optInt(key, 0);
	}

	public static boolean getJBoolean(JSONObject jo, String key) {
		return jo.optBoolean(key, false);
	}

	public static JSONObject jArrToObj(JSONArray ja, int i) {
		JSONObject jo = ja.optJSONObject(i);
		return jo == null ? new JSONObject() : jo;
	}

	public static String jArrToString(JSONArray ja, int i) {
		return ja.optString(i, "");
	}

	public static int jArrToInt(JSONArray ja, int i) {
		return ja.optInt(i, 0);
	}

	/** A new array with a's items, then b's. */
	public static JSONArray mergeJArray(JSONArray a, JSONArray b) {
		JSONArray ja = new JSONArray();
		for (int i = 0; i < a.length(); i++)
			ja.put(a.opt(i));
		for (int i = 0; i < b.length(); i++)
			ja.put(b.opt(i));
		return ja;
	}

	/** A new array without item i. */
	public static JSONArray removeJObj(JSONArray ja, int i) {
		JSONArray kept = new JSONArray();
		for (int j = 0; j < ja.length(); j++)
			if (j != i)
				kept.put(ja.opt(j));
		return kept;
	}

	public static JSONObject putJObject(JSONObject jo, String key, Object value) {
		try {
			jo.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}
}
