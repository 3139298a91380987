/*
 * Holds one offer record with its time window, download limits, pricing, display order and owning
 * entity. loadFromServerData fills sixteen fields from the server's binary stream. writeToParcel
 * and the private constructor pack and unpack the same sixteen through a Parcel, which CREATOR
 * rebuilds. The three methods share one field order, favorid through entid, and that order alone
 * lines the bytes up with the fields.
 */
package cn.meltavo.mveker.vo;

import android.os.Parcel;
import android.os.Parcelable;

import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.IOException;

public class Favor extends BaseBean {
	public long favorid;
	public String favorname;
	public String favordesc;
	public long starttime;
	public long endtime;
	public long createtime;
	public int totalnum; //总共提供的优惠数量
	public int maxdownnum; //一个用户最多下载次数
	public int downnum;  //目前剩余下载数量
	public double discount;
	public double cash;
	public String picurl;
	public int sort; //排序编号
	public double originalprice;
	public int favortype;  //优惠类型,0-折扣优惠,1-代金券

	public long entid;   //企业id
	
	public Favor(){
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
		dest.writeLong(createtime);
		dest.writeInt(totalnum);
		dest.writeInt(maxdownnum);
		dest.writeInt(downnum);
		dest.writeDouble(discount);
		dest.writeDouble(cash);
		dest.writeString(picurl);
		dest.writeInt(sort);
		dest.writeDouble(originalprice);
		dest.writeInt(favortype);
		dest.writeLong(entid);
	}
	
	private Favor(Parcel in) {
		favorid = in.readLong();
		favorname = in.readString();
		favordesc = in.readString();
		starttime = in.readLong();
		endtime = in.readLong();
		createtime = in.readLong();
		totalnum = in.readInt();
		maxdownnum = in.readInt();
		downnum = in.readInt();
		discount = in.readDouble();
		cash = in.readDouble();
		picurl = in.readString();
		sort = in.readInt(); 
		originalprice = in.readDouble();
		favortype = in.readInt();
		entid = in.readLong();
	}

	@Override
	public void loadFromServerData(LEDataInputStream is) throws IOException {
		favorid = is.readLong();
		favorname = is.readString();
		favordesc = is.readString();
		starttime = is.readLong();
		endtime = is.readLong();
		createtime = is.readLong();
		totalnum = is.readInt();
		maxdownnum = is.readInt();
		downnum = is.readInt();
		discount = is.readDouble();
		cash = is.readDouble();
		picurl = is.readString();
		sort = is.readInt(); 
		originalprice = is.readDouble();
		favortype = is.readInt();
		entid = is.readLong();
	}

	@Override
	public void loadFromServerMapData(ParamMap param) {
		
	}

	public static final Parcelable.Creator<Favor> CREATOR
	= new Parcelable.Creator<Favor>() {
		public Favor createFromParcel(Parcel in) {
			return new Favor(in);
		}

		public Favor[] newArray(int size) {
			return new Favor[size];
		}
	};
	
}
