/*
 * Loads images from the server's getWallIcons processor through CommAsyncTask, with the
 * CacheService caches in front and CacheService.start called whenever the needed cache is null.
 * Keys are 64-bit values from Crc64Long. Icons use the plain URL in sImageThumbnailCache. Single
 * images use "url-width-height" in sImageCache, with "_png" added to the URL for PNG requests.
 * Each loader answers from the cache when it can, and on a miss sends imgW, imgH, ids and scan,
 * then decodes entries of the reply's "datas" byte arrays. It passes the Bitmap to an
 * OnImageFetchedListener and stores the raw bytes back. Errors reported by CommAsyncTask produce
 * no callback.
 */
package cn.meltavo.mveker.comp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.meltavo.mveker.App;
import cn.meltavo.wall.cache.CacheService;
import cn.meltavo.wall.remote.ParamMap;

import java.util.ArrayList;

public class CommImageFetcher {
	private static final String TAG = "ZhangDian";
	private static final boolean DEBUG = false;
	/**
	 * Values sent as the scan parameter; icon batches send SCAN_FIT_XY and the single-image
	 * loaders send SCAN_FIT_LONG.
	 */
	private static final int 	SCAN_FIT_XY = 0;
	private static final int 	SCAN_FIT_SHOT = 1;
	public static final int 	SCAN_FIT_LONG = 2;
	
	// Cyclic Redundancy Check parameters
	private static final long INITIALCRC = 0xFFFFFFFFFFFFFFFFL;

	private static final long POLY64REV = 0x95AC9329AC4BC9B5L;
	
	/**
	 * Icon size before scaling; multiplied by App.getDensity to get pixels, e.g. 72 at density 1.5
	 * requests 108.
	 */
	private static final float 	ICON_WIDTH  = 72.0f;
	private static final float 	ICON_HEIGHT = 72.0f;
	
	/**
	 * Tasks started by fetchIconFromUrls, kept so cancelAllTask can cancel them; entries are
	 * removed only by cancelAllTask.
	 */
	private static ArrayList<CommAsyncTask> taskList = new ArrayList<CommAsyncTask>();
	
