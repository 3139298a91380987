/*
 * Holds a payment record and carries it between Android components through a Parcel. Unlike the
 * other beans here, it implements Parcelable directly and has no server loaders. Two static
 * helpers turn the numeric pay type and pay status into display labels.
 */
package cn.meltavo.mveker.vo;

import android.os.Parcel;
import android.os.Parcelable;

public class PayInfo implements Parcelable {

	public static final int PAYTYPE_ALI = 1;
	public static final int PAYTYPE_CFT = 2;
	public static final int PAYTYPE_WY = 3;
	public static final int PAYTYPE_WX = 4;
	
	public String id;
	public String tradeno;
	public String passid;
	public double totalfee;
	public int paytype;
	public int paystatus;
	public int calstatus;
	public int pbstatus;
	public int verifystatus;
	public long createtime;
	public String body;
	public String subject;
	
	public PayInfo(){
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The public Parcel constructor reads these twelve values back in this exact order, including
	 * the double and long slots, so the two lists must change together.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(tradeno);
		dest.writeString(passid);
		dest.writeDouble(totalfee);
		dest.writeInt(paytype);
		dest.writeInt(paystatus);
		dest.writeInt(calstatus);
		dest.writeInt(pbstatus);
		dest.writeInt(verifystatus);
		dest.writeLong(createtime);
		dest.writeString(body);
		dest.writeString(subject);
	}
	
	
	public PayInfo(Parcel parcel){
		id = parcel.readString();
		tradeno = parcel.readString();
		passid = parcel.readString();
		totalfee = parcel.readDouble();
		paytype = parcel.readInt();
		paystatus = parcel.readInt();
		calstatus = parcel.readInt();
		pbstatus = parcel.readInt();
		verifystatus = parcel.readInt();
		createtime = parcel.readLong();
		body = parcel.readString();
		subject = parcel.readString();
	}

	
	public static final Creator<PayInfo> CREATOR = new Creator<PayInfo>() {

		@Override
		public PayInfo createFromParcel(Parcel source) {
			return new PayInfo(source);
		}

		@Override
		public PayInfo[] newArray(int size) {
			return new PayInfo[size];
		}
	};
	
	/**
	 * Cases 1 to 4 are the values of the PAYTYPE constants above. Any other value, such as 0,
	 * returns null, so callers that show the label must handle null.
	 */
	public static String getPaytypeDesc(int paytype) {
		String str = null;
		switch (paytype) {
		case 1:
			str = "支付宝";
			break;
		case 2:
			str = "财付通";
			break;
		case 3:
			str = "网银";
			break;
		case 4:
			str = "微信";
			break;
		default:
			break;
		}
		return str;
	}
	
	/**
	 * Only statuses 0 and 1 have labels; any other status returns null.
	 */
	public static String getStatusDesc(int paystatus){
		String str = null;
		switch (paystatus) {
		case 0:
			str = "未完成";
			break;
		case 1:
			str = "已完成";
			break;
		default:
			break;
		}
		return str;
	}
	
	
}
