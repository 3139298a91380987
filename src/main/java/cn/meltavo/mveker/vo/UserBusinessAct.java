/*
 * Holds a record that links a user's name and phone to an activity: its ids, name, description,
 * phone, start and end times, and module id. It fills from a Parcel, a binary server stream, or a
 * server map. The first two paths share one eleven-field order. The map path reads keys named
 * after the fields and falls back to zero or an empty string when a key is missing.
 */
package cn.meltavo.mveker.vo;

import android.os.Parcel;
import android.os.Parcelable;

import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.IOException;

public class UserBusinessAct extends BaseBean {

	public long id;
	public String username;
	public String usertel;
	public long activityid;
	public long entid;
	public String name;
	public String description;
	public String tel;
	public long starttime;
	public long endtime;
	public long moduleid;
	
	public UserBusinessAct(){
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The Parcel stores these eleven values without names, so the constructor below must read them
	 * in this exact sequence of longs and strings.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(username);
		dest.writeString(usertel);
		dest.writeLong(activityid);
		dest.writeLong(entid);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(tel);
		dest.writeLong(starttime);
		dest.writeLong(endtime);
		dest.writeLong(moduleid);
	}
	
	
	private UserBusinessAct(Parcel pracel){
		this.id = pracel.readLong();
		this.username = pracel.readString();
		this.usertel = pracel.readString();
		this.activityid = pracel.readLong();
		this.entid = pracel.readLong();
		this.name = pracel.readString();
		this.description = pracel.readString();
		this.tel = pracel.readString();
		this.starttime = pracel.readLong();
		this.endtime = pracel.readLong();
		this.moduleid = pracel.readLong();
	}
	
	
	public static final Parcelable.Creator<UserBusinessAct> CREATOR = new Parcelable.Creator<UserBusinessAct>() {

		@Override
		public UserBusinessAct createFromParcel(Parcel source) {
			return new UserBusinessAct(source);
		}

		@Override
		public UserBusinessAct[] newArray(int size) {
			return new UserBusinessAct[size];
		}
	};

	@Override
	public void loadFromServerData(LEDataInputStream lis) throws IOException {
		// This reads the same sequence as the Parcel format. If the stream fails partway, the
		// fields assigned before the IOException keep their new values.
		this.id = lis.readLong();
		this.username = lis.readString();
		this.usertel = lis.readString();
		this.activityid = lis.readLong();
		this.entid = lis.readLong();
		this.name = lis.readString();
		this.description = lis.readString();
		this.tel = lis.readString();
		this.starttime = lis.readLong();
		this.endtime = lis.readLong();
		this.moduleid = lis.readLong();
	}

	@Override
	public void loadFromServerMapData(ParamMap param) {
		this.id = param.getLong("id",0);
		this.username = param.getString("username", "");
		this.usertel = param.getString("usertel", "");
		this.activityid = param.getLong("activityid", 0);
		this.entid = param.getLong("entid",0);
		this.name = param.getString("name", "");
		this.description = param.getString("description", "");
		this.tel = param.getString("tel", "");
		this.starttime = param.getLong("starttime",0);
		this.endtime = param.getLong("endtime",0);
		this.moduleid = param.getLong("moduleid",0);
	}

}
