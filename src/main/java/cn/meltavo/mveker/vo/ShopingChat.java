/*
 * Holds one cart entry (item, chosen standard, count, inventory, unit and total price, creation
 * time) and fills it from a Parcel or a binary server stream. The Parcel writer, the Parcel
 * constructor and the stream loader all use the same ten-field order, so a change to one must be
 * copied to the other two.
 */
package cn.meltavo.mveker.vo;

import android.os.Parcel;
import android.os.Parcelable;

import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.IOException;

public class ShopingChat extends BaseBean{
	
	public long itemid;
	public String itemname;
	public String itempic;
	public int count;
	public int inventory;
	public long standardid;
	public String standard;
	public int singleprice;
	public double totalprice;
	public long createtime;

	
	public ShopingChat() {
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(itemid);
		dest.writeString(itemname);
		dest.writeString(itempic);
		dest.writeInt(count);
		dest.writeInt(inventory);
		dest.writeLong(standardid);
		dest.writeString(standard);
		dest.writeInt(singleprice);
		// totalprice is the only double among these fields. Its slot must be read back with
		// readDouble, or createtime, which follows it, would be read from the wrong bytes.
		dest.writeDouble(totalprice);
		dest.writeLong(createtime);
	}
	
	private ShopingChat(Parcel pracel){
		this.itemid = pracel.readLong();
		this.itemname = pracel.readString();
		this.itempic = pracel.readString();
		this.count = pracel.readInt();
		this.inventory = pracel.readInt();
		this.standardid = pracel.readLong();
		this.standard = pracel.readString();
		this.singleprice = pracel.readInt();
		this.totalprice = pracel.readDouble();
		this.createtime = pracel.readLong();
	}
	
	
	public static final Parcelable.Creator<ShopingChat> CREATOR = new Parcelable.Creator<ShopingChat>() {

		@Override
		public ShopingChat createFromParcel(Parcel source) {
			return new ShopingChat(source);
		}

		@Override
		public ShopingChat[] newArray(int size) {
			return new ShopingChat[size];
		}
	};


	@Override
	public void loadFromServerData(LEDataInputStream lis) throws IOException {
		this.itemid = lis.readLong();
		this.itemname = lis.readString();
		this.itempic = lis.readString();
		this.count = lis.readInt();
		this.inventory = lis.readInt();
		this.standardid = lis.readLong();
		this.standard = lis.readString();
		this.singleprice = lis.readInt();
		this.totalprice = lis.readDouble();
		this.createtime = lis.readLong();
	}

	/**
	 * This loader does nothing, so an entry built from a map keeps its defaults: zero for numbers
	 * and null for strings.
	 */
	@Override
	public void loadFromServerMapData(ParamMap param) {
		
	}

}
