/*
 * Represents a user comment with its ids, author email, nickname, icon, text, time and floor
 * number, loaded from the server stream, a parameter map or a Parcel.
 */
package cn.meltavo.mveker.vo;

import android.os.Parcel;
import android.os.Parcelable;

import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.IOException;

public class Comment extends BaseBean {
	
	public long commentiid;  // comment id
	public long uteid;		// 用户节点id
	public String email;    // User's email
	public String nickname;
	public String iconurl;
	public String content;  // the comment content
	public long commenttime;  // comment time
	public int floornum;  // at which floor
	
	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() { 
		@Override
		public Comment createFromParcel(Parcel source) {
			Comment comment= new Comment(source);
			return comment;
		}
		@Override
		public Comment[] newArray(int size) {
			return new Comment[size];
		}

	};

	public Comment() {
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel starts with the two ids, while the server stream starts with email and puts
		// the ids later, so each path must follow its own sequence.
		dest.writeLong(commentiid);
		dest.writeLong(uteid);
		dest.writeString(email);
		dest.writeString(nickname);
		dest.writeString(iconurl);
		dest.writeString(content);
		dest.writeLong(commenttime);
		dest.writeInt(floornum);
	}
	
	private Comment(Parcel in) {
		commentiid = in.readLong();
		uteid = in.readLong();
		email = in.readString();
		nickname = in.readString();
		iconurl = in.readString();
		content = in.readString();
		commenttime = in.readLong();
		floornum = in.readInt();
	}

	@Override
	public void loadFromServerData(LEDataInputStream is) throws IOException {
		email = is.readString();
		nickname = is.readString();
		iconurl = is.readString();
		content = is.readString();
		commenttime = is.readLong();
		commentiid = is.readLong();
		floornum = is.readInt();
		uteid = is.readLong();
	}

	@Override
	public void loadFromServerMapData(ParamMap param) {
		// Missing text keys become empty strings and missing numbers become 0.
		email = param.getString("email", "");
		nickname = param.getString("nickname", "");
		iconurl = param.getString("iconurl", "");
		content = param.getString("content", "");
		commenttime = param.getLong("commenttime", 0L);
		// The map keys commentid and floor differ from the field names commentiid and floornum, so
		// any new key must use the server's name rather than the field's.
		commentiid = param.getLong("commentid", 0L);
		floornum = param.getInt("floor", 0);
		uteid = param.getLong("uteid", 0L);
	}
	
}
