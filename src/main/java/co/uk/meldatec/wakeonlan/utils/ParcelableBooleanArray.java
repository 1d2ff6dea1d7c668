/*
 * Makes a SparseBooleanArray passable through a Parcel. writeToParcel flattens it into a count, a
 * key array and a value array, and CREATOR rebuilds a new instance from those three, read in the
 * same order.
 */
package co.uk.meldatec.wakeonlan.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

/**
 * A SparseBooleanArray that implements Parcelable
 */

public class ParcelableBooleanArray extends SparseBooleanArray implements Parcelable
{
    public ParcelableBooleanArray()
    {
        super();
    }

    /**
     * Copies the source entry by entry, using its index order, into a new array.
     */
    public ParcelableBooleanArray(SparseBooleanArray sparseBooleanArray)
    {
        super();
        for (int i = 0; i < sparseBooleanArray.size(); i++)
        {
            this.put(sparseBooleanArray.keyAt(i), sparseBooleanArray.valueAt(i));
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        int[] keys = new int[this.size()];
        boolean[] values = new boolean[this.size()];
        for (int i = 0; i < this.size(); i++)
        {
            keys[i] = this.keyAt(i);
            values[i] = this.valueAt(i);
        }

        // The count goes first so the reader can size its arrays before reading them. Keys, then
        // values, must stay in this order to match readFromParcel.
        out.writeInt(this.size());
        out.writeIntArray(keys);
        out.writeBooleanArray(values);
    }

    /**
     * The Parcelable framework finds this static field by name to unparcel instances.
     */
    public static Parcelable.Creator<ParcelableBooleanArray> CREATOR = new Parcelable.Creator<ParcelableBooleanArray>()
    {
        @Override
        public ParcelableBooleanArray createFromParcel(Parcel in)
        {
            return readFromParcel(in);
        }

        @Override
        public ParcelableBooleanArray[] newArray(int size)
        {
            return createArray(size);
        }

        public ParcelableBooleanArray readFromParcel(Parcel in)
        {
            ParcelableBooleanArray booleanArray = new ParcelableBooleanArray();
            // Each array takes the written size, because Parcel's readIntArray and
            // readBooleanArray fill arrays of the stored length.
            int size = in.readInt();
            int[] keys = new int[size];
            boolean[] values = new boolean[size];

            in.readIntArray(keys);
            in.readBooleanArray(values);
            for (int i = 0; i < size; i++)
            {
                booleanArray.put(keys[i], values[i]);
            }
            return booleanArray;

        }

        public ParcelableBooleanArray[] createArray(int size)
        {
            return new ParcelableBooleanArray[size];
        }
    };
}
