/*
 * Stores one key-value string pair, filled from the server stream or a Parcel in the order key,
 * then value.
 */
package cn.meltavo.mveker.vo;

import android.os.Parcel;
import android.os.Parcelable;

import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.IOException;

public class AppCardExtend extends BaseBean {
	
	public String key;
	public String value;
	
	public static final Parcelable.Creator<AppCardExtend> CREATOR = new Parcelable.Creator<AppCardExtend>() {  
        
		@Override  
        public AppCardExtend createFromParcel(Parcel source) {  
			AppCardExtend act = new AppCardExtend(source);  
            return act;  
        }  
  
   
		@Override  
		public AppCardExtend[] newArray(int size) {  
			return new AppCardExtend[size];  
		}  
	};
	
	public AppCardExtend() {
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel is read back by position, so key must come before value both here and in the
		// private constructor.
		dest.writeString(key);
		dest.writeString(value);
	}
	
	private AppCardExtend(Parcel in) {
		key = in.readString();
		value = in.readString();
	}

	@Override
	public void loadFromServerData(LEDataInputStream is) throws IOException {
		key = is.readString();
		value = is.readString();
	}

	/**
	 * Map loading sets neither field, so both stay null on that path.
	 */
	@Override
	public void loadFromServerMapData(ParamMap param) {
		
	}

}
