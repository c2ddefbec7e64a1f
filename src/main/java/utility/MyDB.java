package utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * The app's local store. Files in the app's private storage: "latest_polls" and "my_polls" hold
 * JSON arrays of polls, "answered_poll" a JSON object of poll id to chosen option. Preferences:
 * "userInfo", the signed-in user as JSON, and "UNREPORTED_IDs", the answers not sent yet.
 */
public class MyDB {

	/** The file's text, or "" when it is missing. */
	public static String readFile(Context con, String name) {
		try {
			return new String(HttpManager.readAll(con.openFileInput(name)), "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	public static void writeFile(Context con, String name, String text) {
		try {
			FileOutputStream out = con.openFileOutput(name, Context.MODE_PRIVATE);
			out.write(text.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Creates an empty file, leaving an existing one alone. */
	public static void createFile(Context con, String name) {
		if (!con.getFileStreamPath(name).exists())
			writeFile(con, name, "");
	}

	/** {1, chosen option} when the poll is answered, else {0, 0}. */
	public static int[] checkIfAlreadyAnswered(Context con, String pollId) {
		JSONObject jo = JSC.strToJOb(readFile(con, "answered_poll"));
		if (jo.has(pollId))
			return new int[]{1, JSC.getJInt(jo, pollId)};
		return new int[]{0, 0};
	}

	public static void saveMarkedPoll(Context con, String pollId, int option) {
		JSONObject jo = JSC.putJObject(JSC.strToJOb(readFile(con, "answered_poll")), pollId, option);
		writeFile(con, "answered_poll", jo.toString());
	}

	public static void storeInReportNotSent(SharedPreferences sp, String pollId, int option) {
		JSONObject jo = JSC.putJObject(JSC.strToJOb(sp.getString("UNREPORTED_IDs", "{}")), pollId, option);
		sp.edit().putString("UNREPORTED_IDs", jo.toString()).commit();
	}

	public static void removeFromReportNotSent(SharedPreferences sp, String pollId) {
		JSONObject jo = JSC.strToJOb(sp.getString("UNREPORTED_IDs", "{}"));
		jo.remove(pollId);
		sp.edit().putString("UNREPORTED_IDs", jo.toString()).commit();
	}

	public static String getUserPersonalString(SharedPreferences sp, String key) {
		return JSC.getJString(JSC.strToJOb(sp.getString("userInfo", "{}")), key);
	}

	public static int getUserPersonalInt(SharedPreferences sp, String key) {
		return JSC.getJInt(JSC.strToJOb(sp.getString("userInfo", "{}")), key);
	}

	/** Sets one field of "userInfo"; value is a String or an int. */
	public static void setUserPersonalString(SharedPreferences sp, String key, Object value) {
		JSONObject jo = JSC.putJObject(JSC.strToJOb(sp.getString("userInfo", "{}")), key, value);
		sp.edit().putString("userInfo", jo.toString()).commit();
	}

	public static void givePoints(SharedPreferences sp, int points) {
		setUserPersonalString(sp, "points", getUserPersonalInt(sp, "points") + points);
	}

	/** Writes the bitmap as HttpManager.PATH_SD_IMAGE + uid + ".jpg". */
	public static void saveImage(String uid, Bitmap bitmap) throws IOException {
		File file = new File(HttpManager.PATH_SD_IMAGE, uid + ".jpg");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
	}
}
