package cn.meltavo.wall.cache;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据与图片的磁盘缓存，存放在应用的 files 目录（/data/data/包名/files/cache/...），应用重启后仍在。
 * packageName 须在 start() 之前设置。
 */
public class CacheService {

	public static String packageName;

	public static DiskCache sDataCache;
	public static DiskCache sImageCache;
	public static DiskCache sImageThumbnailCache;

	private static File sRoot;

	/** Opens the caches; a second call with the same files dir keeps the open ones. */
	public static synchronized void start() {
		// The root depends only on packageName. After packageName changes, start() flushes the old
		// caches and opens new ones there.
		File root = new File(Environment.getDataDirectory(), "data/" + packageName + "/files/cache");
		// sDataCache stands for all three caches, since start and stop set and clear them
		// together.
		if (sDataCache != null && root.equals(sRoot)) {
			return;
		}
		// Flushes the old caches first, so entries still only in memory reach their files before
		// the references are dropped.
		stop();
		sRoot = root;
		sDataCache = new DiskCache(new File(root, "data"));
		sImageCache = new DiskCache(new File(root, "image"));
		sImageThumbnailCache = new DiskCache(new File(root, "thumbnail"));
	}

	public static synchronized void stop() {
		if (sDataCache == null) {
			return;
		}
		// put() keeps entries in memory only, so these flushes are what make them outlast the
		// process.
		sDataCache.flush();
		sImageCache.flush();
		sImageThumbnailCache.flush();
		sDataCache = null;
		sImageCache = null;
		sImageThumbnailCache = null;
	}

	/**
	 * One file per entry, named by the key: the timestamp the entry was put with, then its bytes.
	 * put() keeps entries in memory until flush().
	 */
	public static class DiskCache {

		private final File dir;
		/**
		 * Both maps always hold the same keys: put, delete and flush change them together.
		 */
		private final Map<Long, byte[]> pending = new HashMap<Long, byte[]>();
		private final Map<Long, Long> pendingTimes = new HashMap<Long, Long>();

		DiskCache(File dir) {
			this.dir = dir;
			dir.mkdirs();
		}

		private File file(long key) {
			// Key 255 is stored in file "ff". A negative key gives 16 hex digits, e.g. -1 gives
			// "ffffffffffffffff".
			return new File(dir, Long.toHexString(key));
		}

		public synchronized void put(long key, byte[] data, long timestamp) {
			pending.put(key, data);
			pendingTimes.put(key, timestamp);
		}

		/** @return the bytes put under key with a timestamp not older than the one asked for, or null */
		public synchronized byte[] get(long key, long timestamp) {
			if (pending.containsKey(key)) {
				// A pending entry hides the file for its key. If the pending entry is too old, the
				// result is null even if the file holds a newer one.
				return pendingTimes.get(key) >= timestamp ? pending.get(key) : null;
			}
			File f = file(key);
			if (!f.isFile()) {
				return null;
			}
			try {
				DataInputStream in = new DataInputStream(new FileInputStream(f));
				try {
					// An entry older than the asked timestamp counts as missing; an equal
					// timestamp matches.
					if (in.readLong() < timestamp) {
						return null;
					}
					// The body is the file length minus the 8-byte timestamp, so a 108-byte file
					// holds 100 data bytes.
					byte[] data = new byte[(int) f.length() - 8];
					in.readFully(data);
					return data;
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// A short or unreadable file reads as a miss, not an error.
				return null;
			}
		}

		/**
		 * Reads the whole entry, because whether it counts depends on its stored timestamp.
		 */
		public boolean isDataAvailable(long key, long timestamp) {
			return get(key, timestamp) != null;
		}

		public synchronized void delete(long key) {
			pending.remove(key);
			pendingTimes.remove(key);
			// Also removes the file, so an earlier flushed value cannot come back after the
			// pending one is dropped.
			file(key).delete();
		}

		/** Writes the entries put since the last flush to their files. */
		public synchronized void flush() {
			for (Map.Entry<Long, byte[]> e : pending.entrySet()) {
				// Each entry is written to a .tmp file and then renamed to its key, so file(key)
				// never appears half written.
				File tmp = new File(dir, Long.toHexString(e.getKey()) + ".tmp");
				try {
					DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp));
					try {
						out.writeLong(pendingTimes.get(e.getKey()));
						out.write(e.getValue());
					} finally {
						out.close();
					}
					tmp.renameTo(file(e.getKey()));
				} catch (IOException ex) {
					// A failed entry is not retried; pending is cleared below either way.
					tmp.delete();
				}
			}
			// Cleared after the loop, so from here on get() reads these entries from their files.
			pending.clear();
			pendingTimes.clear();
		}
	}
}
