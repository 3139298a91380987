/*
 * Implements an ordered, string-keyed map of values that encodes to and from a tagged binary form;
 * it serves as request body, answer body and Parcel content. toBytes walks writeMap and writeValue
 * recursively. fromBytes reads through readMap and readValue, creating every nested map with the
 * requested class, and rejects leftover bytes. All numbers are big-endian, as DataOutputStream
 * writes them. Unsupported value types fail while writing, and every decode failure becomes a
 * WallRemoteException.
 */
package cn.meltavo.wall.remote;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 请求与应答的键值表。
 * Wire form (toBytes/fromBytes): int count, then per entry a string key and a tagged value;
 * a string is int length + UTF-8 bytes, a value is one tag byte (TAG_*) + its body.
 * As a Parcelable (for the data cache) it writes the same bytes.
 */
public class ParamMap implements Parcelable {

	/**
	 * Tag numbers precede each value on the wire, so renumbering any tag breaks decoding of bytes
	 * produced before the change.
	 */
	private static final byte TAG_NULL   = 0;
	private static final byte TAG_STRING = 1;
	private static final byte TAG_INT    = 2;
	private static final byte TAG_LONG   = 3;
	private static final byte TAG_DOUBLE = 4;
	private static final byte TAG_FLOAT  = 5;
	private static final byte TAG_BOOL   = 6;
	private static final byte TAG_BYTES  = 7;
	private static final byte TAG_MAP    = 8;
	/** array: component tag (TAG_STRING, TAG_BYTES or TAG_MAP), int length, tagged elements */
	private static final byte TAG_ARRAY  = 9;
	/** list: int size, tagged elements; read back as a Vector */
	private static final byte TAG_LIST   = 10;

	/**
	 * LinkedHashMap keeps insertion order, so toBytes writes entries in the order they were put; a
	 * duplicate key replaces the value but keeps its first position.
	 */
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public ParamMap() {
	}

	/**
	 * Pairs keys[i] with vals[i]; vals shorter than keys throws ArrayIndexOutOfBoundsException,
	 * and extra vals are ignored.
	 */
	public ParamMap(String[] keys, Object[] vals) {
		for (int i = 0; i < keys.length; i++) {
			values.put(keys[i], vals[i]);
		}
	}

	/** @param keysAndValues key, value, key, value, ... */
	public ParamMap(Object... keysAndValues) {
		// An odd number of arguments throws ArrayIndexOutOfBoundsException at the last key, and a
		// non-String key throws ClassCastException.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			values.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public Object get(String key) {
		return values.get(key);
	}

	public <T> T get(String key, Class<T> type) {
		// Throws ClassCastException when the stored value is not of the given type; a missing key
		// gives null.
		return type.cast(values.get(key));
	}

	public java.util.Set<String> keySet() { return values.keySet(); }

	public boolean containsKey(String key) {
		return values.containsKey(key);
	}

	public String getString(String key) {
		return getString(key, null);
	}

	public String getString(String key, String defaultValue) {
		Object v = values.get(key);
		// Any non-null value becomes text through String.valueOf, so Integer 5 gives "5"; a
		// missing key or null value gives defaultValue.
		return v == null ? defaultValue : String.valueOf(v);
	}

	public int getInt(String key) {
		return getInt(key, 0);
	}

	public int getInt(String key, int defaultValue) {
		Object v = values.get(key);
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		// A Number is truncated by intValue, so 3.9 gives 3 and a long outside int range wraps. A
		// String is parsed and throws NumberFormatException unless it is a whole number. Anything
		// else, including null, gives defaultValue.
		return v instanceof String ? Integer.parseInt((String) v) : defaultValue;
	}

	public long getLong(String key) {
		return getLong(key, 0L);
	}

	public long getLong(String key, long defaultValue) {
		Object v = values.get(key);
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		// Follows the same rules as getInt, but at long width.
		return v instanceof String ? Long.parseLong((String) v) : defaultValue;
	}

