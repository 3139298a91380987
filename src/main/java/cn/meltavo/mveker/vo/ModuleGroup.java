/*
 * Holds a named group together with its list of Module entries, built from a binary stream, a
 * ParamMap or a Parcel. Each path reads the group's own five fields first and then the modules.
 * Every loader appends into moduleList, which exists from construction, so running a loader twice
 * on one instance adds the modules again.
 */
package cn.meltavo.mveker.vo;

import android.os.Parcel;
import android.os.Parcelable;

import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.IOException;
import java.util.ArrayList;

public class ModuleGroup extends BaseBean {
	public long id;
	public long appid;
	public String groupname;
	public String iconUrl;
	public int orderflag;
	/**
	 * Created eagerly so the Parcel constructor and both loaders can add to it directly; none of
	 * them clears it first.
	 */
	public ArrayList<Module> moduleList = new ArrayList<Module>();
	public ModuleGroup(){
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(appid);
		dest.writeString(groupname);
		dest.writeString(iconUrl);
		dest.writeInt(orderflag);
		// writeList stores each Module in its Parcelable form. The constructor reads them back
		// with this class's loader so that Module's CREATOR can be found.
		dest.writeList(moduleList);
	}
	
	private ModuleGroup(Parcel in) {
		id = in.readLong();
		appid = in.readLong();
		groupname = in.readString();
		iconUrl = in.readString();
		orderflag = in.readInt();
		in.readList(moduleList, getClass().getClassLoader());
	}
	
	@Override
	public void loadFromServerData(LEDataInputStream is) throws IOException {
		id = is.readLong();
		appid = is.readLong();
		groupname = is.readString();
		iconUrl = is.readString();
		orderflag = is.readInt();
		// The stream holds a count followed by that many module records. For example, count 2
		// reads two nine-field Modules back to back, and count 0 leaves the list unchanged.
		int count = is.readInt();
		Module md = null;
		for(int j=0;j<count;j++) {
			md = new Module();
			md.loadFromServerData(is);
			moduleList.add(md);
		}
	}

	@Override
	public void loadFromServerMapData(ParamMap param) {
		id = param.getLong("groupid", 0L);
		appid = param.getLong("appid", 0L);
		groupname = param.getString("groupname", "");
		iconUrl = param.getString("groupicon", "");
		orderflag = param.getInt("grouporderflag", 0);
		// Precondition: moduledata holds at least modulecount ParamMaps. With modulecount 0 the
		// array is never indexed.
		int count = param.getInt("modulecount", 0);
		ParamMap[] mdPms = (ParamMap[])param.get("moduledata");
		Module md = null;
		for(int j=0;j<count;j++) {
			md = new Module();
			md.loadFromServerMapData(mdPms[j]);
			moduleList.add(md);
		}
	}

	public static final Parcelable.Creator<ModuleGroup> CREATOR
	= new Parcelable.Creator<ModuleGroup>() {
		public ModuleGroup createFromParcel(Parcel in) {
			return new ModuleGroup(in);
		}

		public ModuleGroup[] newArray(int size) {
			return new ModuleGroup[size];
		}
	};
	

}
