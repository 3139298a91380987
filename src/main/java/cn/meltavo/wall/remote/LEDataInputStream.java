/*
 * Reads little-endian values by letting DataInputStream read them big-endian and then reversing
 * the bytes.
 */
package cn.meltavo.wall.remote;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 小端（little-endian）读取服务器返回的二进制数据。
 * A string is an int byte length (-1 for null) followed by that many UTF-8 bytes.
 */
public class LEDataInputStream {

	private final DataInputStream in;

	public LEDataInputStream(InputStream in) {
		this.in = new DataInputStream(in);
	}

	public int readInt() throws IOException {
		// For example, bytes 01 00 00 00 read big-endian as 0x01000000, and reversing gives 1.
		return Integer.reverseBytes(in.readInt());
	}

	public long readLong() throws IOException {
		return Long.reverseBytes(in.readLong());
	}

	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	public String readString() throws IOException {
		int len = readInt();
		if (len < 0) {
			return null;
		}
		// Refuses a length greater than available() before allocating, so a corrupt length cannot
		// create a huge array.
		if (len > in.available()) {
			throw new EOFException("string of " + len + " bytes past the end");
		}
		byte[] b = new byte[len];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}
}
