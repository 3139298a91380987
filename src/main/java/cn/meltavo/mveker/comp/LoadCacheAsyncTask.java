/*
 * Reads a list of Parcelables from CacheService.sDataCache off the UI thread. The lookup key is
 * the long that CommImageFetcher.Crc64Long gives for the first string parameter. On the UI thread
 * it reports either the list or, when nothing was found, the key that missed.
 */
package cn.meltavo.mveker.comp;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import cn.meltavo.wall.cache.CacheService;

import java.util.ArrayList;

public class LoadCacheAsyncTask extends AsyncTask<String, String, ArrayList<Parcelable>> {
	private Context context = null;
	private LoadFinishedListener listener = null;
	/**
	 * Written in doInBackground and read in onPostExecute; it stays 0 when the task returns early
	 * for missing params or cache.
	 */
	private long dataCacheKey;
	
	public LoadCacheAsyncTask(Context context, LoadFinishedListener listener){
		this.context = context;
		this.listener = listener;
	}
	@SuppressWarnings("unchecked")
	@Override
	protected ArrayList<Parcelable> doInBackground(String... params) {
		ArrayList<Parcelable> result = null;
		if(params==null || params.length<=0 || CacheService.sDataCache==null) return result;
		String key = params[0];
		dataCacheKey =  CommImageFetcher.Crc64Long(key);
		if(CacheService.sDataCache.isDataAvailable(dataCacheKey, 0)){
			byte[] tmp = CacheService.sDataCache.get(dataCacheKey, 0);
			if(tmp!=null){
				Parcel parcel = Parcel.obtain();
				// The cached bytes are unmarshalled into a Parcel. The position is reset to 0 so
				// reading starts at the beginning, and the context's class loader resolves the
				// stored classes.
				parcel.unmarshall(tmp, 0, tmp.length);
				parcel.setDataPosition(0);
				result = (ArrayList<Parcelable>)parcel.readArrayList(context.getClassLoader());
				parcel.recycle();
			}
		}
		return result;
	}
	@Override
	protected void onPostExecute(ArrayList<Parcelable> result) {
		// A null list and an empty list are both reported as a miss.
		if(result==null || result.size()<=0){
			if(listener!=null) listener.onDataEmpty(dataCacheKey);
		}else{
			if(listener!=null) listener.onFinished(result);
		}
	}
	
	public interface LoadFinishedListener{
		void onFinished(ArrayList<Parcelable> parcelables);
		void onDataEmpty(long data);
	}

}
