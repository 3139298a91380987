package cn.meltavo.mveker.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One route found by the map's route search: its summary, its length in metres and its steps,
 * as MapRoutePlanActivity and MapRouteDetailActivity show them.
 */
public class RoutePlan implements Parcelable {
	public String routedesc;
	public int distance;
	public ArrayList<String> routeDetailList = new ArrayList<String>();

	public RoutePlan() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	private RoutePlan(Parcel in) {
		routedesc = in.readString();
		distance = in.readInt();
		// Fills the list made by the field initializer, so routeDetailList is never null after
		// unparcelling.
		in.readStringList(routeDetailList);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(routedesc);
		dest.writeInt(distance);
		dest.writeStringList(routeDetailList);
	}

	public static final Parcelable.Creator<RoutePlan> CREATOR = new Parcelable.Creator<RoutePlan>() {
		public RoutePlan createFromParcel(Parcel in) {
			return new RoutePlan(in);
		}

		public RoutePlan[] newArray(int size) {
			return new RoutePlan[size];
		}
	};
}
