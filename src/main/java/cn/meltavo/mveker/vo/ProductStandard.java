/*
 * Holds one product standard (id, name/value text, item and ent ids, price and inventory) and
 * fills it from a Parcel, a binary server stream or a server map. Product calls the two server
 * loaders once per entry while reading its own list. The stream loader must therefore consume
 * exactly one record's fields, or Product's next entry starts at the wrong position.
 */
package cn.meltavo.mveker.vo;

import android.os.Parcel;
import android.os.Parcelable;

import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.IOException;

public class ProductStandard extends BaseBean {

	public long id;
	public String name;
	public String value;
	public long itemid;
	public long entid;
	public int itemprice;
	public int inventory;
	
	public ProductStandard(){
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcel writing, the Parcel constructor and loadFromServerData share one seven-field
		// sequence: a long, two strings, two longs, then two ints.
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(value);
		dest.writeLong(itemid);
		dest.writeLong(entid);
		dest.writeInt(itemprice);
		dest.writeInt(inventory);
		
	}
	
	private ProductStandard(Parcel pracel){
		this.id = pracel.readLong();
		this.name = pracel.readString();
		this.value = pracel.readString();
		this.itemid = pracel.readLong();
		this.entid = pracel.readLong();
		this.itemprice = pracel.readInt();
		this.inventory = pracel.readInt();
	}
	
	
	
    public static final Parcelable.Creator<ProductStandard> CREATOR = new Parcelable.Creator<ProductStandard>() {
		
		@Override
		public ProductStandard createFromParcel(Parcel source) {
			return new ProductStandard(source);
		}

		@Override
		public ProductStandard[] newArray(int size) {
			return new ProductStandard[size];
		}
	};

	@Override
	public void loadFromServerData(LEDataInputStream lis) throws IOException {
		this.id = lis.readLong();
		this.name = lis.readString();
		this.value = lis.readString();
		this.itemid = lis.readLong();
		this.entid = lis.readLong();
		this.itemprice = lis.readInt();
		this.inventory = lis.readInt();
	}

	@Override
	public void loadFromServerMapData(ParamMap param) {
		// The map keys match the field names; a missing key leaves zero or an empty string.
		this.id = param.getLong("id",0);
		this.name = param.getString("name","");
		this.value = param.getString("value","");
		this.itemid = param.getLong("itemid",0);
		this.entid = param.getLong("entid",0);
		this.itemprice = param.getInt("itemprice",0);
		this.inventory = param.getInt("inventory",0);
	}

}
