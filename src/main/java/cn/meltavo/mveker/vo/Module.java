/*
 * Holds one module entry and serves as the element type of ModuleGroup's list. It can be filled
 * four ways: two binary stream loaders that read the same nine fields in the same order, a
 * ParamMap loader whose keys differ from the field names, and the Parcel constructor reached
 * through CREATOR. ModuleGroup calls the one-argument stream loader once per module and relies on
 * it consuming exactly one module's bytes, so the next module starts right after.
 */
package cn.meltavo.mveker.vo;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.IOException;

public class Module extends BaseBean{
	public long id;
	public long appid;
	public int moduletypeid;
	public String moduleTypeName;
	public int style;
	public String name;
	public String iconUrl;
	public long updatetime;
	public int ifcommit;
	public Module(){
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(appid);
		dest.writeInt(moduletypeid);
		dest.writeString(moduleTypeName);
		dest.writeInt(style);
		dest.writeString(name);
		dest.writeString(iconUrl);
		dest.writeLong(updatetime);
		dest.writeInt(ifcommit);
	}
	
	private Module(Parcel in) {
		id = in.readLong();
		appid = in.readLong();
		moduletypeid = in.readInt();
		moduleTypeName = in.readString();
		style = in.readInt();
		name = in.readString();
		iconUrl = in.readString();
		updatetime = in.readLong();
		ifcommit = in.readInt();
	}

	/**
	 * The context argument is not read. This overload consumes the stream exactly like the
	 * one-argument version, so the two must change together.
	 */
	public void loadFromServerData(Context context,LEDataInputStream is) throws IOException {
		id = is.readLong();
		appid = is.readLong();
		moduletypeid = is.readInt();
		moduleTypeName = is.readString();
		style = is.readInt();
		name = is.readString();
		iconUrl = is.readString();
		updatetime = is.readLong();
		ifcommit = is.readInt();
	}

	@Override
	public void loadFromServerData(LEDataInputStream is) throws IOException {
		id = is.readLong();
		appid = is.readLong();
		moduletypeid = is.readInt();
		moduleTypeName = is.readString();
		style = is.readInt();
		name = is.readString();
		iconUrl = is.readString();
		updatetime = is.readLong();
		ifcommit = is.readInt();
	}

	@Override
	public void loadFromServerMapData(ParamMap param) {
		id = param.getLong("moduleid", 0L);
		appid = param.getLong("appid", 0L);
		moduletypeid = param.getInt("moduletypeid", 0);
		moduleTypeName = param.getString("moduletypename", "");
		style = param.getInt("style", 0);
		name = param.getString("modulename", "");
		iconUrl = param.getString("moduleicon", "");
		updatetime = param.getLong("updatetime", 0L);
		ifcommit = param.getInt("ifcommit",0);
	}

	public static final Parcelable.Creator<Module> CREATOR
	= new Parcelable.Creator<Module>() {
		public Module createFromParcel(Parcel in) {
			return new Module(in);
		}

		public Module[] newArray(int size) {
			return new Module[size];
		}
	};
}
