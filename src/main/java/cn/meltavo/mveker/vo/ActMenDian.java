/*
 * Carries a branch store's name, description and string coordinates, filled from the server stream
 * or a Parcel, and written back to a Parcel in the same field order.
 */
package cn.meltavo.mveker.vo;

import android.os.Parcel;
import android.os.Parcelable;

import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.IOException;

public class ActMenDian extends BaseBean {

	public String subname;		// 分店名称
	public String desc;			// 分店简介
	public String longtitude;	// 经度
	public String latitude;		// 纬度

	
	public static final Parcelable.Creator<ActMenDian> CREATOR = new Parcelable.Creator<ActMenDian>() {  
        
		@Override  
        public ActMenDian createFromParcel(Parcel source) {  
			ActMenDian act = new ActMenDian(source);  
            return act;  
        }  
  
   
		@Override  
		public ActMenDian[] newArray(int size) {  
			return new ActMenDian[size];  
		}  
	};
		
	public ActMenDian() {
		
	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The private Parcel constructor reads back by position, so it must keep this order of
		// subname, desc, longtitude, latitude; the server stream is read in that order too.
		dest.writeString(subname);
		dest.writeString(desc);
		dest.writeString(longtitude);
		dest.writeString(latitude);
	}
	
	private ActMenDian(Parcel in) {
		subname= in.readString();
		desc = in.readString();
		longtitude = in.readString();
		latitude = in.readString();
	}

	@Override
	public void loadFromServerData(LEDataInputStream is) throws IOException {
		subname= is.readString();
		desc = is.readString();
		longtitude = is.readString();
		latitude = is.readString();
	}

	/**
	 * Map-based loading sets nothing, so all four fields stay null on that path.
	 */
	@Override
	public void loadFromServerMapData(ParamMap param) {
		
	}

}
