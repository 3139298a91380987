/*
 * Holds a menu node with a name, a leaf flag, a product list and a list of sub-tree maps, and
 * carries them across a Parcel. Both server loaders are empty, so a node gets its contents only by
 * direct field assignment or by unparceling.
 */
package cn.meltavo.mveker.vo;

import android.os.Parcel;
import android.os.Parcelable;

import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.IOException;
import java.util.ArrayList;

public class ProductMenu extends BaseBean{

	public String name;
	public int isleaf;
	public ArrayList<Parcelable> productList = new ArrayList<Parcelable>();
	public ArrayList<ParamMap> subTreeList = new ArrayList<ParamMap>();
	
	public ProductMenu(){
		
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeInt(isleaf);
		dest.writeList(productList);
		dest.writeList(subTreeList);
	}
	
	private ProductMenu(Parcel pracel){
		this.name = pracel.readString();
		this.isleaf = pracel.readInt();
		// The two lists are read in the order they were written. The class loader lets Parcel
		// rebuild the element types stored with each entry.
		pracel.readList(productList, getClass().getClassLoader());
		pracel.readList(subTreeList, getClass().getClassLoader());
	}
	
	public static final Parcelable.Creator<ProductMenu> CREATOR = new Parcelable.Creator<ProductMenu>() {

		@Override
		public ProductMenu createFromParcel(Parcel source) {
			return new ProductMenu(source);
		}

		@Override
		public ProductMenu[] newArray(int size) {
			return new ProductMenu[size];
		}
	};


	@Override
	public void loadFromServerData(LEDataInputStream lis) throws IOException {
		
	}

	
	@Override
	public void loadFromServerMapData(ParamMap param) {
		
	}
	
}
