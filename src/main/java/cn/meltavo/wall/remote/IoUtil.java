/*
 * Provides blocking HTTP helpers: a GET that turns any IOException into null, and a POST of raw
 * bytes that lets IOException through. Both read the whole response body into memory and
 * disconnect afterwards, whether the read succeeded or not.
 */
package cn.meltavo.wall.remote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class IoUtil {

	/** 下载一个地址的内容，失败时返回 null。 */
	public static byte[] getBytesByURL(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Allows 10 s to connect and 30 s between reads, so a stalled download ends as null
			// rather than hanging.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			try {
				return readAll(conn.getInputStream());
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** POSTs the body and returns the answer's body; readTimeout 0 waits as long as the server holds it. */
	static byte[] post(URL url, byte[] body, int readTimeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(readTimeout);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			// Fixed-length streaming sends a Content-Length of body.length and streams the bytes
			// instead of buffering them first.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			// Closing the output stream completes the request body before getInputStream waits for
			// the answer.
			out.close();
			return readAll(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// Loops until read returns -1 at end of stream; with a non-empty buffer, read never
			// returns 0.
			while ((n = in.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			return bos.toByteArray();
		} finally {
			in.close();
		}
	}
}
