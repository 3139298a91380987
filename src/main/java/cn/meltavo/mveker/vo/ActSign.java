/*
 * Holds an activity with its contacts, time range, participation fields and a list of branch
 * stores, read from the server stream or a Parcel. The stores are built by handing the stream to
 * ActMenDian once per entry, and both Parcel paths move the list with writeList and readList.
 */
package cn.meltavo.mveker.vo;

import android.os.Parcel;
import android.os.Parcelable;

import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.IOException;
import java.util.ArrayList;

public class ActSign extends BaseBean {

	public long id;
	public String name;			// 活动名称
	public String description;	// 活动简介
	public String tel; 			// 电话
	public long starttime;		// 开始时间
	public long endtime;		// 结束时间
	public String address;		// 活动地址
	public int isIn;
	public String inName;
	public String inTel;
	
	/**
	 * Created at declaration, so each load path appends into an existing list; loading twice into
	 * one object adds the stores a second time.
	 */
	public ArrayList<ActMenDian> mendianList = new ArrayList<ActMenDian>();
	
	public static final Parcelable.Creator<ActSign> CREATOR = new Parcelable.Creator<ActSign>() {  
        
		@Override  
        public ActSign createFromParcel(Parcel source) {  
			ActSign act = new ActSign(source);  
            return act;  
        }  
  
   
		@Override  
		public ActSign[] newArray(int size) {  
			return new ActSign[size];  
		}  
	};
		
	public ActSign() {
		
	}
	
	private ActSign(Parcel in) {
		id = in.readLong();
		name = in.readString();
		description = in.readString();
		tel = in.readString();
		starttime = in.readLong();
		endtime = in.readLong();
		address = in.readString();
		isIn = in.readInt();
		inName = in.readString();
		inTel = in.readString();
		// The store list is the last value that writeToParcel writes, so it is read last here;
		// each ActMenDian is resolved through this class's class loader.
		in.readList(mendianList, getClass().getClassLoader());
	}
	
	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(tel);
		dest.writeLong(starttime);
		dest.writeLong(endtime);
		dest.writeString(address);
		dest.writeInt(isIn);
		dest.writeString(inName);
		dest.writeString(inTel);
		dest.writeList(mendianList);
	}

	@Override
	public void loadFromServerData(LEDataInputStream is) throws IOException {
		id = is.readLong();
		name = is.readString();
		description = is.readString();
		tel = is.readString();
		starttime = is.readLong();
		endtime = is.readLong();
		address = is.readString();
		isIn = is.readInt();
		inName = is.readString();
		inTel = is.readString();
		// The server sends a store count after the scalar fields and then that many store records
		// back to back; a count of 0 or less leaves the list unchanged.
		int msize = is.readInt();
		for (int i = 0; i < msize; i++) {
			ActMenDian tmp = new ActMenDian();
			tmp.loadFromServerData(is);
			mendianList.add(tmp);
		}
	}

	@Override
	public void loadFromServerMapData(ParamMap param) {
		
	}
	
}
