/*
 * Holds one location record: an id, subname, longitude and latitude doubles, and six descriptive
 * strings ending with phone. loadFromServerData reads these nine fields from the server's binary
 * stream. writeToParcel and the private constructor carry the same nine through a Parcel in the
 * same order, with CREATOR as the rebuild hook.
 */
package cn.meltavo.mveker.vo;

import android.os.Parcel;
import android.os.Parcelable;

import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.IOException;

public class MenDian extends BaseBean {
	public long id;
	public String subname;
	public double longtitude;
	public double latitude;
	public String desc;
	public String address;
	public String traficinfo;
	public String parkinginfo;
	public String phone;

	public MenDian(){
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(subname);
		dest.writeDouble(longtitude);
		dest.writeDouble(latitude);
		dest.writeString(desc);
		dest.writeString(address);
		dest.writeString(traficinfo);
		dest.writeString(parkinginfo);
		dest.writeString(phone);
	}
	
	private MenDian(Parcel in) {
		id = in.readLong();
		subname = in.readString();
		longtitude = in.readDouble();
		latitude = in.readDouble();
		desc = in.readString();
		address = in.readString();
		traficinfo = in.readString();
		parkinginfo = in.readString();
		phone = in.readString();
	}
	
	@Override
	public void loadFromServerData(LEDataInputStream is) throws IOException {
		id = is.readLong();
		subname = is.readString();
		longtitude = is.readDouble();
		latitude = is.readDouble();
		desc = is.readString();
		address = is.readString();
		traficinfo = is.readString();
		parkinginfo = is.readString();
		phone = is.readString();
	}

	@Override
	public void loadFromServerMapData(ParamMap param) {
		
	}

	public static final Parcelable.Creator<MenDian> CREATOR
	= new Parcelable.Creator<MenDian>() {
		public MenDian createFromParcel(Parcel in) {
			return new MenDian(in);
		}

		public MenDian[] newArray(int size) {
			return new MenDian[size];
		}
	};
	
}