	/**
	 * Null URLs are skipped. Cache hits call the listener at once during this call, while all
	 * misses go out in one request, so the listener may be called partly now and partly later from
	 * onFinished.
	 */
	public static void fetchIconFromUrls(Context context, final String[] icons,
			final OnImageFetchedListener onImageFetchedListener) {
		ArrayList<String> temp = new ArrayList<String>();
		for (String iconUrl : icons) {
			  if (iconUrl != null){
				    long key = Crc64Long(iconUrl);
				    
					if (CacheService.sImageThumbnailCache == null) {
						CacheService.start();
					}
					if (!CacheService.sImageThumbnailCache.isDataAvailable(key,
							0L)) {
						temp.add(iconUrl);
					} else {
						byte[] imageData = CacheService.sImageThumbnailCache.get(key,
								0L);
						Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0,
								imageData.length);
	
						if (onImageFetchedListener != null) {
							onImageFetchedListener
									.onImageFetched(iconUrl, bitmap);
						}
					}
			  }
		}
		if (temp.size() > 0) {
			// The order matters: reply entry datas[i] is matched to iconsToGet[i], and null
			// entries are skipped.
			final String[] iconsToGet = temp.toArray(new String[0]);

			ParamMap param = new ParamMap();
			param.put("imgW", (int)(ICON_WIDTH*App.getDensity(context)));
			param.put("imgH", (int)(ICON_HEIGHT*App.getDensity(context)));
			param.put("ids", iconsToGet);
			param.put("scan", SCAN_FIT_XY );
			CommAsyncTask task = new CommAsyncTask(context, "getWallIcons",
					new CommAsyncTask.TaskFinishedListener() {

						@Override
						public void onFinished(ParamMap param) {
							byte[][] data = param.get("datas",
									byte[][].class);
							if (data != null) {
								for (int i = 0; i < iconsToGet.length; i++) {
									String iconToGet = iconsToGet[i];
									byte[] content = data[i];

									if (content != null) {
										final long key = Crc64Long(iconToGet);
										Bitmap bitmap = BitmapFactory
												.decodeByteArray(content, 0,
														content.length);

										if (onImageFetchedListener != null) {
											onImageFetchedListener
													.onImageFetched(iconToGet,
															bitmap);
										}

										CacheService.sImageThumbnailCache
												.put(key, content, 0);
									}
								}

								// Flushed once after the whole batch rather than per icon.
								CacheService.sImageThumbnailCache.flush();
							} // end of if (data != null)
						}

						// Errors are dropped, so icons missing from the cache get no callback.
						@Override
						public void onError(String err) {
						}
					});
			task.execute(param);
			taskList.add(task);
		}
	}
	
	/**
	 * Performs network I/O on the calling thread through getResult and returns null for a null or
	 * empty URL, an error reply or a reply without usable datas. The cache key includes the size,
	 * so "a.jpg" at 100x80 is stored under Crc64Long("a.jpg-100-80"), apart from other sizes.
	 */
	public static final Bitmap syncLoadImageFromResUrl( Context context,String imgUrl, int width,
    		int height ) {
    	  	
    	Bitmap retBmp = null;
    	
    	if ( imgUrl != null &&imgUrl.length() != 0 ){
    		
    		final String keyString = String.format("%s-%d-%d", imgUrl, width,
					height);
			final long key = Crc64Long(keyString);
			if (CacheService.sImageCache == null) {
				CacheService.start();
			}

			byte[] imageData = CacheService.sImageCache.get(key, 0L);
			
			if (imageData != null && imageData.length != 0) {
				//cache hit
				Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length );
				retBmp = bitmap;
			} 
			else {
				ParamMap param = new ParamMap();
				param.put("imgW", width );
				param.put("imgH", height );
				param.put("ids"
						, new String[]{imgUrl });
				param.put("scan", SCAN_FIT_LONG );

				// A null listener is acceptable because getResult never calls it.
				CommAsyncTask task = new CommAsyncTask(context,"getWallIcons", null );
				// runs the request synchronously on the calling thread
				final ParamMap result = task.getResult(param);
				
				// An error reply carries ERROR_KEY rather than datas, so it ends here with null.
				if ( ! result.containsKey("datas") ){
					 retBmp = null;
				}
				else {
					byte[][] data = result.get("datas", byte[][].class);
					if ( data == null ){
						retBmp = null;
					}
					else if (data != null && data.length != 0 && data[0] != null ){
						
						Bitmap bitmap = BitmapFactory.decodeByteArray(data[0], 0, data[0].length);
						retBmp = bitmap;
						
						CacheService.sImageCache.put(key, data[0], 0);
						CacheService.sImageCache.flush();
					}
				}
			}
    	}
		
		return retBmp;
    }	
	
	/**
	 * cancel(true) makes each task end in onCancelled, whose onError calls are ignored by the icon
	 * listener; the list is then emptied.
	 */
	public static final void cancelAllTask(){
		for (CommAsyncTask task : taskList ){
			task.cancel(true);
		}
		taskList.clear();
	}
	
	/**
	 * A cache hit calls the listener synchronously, and a miss calls it later from onFinished.
	 * This task is not added to taskList, so cancelAllTask does not reach it.
	 */
	public static void loadImageFromResUri(Context context,String imgUrl, int width,
			int height, final OnImageFetchedListener onImageFetchedListener ){
		final String keyString = String.format("%s-%d-%d", imgUrl, width,
				height);
		final long key = Crc64Long(keyString);
		if (CacheService.sImageCache == null) {
			CacheService.start();
		}

		byte[] imageData = CacheService.sImageCache.get(key, 0L);
		
		if (imageData != null && imageData.length != 0) {
			//cache hit
			Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length );
			if (onImageFetchedListener != null) {
				onImageFetchedListener.onImageFetched(imgUrl, bitmap);
			}
		} else {
			ParamMap param = new ParamMap();
			param.put("imgW", width );
			param.put("imgH", height );
			param.put("ids"
					, new String[]{imgUrl });
			param.put("scan", SCAN_FIT_LONG );

			CommAsyncTask task = new CommAsyncTask(context,"getWallIcons",
				new CommAsyncTask.TaskFinishedListener() {
					@Override
					public void onError(String param) {
					}

					@Override
					public void onFinished(ParamMap param) {
						byte[][] data = param.get("datas", byte[][].class);
						if (data != null && data[0] != null ){
							
							Bitmap bitmap = BitmapFactory.decodeByteArray(data[0], 0, data[0].length);
							if (onImageFetchedListener != null) {
								onImageFetchedListener
									.onImageFetched(imgUrl, bitmap);
							}
							
							// Bytes are stored only while the cache exists when the reply arrives.
							if (CacheService.sImageCache != null ){
								CacheService.sImageCache.put(key, data[0], 0);
								CacheService.sImageCache.flush();
							}
						}
					}
				});
			task.execute(param);
		}
	}
	
	/**
	 * Same flow as loadImageFromResUri, but it sends type "png" and keys on the URL plus "_png",
	 * so the PNG and non-PNG copies of one URL at one size are cached apart.
	 */
	public static void loadPngImageFromResUri(Context context,String imgUrl, int width,
			int height, final OnImageFetchedListener onImageFetchedListener ){
		final String keyString = String.format("%s-%d-%d", imgUrl+"_png", width,
				height);
		final long key = Crc64Long(keyString);
		if (CacheService.sImageCache == null) {
			CacheService.start();
		}

		byte[] imageData = CacheService.sImageCache.get(key, 0L);
		if (imageData != null && imageData.length != 0) {
			//cache hit
			Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length );
			if (onImageFetchedListener != null) {
				onImageFetchedListener.onImageFetched(imgUrl, bitmap);
			}
		} else {
			ParamMap param = new ParamMap();
			param.put("imgW", width );
			param.put("imgH", height );
			param.put("ids"  , new String[]{imgUrl });
			param.put("scan" , SCAN_FIT_LONG );
			param.put("type" , "png");

			CommAsyncTask task = new CommAsyncTask(context,"getWallIcons",
				new CommAsyncTask.TaskFinishedListener() {
					@Override
					public void onError(String param) {
					}

					@Override
					public void onFinished(ParamMap param) {
						byte[][] data = param.get("datas", byte[][].class);
						if ( data != null && data[0] != null ){
							
							Bitmap bitmap = BitmapFactory.decodeByteArray(data[0], 0, data[0].length);
							if (onImageFetchedListener != null) {
								onImageFetchedListener
									.onImageFetched(imgUrl, bitmap);
							}
							
							if (CacheService.sImageCache != null ){
								CacheService.sImageCache.put(key, data[0], 0);
								CacheService.sImageCache.flush();
							}
						}
					}
				});
			task.execute(param);
		}
	}

	public interface OnImageFetchedListener {
		public void onImageFetched(String id, Bitmap bitmap);
	}

	
	/**
	 * CRCTable is filled by the first Crc64Long call and reused after init becomes true.
	 */
	private static boolean 	init   = false;
	private static long[] 	CRCTable = new long[256];
	

	/**
	 * Table-driven CRC using >> shifts. Each table entry i is i shifted right eight times, XORed
	 * with POLY64REV whenever the dropped bit was 1. Each char then indexes the table by the low
	 * byte of (crc ^ char). Null or empty input returns 0. For "A" (65): index is (-1 ^ 65) & 0xff
	 * = 190, and -1 >> 8 stays -1, so the result is CRCTable[190] ^ -1.
	 */
	public static final long Crc64Long(String data){
		if (data == null || data.length() == 0){
			return 0;
		}
		long ulCrc = INITIALCRC;
		int i = 0;
        
        if (!init) {
                long part;

                for (i = 0; i < 256; i++) {
                        int j;

                        part = i;

                        for (j = 0; j < 8; j++) {
                                int value = ((part & 1) != 0) ? 1 : 0;

                                if (value != 0) {
                                        part = (part >> 1) ^ POLY64REV;
                                } else {
                                        part >>= 1;
                                }
                        }
                        CRCTable[i] = part;
                }
                
                init = true;
        }

        for (i = 0; i < data.length(); i++) {
                char value = data.charAt(i);
                ulCrc = CRCTable[(int) (ulCrc ^ value) & 0xff] ^ (ulCrc >> 8);
        }

        return ulCrc;
	}
	
	
}
