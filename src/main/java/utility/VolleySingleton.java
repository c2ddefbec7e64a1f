package utility;

import android.graphics.Bitmap;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the app, and an ImageLoader that reads its pictures through it.
 */
public class VolleySingleton {

	private static VolleySingleton sInstance;
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;

	private VolleySingleton() {
		mRequestQueue = Volley.newRequestQueue(MyApplication.getAppContext());
		// The ImageCache keeps nothing, so the request queue's cache, which ActAddInfo clears
		// after an upload, is the only copy of a loaded picture.
		mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
			@Override
			public Bitmap getBitmap(String url) {
				return null;
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
			}
		});
	}

	public static VolleySingleton getsInstance() {
		if (sInstance == null)
			sInstance = new VolleySingleton();
		return sInstance;
	}

	public RequestQueue getRequestQueue() {
		return mRequestQueue;
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}
}