	public byte[] toBytes() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			writeMap(new DataOutputStream(bos), this);
		} catch (IOException e) {
			// ByteArrayOutputStream raises no IOException, so the IllegalArgumentException for an
			// unsupported value is what actually escapes from toBytes, unwrapped.
			throw new IllegalStateException(e);
		}
		return bos.toByteArray();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel holds exactly the toBytes form, which lets CREATOR decode it with fromBytes.
		dest.writeByteArray(toBytes());
	}

	public static final Parcelable.Creator<ParamMap> CREATOR = new Parcelable.Creator<ParamMap>() {
		public ParamMap createFromParcel(Parcel in) {
			try {
				// Always rebuilds plain ParamMap instances, whatever subclass was written; decode
				// errors become IllegalArgumentException because createFromParcel cannot throw a
				// checked exception.
				return fromBytes(in.createByteArray());
			} catch (WallRemoteException e) {
				throw new IllegalArgumentException(e);
			}
		}

		public ParamMap[] newArray(int size) {
			return new ParamMap[size];
		}
	};

	public static ParamMap fromBytes(byte[] data) throws WallRemoteException {
		return fromBytes(data, ParamMap.class);
	}

	/** Decodes with every map (nested ones too) made as the given ParamMap class. */
	public static <T extends ParamMap> T fromBytes(byte[] data, Class<T> type) throws WallRemoteException {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			T map = readMap(in, type);
			// Leftover bytes mean the input was not exactly one map, so they are treated as an
			// error rather than ignored.
			if (in.available() != 0) {
				throw new WallRemoteException("trailing bytes in ParamMap");
			}
			return map;
		} catch (IOException | RuntimeException | ReflectiveOperationException e) {
			throw new WallRemoteException("broken ParamMap: " + e);
		}
	}

	private static void writeMap(DataOutputStream out, ParamMap map) throws IOException {
		out.writeInt(map.values.size());
		for (Map.Entry<String, Object> e : map.values.entrySet()) {
			// A null key makes getBytes throw NullPointerException, which toBytes does not catch.
			writeString(out, e.getKey());
			writeValue(out, e.getValue());
		}
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		// The length is the UTF-8 byte count, not the char count: "é" is one char but is written
		// with length 2.
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
	}

	private static void writeValue(DataOutputStream out, Object v) throws IOException {
		if (v == null) {
			out.writeByte(TAG_NULL);
		} else if (v instanceof String) {
			out.writeByte(TAG_STRING);
			writeString(out, (String) v);
		} else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
			out.writeByte(TAG_INT);
			out.writeInt(((Number) v).intValue());
		} else if (v instanceof Long) {
			out.writeByte(TAG_LONG);
			out.writeLong((Long) v);
		} else if (v instanceof Double) {
			out.writeByte(TAG_DOUBLE);
			out.writeDouble((Double) v);
		} else if (v instanceof Float) {
			out.writeByte(TAG_FLOAT);
			out.writeFloat((Float) v);
		} else if (v instanceof Boolean) {
			out.writeByte(TAG_BOOL);
			out.writeBoolean((Boolean) v);
		} else if (v instanceof byte[]) {
			out.writeByte(TAG_BYTES);
			out.writeInt(((byte[]) v).length);
			out.write((byte[]) v);
		} else if (v instanceof ParamMap) {
			out.writeByte(TAG_MAP);
			writeMap(out, (ParamMap) v);
		} else if (v instanceof String[] || v instanceof byte[][] || v instanceof ParamMap[]) {
			Object[] arr = (Object[]) v;
			out.writeByte(TAG_ARRAY);
			out.writeByte(v instanceof String[] ? TAG_STRING : v instanceof byte[][] ? TAG_BYTES : TAG_MAP);
			out.writeInt(arr.length);
			for (Object o : arr) {
				writeValue(out, o);
			}
		} else if (v instanceof List) {
			out.writeByte(TAG_LIST);
			out.writeInt(((List<?>) v).size());
			for (Object o : (List<?>) v) {
				writeValue(out, o);
			}
		} else {
			throw new IllegalArgumentException("ParamMap cannot send a " + v.getClass().getName());
		}
	}

	private static <T extends ParamMap> T readMap(DataInputStream in, Class<T> type)
			throws IOException, ReflectiveOperationException, WallRemoteException {
		// The class needs a no-argument constructor that can be called; otherwise the
		// ReflectiveOperationException surfaces from fromBytes as WallRemoteException.
		T map = type.getDeclaredConstructor().newInstance();
		// A negative count reads no entries and yields an empty map.
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			String key = readString(in);
			((ParamMap) map).values.put(key, readValue(in, type));
		}
		return map;
	}

	private static byte[] readBlock(DataInputStream in) throws IOException {
		int len = in.readInt();
		// available() on the wrapped ByteArrayInputStream is exactly the number of bytes left, so
		// an impossible length is refused before allocation.
		if (len < 0 || len > in.available()) {
			throw new IOException("bad length " + len);
		}
		byte[] b = new byte[len];
		in.readFully(b);
		return b;
	}

	private static String readString(DataInputStream in) throws IOException {
		return new String(readBlock(in), StandardCharsets.UTF_8);
	}

	private static Object readValue(DataInputStream in, Class<? extends ParamMap> type)
			throws IOException, ReflectiveOperationException, WallRemoteException {
		byte tag = in.readByte();
		switch (tag) {
		case TAG_NULL:
			return null;
		case TAG_STRING:
			return readString(in);
		case TAG_INT:
			return in.readInt();
		case TAG_LONG:
			return in.readLong();
		case TAG_DOUBLE:
			return in.readDouble();
		case TAG_FLOAT:
			return in.readFloat();
		case TAG_BOOL:
			return in.readBoolean();
		case TAG_BYTES:
			return readBlock(in);
		case TAG_MAP:
			return readMap(in, type);
		case TAG_ARRAY:
			byte comp = in.readByte();
			// An encoded ParamMap[] comes back as an array of the requested map class, String[]
			// and byte[][] as themselves.
			Class<?> compType = comp == TAG_STRING ? String.class : comp == TAG_BYTES ? byte[].class : type;
			if (comp != TAG_STRING && comp != TAG_BYTES && comp != TAG_MAP) {
				throw new WallRemoteException("unknown array type " + comp);
			}
			int len = in.readInt();
			// Every element needs at least its tag byte, so a length above the remaining bytes
			// cannot be genuine and is refused before the array is allocated.
			if (len < 0 || len > in.available()) {
				throw new WallRemoteException("bad array length " + len);
			}
			Object[] arr = (Object[]) Array.newInstance(compType, len);
			for (int i = 0; i < len; i++) {
				arr[i] = readValue(in, type);
			}
			return arr;
		case TAG_LIST:
			int size = in.readInt();
			// Uses the same bound as arrays, since each list element takes at least one tag byte.
			if (size < 0 || size > in.available()) {
				throw new WallRemoteException("bad list size " + size);
			}
			Vector<Object> list = new Vector<Object>(size);
			for (int i = 0; i < size; i++) {
				list.add(readValue(in, type));
			}
			return list;
		default:
			// An unknown tag aborts decoding, because the size of its body cannot be known and
			// skipping is impossible.
			throw new WallRemoteException("unknown value tag " + tag);
		}
	}
}
