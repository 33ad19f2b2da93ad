// Stand-in for the lazy-list library's Utils, which no package registry serves: the one member that
// the app calls.
package com.fedorvlasov.lazylist;

import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

	public static void CopyStream(InputStream is, OutputStream os) {
		final int BufferSize = 4096;
		try {
			byte[] Bytes = new byte[BufferSize];
			int Count;
			while ((Count = is.read(Bytes, 0, BufferSize)) != -1)
				os.write(Bytes, 0, Count);
		} catch (Exception ex) {
		}
	}
}
