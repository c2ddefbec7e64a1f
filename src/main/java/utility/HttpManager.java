package utility;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Talks to the app's web server: every query goes to one address, and pictures are kept under
 * profile_pics/ there.
 */
public class HttpManager {

	private static final String URL_SERVER = "http://poll.example/";
	/** Where pictures are kept on the device, as "user id".jpg. */
	public static final String PATH_SD_IMAGE =
			Environment.getExternalStorageDirectory().getAbsolutePath() + "/Polls/profile_pics/";
	/** Where a picked picture is written before it is uploaded. */
	public static final String PATH_TEMP_SD_IMAGE =
			Environment.getExternalStorageDirectory().getAbsolutePath() + "/Polls/temp/";

	/**
	 * POSTs the form-encoded params, such as "q=7&_id=3", and returns the body of the answer, or
	 * null when there is none.
	 */
	public static String getData(String params) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(URL_SERVER + "api").openConnection();
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			return new String(send(con, params.getBytes("UTF-8")), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends PATH_TEMP_SD_IMAGE/fileName, which the server keeps as profile_pics/fileName. Returns
	 * 0 when done, 1 when the file is missing, 3 on a malformed URL and 4 on any other exception.
	 */
	public static int uploadImage(String fileName) {
		File file = new File(PATH_TEMP_SD_IMAGE, fileName);
		if (!file.isFile())
			return 1;
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(URL_SERVER + "profile_pics/" + fileName).openConnection();
			con.setRequestProperty("Content-Type", "image/jpeg");
			send(con, readAll(new FileInputStream(file)));
			return 0;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return 3;
		} catch (Exception e) {
			e.printStackTrace();
			return 4;
		}
	}

	private static byte[] send(HttpURLConnection con, byte[] body) throws IOException {
		try {
			con.setConnectTimeout(15000);
			con.setReadTimeout(15000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			OutputStream out = con.getOutputStream();
			out.write(body);
			out.close();
			return readAll(con.getInputStream());
		} finally {
			con.disconnect();
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				bytes.write(buffer, 0, n);
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}
}
