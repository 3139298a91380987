/*
 * Holds one article-like item with title, body content and plain text, image and source links, and
 * position data. It is filled either from a binary server stream or from a key/value ParamMap, and
 * passed between components as a Parcelable. The parcel path writes and reads all nine fields in
 * one order, while the map path looks up each field by its own key with a default. The stream
 * order and the map keys are independent, so changing one does not affect the other.
 */
package cn.meltavo.mveker.vo;

import android.os.Parcel;
import android.os.Parcelable;

import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.IOException;

public class Magazine extends BaseBean {
	public long id;
	public String content;
	public String contentText;
	public String imgUrl;
	public String title;
	public long createTime;
	public String srcurl;
	public int contenttop;
	public long moduleid;

	public Magazine(){
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(content);
		dest.writeString(contentText);
		dest.writeString(imgUrl);
		dest.writeString(title);
		dest.writeLong(createTime);
		dest.writeString(srcurl);
		dest.writeInt(contenttop);
		dest.writeLong(moduleid);
	}
	
	private Magazine(Parcel is) {
		id = is.readLong();
		content = is.readString();
		contentText = is.readString();
		imgUrl = is.readString();
		title = is.readString();
		createTime = is.readLong();
		srcurl = is.readString();
		contenttop = is.readInt();
		moduleid = is.readLong();
	}
	
	@Override
	public void loadFromServerData(LEDataInputStream is) throws IOException {
		id = is.readLong();
		content = is.readString();
		contentText = is.readString();
		imgUrl = is.readString();
		title = is.readString();
		createTime = is.readLong();
		srcurl = is.readString();
	}

	@Override
	public void loadFromServerMapData(ParamMap param) {
		id = param.getLong("id", 0L);
		content = param.getString("content", "");
		contentText = param.getString("contentText", "");
		imgUrl= param.getString("imgUrl", "");
		title = param.getString("title", "");
		createTime = param.getLong("createTime", 0L);
		srcurl = param.getString("srcurl", "");
		contenttop = param.getInt("contenttop", 0);
		moduleid = param.getLong("moduleid", 0l);
		
	}
	
	public static final Parcelable.Creator<Magazine> CREATOR
	= new Parcelable.Creator<Magazine>() {
		public Magazine createFromParcel(Parcel in) {
			return new Magazine(in);
		}

		public Magazine[] newArray(int size) {
			return new Magazine[size];
		}
	};
	

}
