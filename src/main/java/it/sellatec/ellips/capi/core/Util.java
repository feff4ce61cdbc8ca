package it.sellatec.ellips.capi.core;

import java.io.Closeable;
import java.io.IOException;

import org.bouncycastle.util.encoders.Base64;

public final class Util {

	private Util() {
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			// nothing to do
		}
	}

	public static byte[] base64Encode(byte[] data) {
		return Base64.encode(data);
	}

	public static String base64EncodeStr(byte[] data) {
		return Base64.toBase64String(data);
	}

	/**
	 * The path of target below basePath, both written with the given separator, or null when target
	 * does not lie below basePath.
	 */
	public static String getRelativePath(String basePath, String targetPath, String separator) {
		String base = basePath.endsWith(separator) ? basePath : basePath + separator;
		if (!targetPath.startsWith(base) || targetPath.length() == base.length()) {
			return null;
		}
		return targetPath.substring(base.length());
	}
}
