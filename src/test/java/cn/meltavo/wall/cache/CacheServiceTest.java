/*
 * Checks that the cache keeps its entries on disk across a stop and start of CacheService. A
 * ParamMap goes in as a marshalled Parcel and comes back out the same way. A deleted data entry
 * stays gone after the next restart.
 */
package cn.meltavo.wall.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import cn.meltavo.wall.remote.ParamMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A cache entry outlives a restart of the cache until it is deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CacheServiceTest {

	@Test
	public void entrySurvivesRestartUntilDeleted() {
		CacheService.packageName = "cn.meltavo.mveker";
		// packageName is set before start, which the test depends on.
		CacheService.start();
		// a server answer parcelled into the data cache, as the main screens keep it
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(new ParamMap("count", 2, "title", "新品"), 0);
		// The data cache takes raw bytes, so the ParamMap is stored as its marshalled parcel under
		// key 11. The same key and trailing 0 are used to look it up after the restart.
		CacheService.sDataCache.put(11L, parcel.marshall(), 0);
		parcel.recycle();
		CacheService.sImageCache.put(12L, new byte[] {1, 2}, 0);
		// The image cache is flushed before stop. The restart then expects its two bytes to read
		// back.
		CacheService.sImageCache.flush();
		CacheService.stop();
		// stop sets the static cache fields to null, so whatever the next start finds must come
		// from what was stored.
		assertNull(CacheService.sDataCache);

		CacheService.start();
		assertTrue(CacheService.sDataCache.isDataAvailable(11L, 0));
		byte[] bytes = CacheService.sDataCache.get(11L, 0);
		parcel = Parcel.obtain();
		parcel.unmarshall(bytes, 0, bytes.length);
		// unmarshall leaves the position at the end of the data. Rewinding to 0 lets
		// readParcelable start at the written ParamMap.
		parcel.setDataPosition(0);
		// The test's class loader is passed so that readParcelable can find ParamMap's creator.
		ParamMap back = parcel.readParcelable(getClass().getClassLoader());
		parcel.recycle();
		assertEquals(2, back.getInt("count"));
		assertEquals("新品", back.getString("title"));
		assertEquals(2, CacheService.sImageCache.get(12L, 0).length);

		// Deleting, then stopping and starting again, shows that the deletion itself persists.
		CacheService.sDataCache.delete(11L);
		CacheService.stop();
		CacheService.start();
		assertFalse(CacheService.sDataCache.isDataAvailable(11L, 0));
		assertNull(CacheService.sDataCache.get(11L, 0));
		// The last stop leaves no cache open when the test ends.
		CacheService.stop();
	}
}
