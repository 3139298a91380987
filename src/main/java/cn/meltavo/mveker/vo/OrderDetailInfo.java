/*
 * Holds one line of an order's detail (item name, picture, description, quantity, price and a
 * name/value pair) and fills it from an Android Parcel, a binary server stream, or a server
 * key/value map. writeToParcel and the private Parcel constructor form a matched pair, and the
 * stream loader reads the same seven fields in the same order. The map loader looks up each field
 * by key instead. CREATOR lets Android rebuild instances from a Parcel.
 */
package cn.meltavo.mveker.vo;

import android.os.Parcel;
import android.os.Parcelable;

import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.IOException;

public class OrderDetailInfo extends BaseBean {

	public String itemname;
	public String itempic;
	public String itemdesc;
	public int number;
	public int itemprice;
	public String name;
	public String value;
	
	public OrderDetailInfo(){
		
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here is the Parcel format: the Parcel constructor must read the same types
	 * in the same sequence, or every later field shifts.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(itemname);
		dest.writeString(itempic);
		dest.writeString(itemdesc);
		dest.writeInt(number);
		dest.writeInt(itemprice);
		dest.writeString(name);
		dest.writeString(value);
	}
	
	private OrderDetailInfo(Parcel parcel){
		this.itemname = parcel.readString();
		this.itempic = parcel.readString();
		this.itemdesc = parcel.readString();
		this.number = parcel.readInt();
		this.itemprice = parcel.readInt();
		this.name = parcel.readString();
		this.value = parcel.readString();
	}
	
	
	public static final Parcelable.Creator<OrderDetailInfo> CREATOR = new Parcelable.Creator<OrderDetailInfo>() {

		@Override
		public OrderDetailInfo createFromParcel(Parcel source) {
			return new OrderDetailInfo(source);
		}

		@Override
		public OrderDetailInfo[] newArray(int size) {
			return new OrderDetailInfo[size];
		}
	};
	
	
	@Override
	public void loadFromServerData(LEDataInputStream lis) throws IOException {
		this.itemname = lis.readString();
		this.itempic = lis.readString();
		this.itemdesc = lis.readString();
		this.number = lis.readInt();
		this.itemprice = lis.readInt();
		this.name = lis.readString();
		this.value = lis.readString();
	}
	
	

	@Override
	public void loadFromServerMapData(ParamMap param) {
		// Missing keys give empty strings and zero rather than null; number, name and value come
		// from the keys itemnumber, itemdetailname and itemdetailvalue, not from keys named after
		// the fields.
		this.itemname = param.getString("itemname","");
		this.itempic = param.getString("itempic","");
		this.itemdesc = param.getString("itemdesc","");
		this.number = param.getInt("itemnumber",0);
		this.itemprice = param.getInt("itemprice",0);
		this.name = param.getString("itemdetailname","");
		this.value = param.getString("itemdetailvalue","");
	}


}
