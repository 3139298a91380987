/*
 * Holds one chat line with id, text, send time and send type, loaded from a binary server stream
 * and passed between components as a Parcelable rebuilt by CREATOR.
 */
package cn.meltavo.mveker.vo;

import android.os.Parcel;
import android.os.Parcelable;

import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.IOException;

public class OnlineChat extends BaseBean {
	public long id;
	public String content;
	public long sendtime;
    public int sendtype;

	public OnlineChat(){
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(content);
		dest.writeLong(sendtime);
		dest.writeInt(sendtype);
	}
	
	private OnlineChat(Parcel in) {
		id = in.readLong();
		content = in.readString();
		sendtime = in.readLong();
		sendtype = in.readInt();
	}

	@Override
	public void loadFromServerData(LEDataInputStream is) throws IOException {
		id = is.readLong();
		content = is.readString();
		sendtime = is.readLong();
		sendtype = is.readInt();
	}

	@Override
	public void loadFromServerMapData(ParamMap param) {
		
	}

	public static final Parcelable.Creator<OnlineChat> CREATOR
	= new Parcelable.Creator<OnlineChat>() {
		public OnlineChat createFromParcel(Parcel in) {
			return new OnlineChat(in);
		}

		public OnlineChat[] newArray(int size) {
			return new OnlineChat[size];
		}
	};
	
}
