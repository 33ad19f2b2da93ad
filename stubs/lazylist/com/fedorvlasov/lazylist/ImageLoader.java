// Stand-in for the lazy-list library's ImageLoader, which no package registry serves: only the
// members that the app calls, written from its callers. Images are fetched one at a time on a
// background thread, kept in the FileCache and set on their view on the UI thread.
package com.fedorvlasov.lazylist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageLoader {

	private final FileCache Cache;
	private final Handler UiHandler = new Handler(Looper.getMainLooper());
	private final ThreadPoolExecutor Loader = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

	public ImageLoader(FileCache fileCache) {
		Cache = fileCache;
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		Loader.execute(new Runnable() {
			public void run() {
				final Bitmap TheBitmap = GetBitmap(url);
				if (TheBitmap != null)
					UiHandler.post(new Runnable() {
						public void run() {
							// The bitmap is set even if the view has since been given another URL.
							// The lazy-list library's ImageLoader instead skips views that were
							// reused for a different URL.
							imageView.setImageBitmap(TheBitmap);
						}
					});
			}
		});
	}

	/**
	 * Drops the loads still waiting; the one running finishes.
	 */
	public void ClearQueue() {
		Loader.getQueue().clear();
	}

	private Bitmap GetBitmap(String url) {
		File ImageFile = Cache.getImageFile(url);
		try {
			if (!ImageFile.exists()) {
				HttpURLConnection Conn = (HttpURLConnection) new URL(url).openConnection();
				InputStream is = Conn.getInputStream();
				OutputStream os = new FileOutputStream(ImageFile);
				Utils.CopyStream(is, os);
				os.close();
				is.close();
			}
			return BitmapFactory.decodeFile(ImageFile.getPath());
		} catch (Exception e) {
			ImageFile.delete();
			return null;
		}
	}
}
