/*
 * Holds one survey question with its title and its comma-separated choices, read from the server's
 * binary stream or from a Parcel. Both paths use the order qsid, qstitle, qsbody. Survey writes
 * lists of these into its own Parcel and reads them back through CREATOR.
 */
package cn.meltavo.mveker.vo;

import android.os.Parcel;
import android.os.Parcelable;

import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.IOException;

/**
 * One question of a survey; qsbody holds the choices, comma separated.
 */
public class Question extends BaseBean {

	public long qsid;
	public String qstitle;		// 题目
	public String qsbody;		// 选项，以逗号分隔

	public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>() {

		@Override
		public Question createFromParcel(Parcel source) {
			return new Question(source);
		}

		@Override
		public Question[] newArray(int size) {
			return new Question[size];
		}
	};

	public Question() {

	}

	/**
	 * Must read in the same order that writeToParcel writes, or later fields are read misaligned.
	 */
	private Question(Parcel in) {
		qsid = in.readLong();
		qstitle = in.readString();
		qsbody = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(qsid);
		dest.writeString(qstitle);
		dest.writeString(qsbody);
	}

	@Override
	public void loadFromServerData(LEDataInputStream is) throws IOException {
		qsid = is.readLong();
		qstitle = is.readString();
		qsbody = is.readString();
	}

	/**
	 * Map data leaves all fields unchanged.
	 */
	@Override
	public void loadFromServerMapData(ParamMap param) {

	}
}
