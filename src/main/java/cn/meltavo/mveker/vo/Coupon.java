/*
 * Carries one downloaded coupon between the server, the app and Android components.
 * loadFromServerData fills its fourteen fields from a binary server stream. writeToParcel and the
 * private Parcel constructor pack and unpack the same fourteen fields, and CREATOR is the entry
 * point the Parcel framework calls to rebuild them. All three methods walk favorid through uteid
 * in one shared order, so a new field must go at the same position in each.
 */
package cn.meltavo.mveker.vo;

import android.os.Parcel;
import android.os.Parcelable;

import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.IOException;

public class Coupon extends BaseBean {
	public long favorid;
	public String favorname;
	public String favordesc;
	public long starttime;
	public long endtime;
	public double discount;
	public double cash;
	public String picurl;
	public double originalprice;
	public int favortype;  //优惠类型,0-折扣优惠,1-代金券
	public long couponid;       //优惠券ID
	public long createtime;     //优惠券下载时间
	public long usetime;          //优惠卷使用时间,为0表示还未使用
	public long uteid;
	public Coupon(){
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(favorid);
		dest.writeString(favorname);
		dest.writeString(favordesc);
		dest.writeLong(starttime);
		dest.writeLong(endtime);
		dest.writeDouble(discount);
		dest.writeDouble(cash);
		dest.writeString(picurl);
		dest.writeDouble(originalprice);
		dest.writeInt(favortype);
		dest.writeLong(couponid);
		dest.writeLong(createtime);
		dest.writeLong(usetime);
		dest.writeLong(uteid);
	}
	
	private Coupon(Parcel in) {
		favorid = in.readLong();
		favorname = in.readString();
		favordesc = in.readString();
		starttime = in.readLong();
		endtime = in.readLong();
		discount = in.readDouble();
		cash = in.readDouble();
		picurl = in.readString();
		originalprice = in.readDouble();
		favortype = in.readInt();
		couponid = in.readLong();
		createtime = in.readLong();
		usetime = in.readLong();
		uteid = in.readLong();
	}

	@Override
	public void loadFromServerData(LEDataInputStream is) throws IOException {
		favorid = is.readLong();
		favorname = is.readString();
		favordesc = is.readString();
		starttime = is.readLong();
		endtime = is.readLong();
		discount = is.readDouble();
		cash = is.readDouble();
		picurl = is.readString();
		originalprice = is.readDouble();
		favortype = is.readInt();
		couponid = is.readLong();
		createtime = is.readLong();
		usetime = is.readLong();
		uteid = is.readLong();
	}

	@Override
	public void loadFromServerMapData(ParamMap param) {
		
	}

	public static final Parcelable.Creator<Coupon> CREATOR
	= new Parcelable.Creator<Coupon>() {
		public Coupon createFromParcel(Parcel in) {
			return new Coupon(in);
		}

		public Coupon[] newArray(int size) {
			return new Coupon[size];
		}
	};
	
}
