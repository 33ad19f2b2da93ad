// Stand-in for the lazy-list library's FileCache, which no package registry serves: only the members
// that the app calls, written from its callers. Pages and images are files under the app's cache
// folder, named from their URL.
package com.fedorvlasov.lazylist;

import android.content.Context;

import java.io.File;

public class FileCache {

	private final File PageDir;
	private final File ImageDir;

	public FileCache(Context context) {
		File Root = new File(context.getCacheDir(), "lazylist");
		PageDir = new File(Root, "pages");
		ImageDir = new File(Root, "images");
		PageDir.mkdirs();
		ImageDir.mkdirs();
	}

	public File getPageFile(String url) {
		return new File(PageDir, FileName(url));
	}

	public File getImageFile(String url) {
		return new File(ImageDir, FileName(url));
	}

	public void clear() {
		for (File Dir : new File[] { PageDir, ImageDir }) {
			File[] Files = Dir.listFiles();
			if (Files != null)
				for (File F : Files)
					F.delete();
		}
	}

	private static String FileName(String url) {
		return Integer.toHexString(url.hashCode()) + "_" + url.length();
	}
}
