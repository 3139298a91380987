/*
 * Describes a property listing with its developer id, address, coordinates, icon, description and
 * sales contact, plus a list of AppCardExtend key-value pairs. The Parcel pair carries the extend
 * list, but the server-stream loader reads only the scalar fields, so after loadFromServerData the
 * list is left as it was.
 */
package cn.meltavo.mveker.vo;

import android.os.Parcel;
import android.os.Parcelable;

import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.IOException;
import java.util.ArrayList;

public class AppCard extends BaseBean {
	
	public String name;					// 楼盘名称
	public long id;
	public long entid;					// 开发商id
	public String address;			// 地址
	public double longtitude;		// 经度 
	public double latitude;			// 纬度
	public String iconURI;			// 图标
	public String desc;				// 描述
	public String contactorTel;		// 销售顾问电话
	
	public static final Parcelable.Creator<AppCard> CREATOR = new Parcelable.Creator<AppCard>() {  
        
		@Override  
        public AppCard createFromParcel(Parcel source) {  
			AppCard appCard= new AppCard(source);  
            return appCard;  
        }  
  
   
		@Override  
		public AppCard[] newArray(int size) {  
			return new AppCard[size];  
		}  
	};
	
	/**
	 * Starts empty, and within this class only the Parcel constructor adds to it.
	 */
	public ArrayList<AppCardExtend> extendList = new ArrayList<AppCardExtend>();
	
	public AppCard() {
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeLong(id);
		dest.writeLong(entid);
		dest.writeString(address);
		// Coordinates are doubles here, unlike the string coordinates in ActMenDian, so they
		// travel through writeDouble and readDouble.
		dest.writeDouble(longtitude);
		dest.writeDouble(latitude);
		dest.writeString(iconURI);
		dest.writeString(desc);
		dest.writeString(contactorTel);
		dest.writeList(extendList);
	}
	
	private AppCard(Parcel in) {
		name = in.readString();
		id = in.readLong();
		entid = in.readLong();
		address = in.readString();
		longtitude = in.readDouble();
		latitude = in.readDouble();
		iconURI = in.readString();
		desc = in.readString();
		contactorTel = in.readString();
		in.readList(extendList, getClass().getClassLoader());
	}

	@Override
	public void loadFromServerData(LEDataInputStream is) throws IOException {
		name = is.readString();
		id = is.readLong();
		entid = is.readLong();
		address = is.readString();
		longtitude = is.readDouble();
		latitude = is.readDouble();
		iconURI = is.readString();
		desc = is.readString();
		contactorTel = is.readString();
	}

	/**
	 * Map loading is empty, so every field keeps its default value.
	 */
	@Override
	public void loadFromServerMapData(ParamMap param) {
		
	}

}
