/*
 * Holds one message for a user, with content, an optional picture and link, its source, send time,
 * and read and route-handling flags. The binary loader and the Parcel pair each move all ten
 * fields in one order, id through routedealstate, and CREATOR rebuilds instances from a Parcel.
 */
package cn.meltavo.mveker.vo;

import android.os.Parcel;
import android.os.Parcelable;

import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.IOException;

public class Message extends BaseBean {
	public long id;
	public long userid;
	public String msgcontent;
	public int msgtype;
	public String msgpic;
	public int msgfrom;
	public long msgsendtime;
	public String msgurl;
	public int readflag;
	public int routedealstate;//路由处理状态,0-未处理/未确认,1-已确认/已处理

	public Message(){
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(userid);
		dest.writeString(msgcontent);
		dest.writeInt(msgtype);
		dest.writeString(msgpic);
		dest.writeInt(msgfrom);
		dest.writeLong(msgsendtime);
		dest.writeString(msgurl);
		dest.writeInt(readflag);
		dest.writeInt(routedealstate);
	}
	
	private Message(Parcel in) {
		id = in.readLong();
		userid = in.readLong();
		msgcontent = in.readString();
		msgtype = in.readInt();
		msgpic = in.readString();
		msgfrom = in.readInt();
		msgsendtime = in.readLong();
		msgurl = in.readString();
		readflag = in.readInt();
		routedealstate = in.readInt();
	}

	@Override
	public void loadFromServerData(LEDataInputStream is) throws IOException {
		id = is.readLong();
		userid = is.readLong();
		msgcontent = is.readString();
		msgtype = is.readInt();
		msgpic = is.readString();
		msgfrom = is.readInt();
		msgsendtime = is.readLong();
		msgurl = is.readString();
		readflag = is.readInt();
		routedealstate = is.readInt();
	}

	@Override
	public void loadFromServerMapData(ParamMap param) {
		
	}

	public static final Parcelable.Creator<Message> CREATOR
	= new Parcelable.Creator<Message>() {
		public Message createFromParcel(Parcel in) {
			return new Message(in);
		}

		public Message[] newArray(int size) {
			return new Message[size];
		}
	};
	
}
