/*
 * Holds one salesperson's id, name, photo names and mobile number, read from the server's binary
 * stream or passed between screens as a Parcel. The stream and the Parcel use the same field
 * order: id, name, photo, mobile.
 */
package cn.meltavo.mveker.vo;

import android.os.Parcel;
import android.os.Parcelable;

import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.IOException;

/**
 * 销售人员：名字、照片（逗号分隔的图片名）和手机号。
 */
public class Saler extends BaseBean {
	public long id;
	public String name;
	public String photo;
	public String mobile;

	public Saler() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(photo);
		dest.writeString(mobile);
	}

	/**
	 * Reads the four fields back in the exact order writeToParcel wrote them; adding a field means
	 * changing both methods.
	 */
	private Saler(Parcel in) {
		id = in.readLong();
		name = in.readString();
		photo = in.readString();
		mobile = in.readString();
	}

	@Override
	public void loadFromServerData(LEDataInputStream is) throws IOException {
		id = is.readLong();
		name = is.readString();
		photo = is.readString();
		mobile = is.readString();
	}

	/** 销售人员只以字节流形式下发（SalerDAO），不从ParamMap读取 */
	@Override
	public void loadFromServerMapData(ParamMap param) {
	}

	/**
	 * Android finds this field by name to rebuild Saler objects from a Parcel.
	 */
	public static final Parcelable.Creator<Saler> CREATOR = new Parcelable.Creator<Saler>() {
		public Saler createFromParcel(Parcel in) {
			return new Saler(in);
		}

		public Saler[] newArray(int size) {
			return new Saler[size];
		}
	};
}
