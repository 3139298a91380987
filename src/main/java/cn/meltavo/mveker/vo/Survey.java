/*
 * Holds one survey's id, title, creation time and its questions. The server stream fills only the
 * first three, so qsList stays empty until it is filled separately. The Parcel carries all four,
 * questions included.
 */
package cn.meltavo.mveker.vo;

import android.os.Parcel;
import android.os.Parcelable;

import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A survey of a module. The list stream holds no questions; qsList is filled from
 * getQsListBySurveyid.
 */
public class Survey extends BaseBean {

	public long surveyid;
	public String surveytitle;	// 问卷标题
	public long createtime;		// 创建时间
	/**
	 * Initialised here so the Parcel constructor's readTypedList has a list to fill, and a new
	 * Survey starts with an empty list rather than null.
	 */
	public ArrayList<Question> qsList = new ArrayList<Question>();

	public static final Parcelable.Creator<Survey> CREATOR = new Parcelable.Creator<Survey>() {

		@Override
		public Survey createFromParcel(Parcel source) {
			return new Survey(source);
		}

		@Override
		public Survey[] newArray(int size) {
			return new Survey[size];
		}
	};

	public Survey() {

	}

	private Survey(Parcel in) {
		surveyid = in.readLong();
		surveytitle = in.readString();
		createtime = in.readLong();
		// Questions are rebuilt through Question.CREATOR, matching the writeTypedList call in
		// writeToParcel.
		in.readTypedList(qsList, Question.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(surveyid);
		dest.writeString(surveytitle);
		dest.writeLong(createtime);
		dest.writeTypedList(qsList);
	}

	@Override
	public void loadFromServerData(LEDataInputStream is) throws IOException {
		surveyid = is.readLong();
		surveytitle = is.readString();
		createtime = is.readLong();
	}

	@Override
	public void loadFromServerMapData(ParamMap param) {

	}
}
