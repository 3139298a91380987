/*
 * Holds one FAQ question and its answer, filled from the server's binary stream or restored from a
 * Parcel. The Parcel constructor, writeToParcel and loadFromServerData all use the same order: id,
 * ask, answer.
 */
package cn.meltavo.mveker.vo;

import android.os.Parcel;
import android.os.Parcelable;

import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.IOException;

/**
 * One question of a FAQ module with its answer; id orders the pages.
 */
public class FAQ extends BaseBean {

	public long id;
	public String ask;		// 问题
	public String answer;	// 答案

	public static final Parcelable.Creator<FAQ> CREATOR = new Parcelable.Creator<FAQ>() {

		@Override
		public FAQ createFromParcel(Parcel source) {
			return new FAQ(source);
		}

		@Override
		public FAQ[] newArray(int size) {
			return new FAQ[size];
		}
	};

	public FAQ() {

	}

	/**
	 * Reads the fields in the order writeToParcel wrote them; changing one side alone misreads
	 * every later field.
	 */
	private FAQ(Parcel in) {
		id = in.readLong();
		ask = in.readString();
		answer = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(ask);
		dest.writeString(answer);
	}

	@Override
	public void loadFromServerData(LEDataInputStream is) throws IOException {
		id = is.readLong();
		ask = is.readString();
		answer = is.readString();
	}

	/**
	 * Map data is ignored, so a FAQ loaded this way keeps its defaults.
	 */
	@Override
	public void loadFromServerMapData(ParamMap param) {

	}
}
