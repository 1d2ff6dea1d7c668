/*
 * Carries a preference's UI state (addresses, host names, four int values, scroll, selection,
 * enabled flag) through an Android Parcel, written and read back in one fixed order.
 */
package co.uk.meldatec.wakeonlan.ui;

import android.os.Parcel;
import android.os.Parcelable;

import android.preference.Preference;

public class PreferenceSavedState extends Preference.BaseSavedState {

	/**
	 * Lets the platform rebuild saved state from a parcel or allocate typed arrays.
	 */
	public final static Parcelable.Creator<PreferenceSavedState> CREATOR = new Parcelable.Creator<PreferenceSavedState>() {
		public PreferenceSavedState createFromParcel(final Parcel parcel) {
			return new PreferenceSavedState(parcel);
		}

		public PreferenceSavedState[] newArray(final int size) {
			return new PreferenceSavedState[size];
		}
	};
	public String ipAddress;
	public String macAddress;
	public String[] hostNames;
	public int scrollPosition;
	public int selectedIndex;
	public int firstValue;
	public int secondValue;
	public int thirdValue;
	public int fourthValue;
	public boolean enabled;

	public PreferenceSavedState(final Parcelable source) {

		super(source);
	}

	@Override
	public final void writeToParcel(final Parcel dest, final int flags) {

		// Superclass state is written first because the Parcel constructor's super(parcel)
		// consumes it before these fields.
		super.writeToParcel(dest, flags);
		dest.writeInt(selectedIndex);
		dest.writeInt(scrollPosition);
		dest.writeInt(firstValue);
		dest.writeInt(secondValue);
		dest.writeInt(thirdValue);
		dest.writeInt(fourthValue);
		dest.writeString(macAddress);
		dest.writeString(ipAddress);
		// Boolean goes out as byte 1 or 0 and reads back true for any nonzero byte.
		dest.writeByte((byte) (enabled ? 1 : 0));
		dest.writeStringArray(hostNames);
	}

	public PreferenceSavedState(final Parcel parcel) {

		super(parcel);
		// Reads must follow writeToParcel's order exactly; any reordering misaligns every later
		// field.
		selectedIndex = parcel.readInt();
		scrollPosition = parcel.readInt();
		firstValue = parcel.readInt();
		secondValue = parcel.readInt();
		thirdValue = parcel.readInt();
		fourthValue = parcel.readInt();
		macAddress = parcel.readString();
		ipAddress = parcel.readString();
		enabled = parcel.readByte() != 0;
		hostNames = parcel.createStringArray();
	}
}
