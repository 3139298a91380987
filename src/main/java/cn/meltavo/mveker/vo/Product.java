/*
 * Describes a product together with its list of ProductStandard entries, and fills it from a
 * Parcel, a binary server stream, or a server key/value map. Each path reads the scalar fields
 * first and the standard entries last. Each entry is handed to ProductStandard's loader of the
 * same kind. The server loaders append to standardList rather than replace it, so loading the same
 * instance twice keeps the earlier entries.
 */
package cn.meltavo.mveker.vo;

import android.os.Parcel;
import android.os.Parcelable;

import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class Product extends BaseBean {

	public long id;
	public String itemname;
	public String itempic;
	public String itemdesc;
	public long moduleid;
	public String itemtag;
	public int status;
	public long createdate;
	public int itemhits;
	public int itemorder;
	
	/**
	 * The list starts empty at construction, so every load path can add to it without a null
	 * check.
	 */
	public ArrayList<ProductStandard> standardList = new ArrayList<ProductStandard>();
	
	public Product(){
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(itemname);
		dest.writeString(itempic);
		dest.writeString(itemdesc);
		dest.writeLong(moduleid);
		dest.writeString(itemtag);
		dest.writeInt(status);
		dest.writeLong(createdate);
		dest.writeInt(itemhits);
		dest.writeInt(itemorder);
		dest.writeList(standardList);
	}
	
	private Product(Parcel pracel){
		this.id = pracel.readLong();
		this.itemname = pracel.readString();
		this.itempic = pracel.readString();
		this.itemdesc = pracel.readString();
		this.moduleid = pracel.readLong();
		this.itemtag = pracel.readString();
		this.status = pracel.readInt();
		this.createdate = pracel.readLong();
		this.itemhits = pracel.readInt();
		this.itemorder = pracel.readInt();
		// The class loader lets Parcel find ProductStandard's CREATOR when it rebuilds the entries
		// written by writeList.
		pracel.readList(standardList, getClass().getClassLoader());
	}

	public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {

		@Override
		public Product createFromParcel(Parcel source) {
			return new Product(source);
		}

		@Override
		public Product[] newArray(int size) {
			return new Product[size];
		}
	};

	@Override
	public void loadFromServerData(LEDataInputStream lis) throws IOException {
		this.id = lis.readLong();
		this.itemname = lis.readString();
		this.itempic = lis.readString();
		this.itemdesc = lis.readString();
		this.moduleid = lis.readLong();
		this.itemtag = lis.readString();
		this.status = lis.readInt();
		this.createdate = lis.readLong();
		this.itemhits = lis.readInt();
		this.itemorder = lis.readInt();
		// The stream carries an entry count before the entries. ProductStandard reads each entry
		// in place from the same stream, so a count of 3 consumes three full standard records. A
		// count of zero or less adds nothing.
		int size = lis.readInt();
		for (int i = 0; i < size; i++) {
			ProductStandard info = new ProductStandard();
			info.loadFromServerData(lis);
			this.standardList.add(info);
		}
		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void loadFromServerMapData(ParamMap param) {
		// Both keys can set the id. Because id is checked second, it wins when both are present;
		// with neither key present, id keeps its current value.
		if (param.containsKey("pruductid")) {
			this.id = param.getLong("pruductid",0);
		}
		if (param.containsKey("id")) {
			this.id = param.getLong("id",0);
		}
		this.itemname = param.getString("itemname","");
		this.itempic = param.getString("itempic","");
		this.itemdesc = param.getString("itemdesc","");
		this.moduleid = param.getLong("moduleid",0);
		this.itemtag = param.getString("itemtag","");
		this.status = param.getInt("status",0);
		this.createdate = param.getLong("createdate",0);
		this.itemhits = param.getInt("itemhits",0);
		this.itemorder = param.getInt("itemorder",0);
		// The entries may arrive as a Vector of maps or another List of maps. The Vector test
		// comes first because a Vector is also a List. If the key is absent or holds anything
		// else, standardList is left unchanged.
		Object standardObject = param.get("standardInfo");
		if(standardObject != null && standardObject instanceof Vector<?>){
			Vector<ParamMap> tmpStandardList = (Vector<ParamMap>) param.get("standardInfo");
			for (ParamMap paramMap : tmpStandardList) {
				ProductStandard info = new ProductStandard();
				info.loadFromServerMapData(paramMap);
				this.standardList.add(info);
			}
		}else if(standardObject instanceof List<?>){
			ArrayList<ParamMap> tmpStandardList = (ArrayList<ParamMap>) param.get("standardInfo");
			for (ParamMap paramMap : tmpStandardList) {
				ProductStandard info = new ProductStandard();
				info.loadFromServerMapData(paramMap);
				this.standardList.add(info);
			}
		}
	}

}
