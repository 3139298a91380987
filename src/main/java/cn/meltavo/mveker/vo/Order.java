/*
 * Holds one order: header fields, a list of OrderDetailInfo line items, receiver contact details
 * and payment state. The binary loader reads the header, then a count and that many detail
 * records, then the receiver and payment fields, so the detail records sit in the middle of the
 * stream. The map loader reads the same data under server key names and accepts the detail list as
 * either a Vector or another List. writeToParcel and the private constructor carry every field,
 * with the list placed between status and receiveid.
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

public class Order extends BaseBean {
	public long id;
	public long ordertime;
	public String orderuserdesc;
	public String enthandledesc;
	public int status;
 	
 	/**
 	 * Initialized at construction; the Parcel constructor and both loaders append into it without
 	 * clearing.
 	 */
 	public ArrayList<OrderDetailInfo> orderDetailList = new ArrayList<OrderDetailInfo>();
 	
 	public long receiveid;
 	public String receivename;
 	public String receivetel;
 	public String receiveaddress;
 	public int paystatus;   //orderpaystatus
 	public long paytime;
 	public String pvalue;
 	
	public Order(){
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(ordertime);
		dest.writeString(orderuserdesc);
		dest.writeString(enthandledesc);
		dest.writeInt(status);
		// The list sits mid-parcel, so the constructor must call readList at exactly this point,
		// before reading receiveid.
		dest.writeList(orderDetailList);
		dest.writeLong(receiveid);
		dest.writeString(receivename);
		dest.writeString(receivetel);
		dest.writeString(receiveaddress);
		dest.writeInt(paystatus);
		dest.writeLong(paytime);
		dest.writeString(pvalue);
	}
	
	private Order(Parcel in) {
		id = in.readLong();
		ordertime = in.readLong();
		orderuserdesc = in.readString();
		enthandledesc = in.readString();
		status = in.readInt();
		// The class loader lets the Parcel resolve each element's class while reading the list
		// back.
		in.readList(orderDetailList,getClass().getClassLoader());
		receiveid = in.readLong();
		receivename = in.readString();
		receivetel = in.readString();
		receiveaddress = in.readString();
		paystatus = in.readInt();
		paytime = in.readLong();
		pvalue = in.readString();
	}
	
	@Override
	public void loadFromServerData(LEDataInputStream is) throws IOException {
		id = is.readLong();
		ordertime = is.readLong();
		orderuserdesc = is.readString();
		enthandledesc = is.readString();
		status = is.readInt();
		
		// This is the number of detail records that follow. Each OrderDetailInfo consumes its own
		// bytes from the same stream before receiveid is read; for example, count 3 reads three
		// records and then the receiver fields.
		int count = is.readInt();
		OrderDetailInfo odi = null;
		for(int i=0;i<count;i++) {
			odi = new OrderDetailInfo();
			odi.loadFromServerData(is);
			orderDetailList.add(odi);
		}
		
		receiveid = is.readLong();
		receivename = is.readString();
		receivetel = is.readString();
		receiveaddress = is.readString();

		paystatus = is.readInt();
		paytime = is.readLong();
		pvalue = is.readString();
	}
	
	@Override
	public void loadFromServerMapData(ParamMap param) {
		id = param.getLong("orderid", 0L);
		ordertime = param.getLong("ordertime", 0L);
		orderuserdesc = param.getString("orderuserdesc", "");
		enthandledesc = param.getString("enthandledesc", "");
		status = param.getInt("orderstatus", 0);
		
		OrderDetailInfo odi = null;
		// A missing orderdetail key leaves the list empty, and a value that is neither a Vector
		// nor a List is skipped the same way.
		Object obj = param.get("orderdetail");
		if(obj != null) {
			// Vector is checked first, and because a Vector is also a List, the second branch only
			// sees other List types.
			if(obj instanceof Vector) {
				Vector<ParamMap> standardInfo= (Vector<ParamMap>) param.get("orderdetail");
				for(ParamMap paramMap:standardInfo){
					odi = new OrderDetailInfo();
					odi.loadFromServerMapData(paramMap);
					orderDetailList.add(odi);
				}
			} else if(obj instanceof List) {
				ArrayList<ParamMap> standardInfo = (ArrayList<ParamMap>) param.get("orderdetail");
				for(ParamMap paramMap:standardInfo){
					odi = new OrderDetailInfo();
					odi.loadFromServerMapData(paramMap);
					orderDetailList.add(odi);
				}
			}
		}


		
		// Key names differ from the fields here: the receiver* keys feed the receive* fields, and
		// the payment fields come from orderpaystatus and orderpaytime.
		receiveid = param.getLong("receiverid", 0L);
		receivename = param.getString("receivername", "");
		receivetel = param.getString("receivertel", "");
		receiveaddress = param.getString("receiveraddress", "");
		paystatus = param.getInt("orderpaystatus", 0);
		paytime = param.getLong("orderpaytime", 0L);
		pvalue = param.getString("pvalue", "");
	}

	public static final Parcelable.Creator<Order> CREATOR
	= new Parcelable.Creator<Order>() {
		public Order createFromParcel(Parcel in) {
			return new Order(in);
		}

		public Order[] newArray(int size) {
			return new Order[size];
		}
	};
	
}
