/* Part of the server replacement: the little-endian writer of the byte layouts that the app reads
 * with cn.meltavo.wall.remote.LEDataInputStream (vo/*.loadFromServerData, the DAOs). */
package cn.meltavo.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class LEWriter {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public LEWriter writeInt(int v) {
		for (int i = 0; i < 4; i++) {
			out.write(v >>> (8 * i));
		}
		return this;
	}

	public LEWriter writeLong(long v) {
		for (int i = 0; i < 8; i++) {
			out.write((int) (v >>> (8 * i)));
		}
		return this;
	}

	public LEWriter writeDouble(double v) {
		return writeLong(Double.doubleToLongBits(v));
	}

	/** int byte length (-1 for null), then the UTF-8 bytes */
	public LEWriter writeString(String s) {
		if (s == null) {
			return writeInt(-1);
		}
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		writeInt(b.length);
		out.write(b, 0, b.length);
		return this;
	}

	public byte[] toByteArray() {
		return out.toByteArray();
	}
}
