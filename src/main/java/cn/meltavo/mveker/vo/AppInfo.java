/*
 * Holds an app's metadata: ids, timestamps, version strings, download links for two platforms,
 * icon URLs at several sizes, splash image, style, coordinates, WeChat ids and a list of module
 * groups. The three load paths cover different fields. The Parcel pair round-trips everything,
 * including the module groups. loadFromServerMapData fills the scalars by name with defaults but
 * skips the coordinates and the groups, and loadFromServerData reads a fixed sequence that ends at
 * updatetime.
 */
package cn.meltavo.mveker.vo;

import android.os.Parcel;
import android.os.Parcelable;

import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.IOException;
import java.util.ArrayList;

public class AppInfo extends BaseBean {

	public long id;					// 节点id
	public String appname;			// app名称
	public long createtime;			// 创建时间
	public long publishtime;		// 发布时间
	public String version;			// 版本号
	public String versionstr;		// 版本号
	public String description;		// 描述信息

	public String appiosurl;		// ios下载地址
	public String appioshdurl;		// ios下载地址
	public String appandroidurl;	// android下载地址
	public String appandroidhdur;	// android下载地址

	public String iconurl114;		// 图标114
	public String iconurl36;		// 图标36
	public String iconurl48;		// 图标48
	public String iconurl57;		// 图标57
	public String iconurl72;		// 图标72

	public String splashurl;		// 启动页地址
	public int mainstyle;			// 模板风格

	public double longtitude;		// 经度
	public double latitude;			// 纬度
	public long updatetime;			// 更新时间
	public String wxappid;			// 微信appid
	public String wxappkey;			// 微信appkey

	
	/**
	 * Within this class only the Parcel constructor adds to this list; neither server loader
	 * touches it.
	 */
	public ArrayList<ModuleGroup> moduleGroupList = new ArrayList<ModuleGroup>();
	
	public static final Parcelable.Creator<AppInfo> CREATOR = new Parcelable.Creator<AppInfo>() {  
        
		@Override  
        public AppInfo createFromParcel(Parcel source) {  
            AppInfo appInfo= new AppInfo(source);  
            return appInfo;  
        }  
  
   
		@Override  
		public AppInfo[] newArray(int size) {  
			return new AppInfo[size];  
		}  
	};
		
	public AppInfo() {
		
	}
	
	private AppInfo(Parcel in) {
		id = in.readLong();
		appname = in.readString();
		createtime = in.readLong();
		publishtime = in.readLong();
		version = in.readString();
		versionstr = in.readString();
		description = in.readString();
		appiosurl = in.readString();
		appioshdurl = in.readString();
		appandroidurl = in.readString();
		appandroidhdur = in.readString();
		iconurl114 = in.readString();
		iconurl36 = in.readString();
		iconurl48 = in.readString();
		iconurl57 = in.readString();
		iconurl72 = in.readString();
		splashurl = in.readString();
		mainstyle = in.readInt();
		longtitude = in.readDouble();
		latitude = in.readDouble();
		updatetime = in.readLong();
		wxappid = in.readString();
		wxappkey = in.readString();
		// The module groups come last, after wxappkey, matching writeToParcel; each ModuleGroup is
		// resolved with this class's class loader.
		in.readList(moduleGroupList, getClass().getClassLoader());
	}
	
	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(appname);
		dest.writeLong(createtime);
		dest.writeLong(publishtime);
		dest.writeString(version);
		dest.writeString(versionstr);
		dest.writeString(description);
		dest.writeString(appiosurl);
		dest.writeString(appioshdurl);
		dest.writeString(appandroidurl);
		dest.writeString(appandroidhdur);
		dest.writeString(iconurl114);
		dest.writeString(iconurl36);
		dest.writeString(iconurl48);
		dest.writeString(iconurl57);
		dest.writeString(iconurl72);
		dest.writeString(splashurl);
		dest.writeInt(mainstyle);
		dest.writeDouble(longtitude);
		dest.writeDouble(latitude);
		dest.writeLong(updatetime);
		dest.writeString(wxappid);
		dest.writeString(wxappkey);
		dest.writeList(moduleGroupList);
	}

	/**
	 * The stream has no field names, only a fixed order: after splashurl it reads mainstyle and
	 * then updatetime, so longtitude, latitude, wxappid and wxappkey keep whatever values they
	 * already had.
	 */
	@Override
	public void loadFromServerData(LEDataInputStream is) throws IOException {
		id = is.readLong();
		appname = is.readString();
		createtime = is.readLong();
		publishtime = is.readLong();
		version = is.readString();
		versionstr = is.readString();
		description = is.readString();
		appiosurl = is.readString();
		appioshdurl = is.readString();
		appandroidurl = is.readString();
		appandroidhdur = is.readString();
		iconurl114 = is.readString();
		iconurl36 = is.readString();
		iconurl48 = is.readString();
		iconurl57 = is.readString();
		iconurl72 = is.readString();
		splashurl = is.readString();
		mainstyle = is.readInt();
		updatetime = is.readLong();
	}

	/**
	 * Each key falls back to a default when it is absent, 0 for numbers and an empty string for
	 * text; longtitude, latitude and the module groups are not set here.
	 */
	@Override
	public void loadFromServerMapData(ParamMap param) {
		
		id = param.getLong("id", 0L);
		appname = param.getString("appname", "");
		createtime = param.getLong("createtime", 0L);
		publishtime = param.getLong("publishtime", 0L);
		version = param.getString("version", "");
		versionstr = param.getString("versionstr", "");
		description = param.getString("description", "");
		appiosurl = param.getString("appiosurl", "");
		appioshdurl = param.getString("appioshdurl", "");
		appandroidurl = param.getString("appandroidurl", "");
		appandroidhdur = param.getString("appandroidhdur", "");
		iconurl114 = param.getString("iconurl114", "");
		iconurl36 = param.getString("iconurl36", "");
		iconurl48 = param.getString("iconurl48", "");
		iconurl57 = param.getString("iconurl57", "");
		iconurl72 = param.getString("iconurl72", "");
		splashurl = param.getString("splashurl", "");
		mainstyle = param.getInt("mainstyle", 0);
		updatetime = param.getLong("updatetime", 0L);
		wxappid = param.getString("wxappid", "");
		wxappkey = param.getString("wxappkey", "");
		
	}

}
