package com.britemex.dakota.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;

import java.util.List;

/**
 * Utility class to jump the hoops of the Parcel primitive
 * support. Clean up messy Parcel read/write of various
 * data types with this.<br/>
 *
 * <p>
 *     Parcel is a pivotal way of supporting transportation of
 *     entities from one activity to another or from one fragment
 *     to another.
 * </p>
 *
 */
public class ParcelUtils<E extends Parcelable> {

    private static transient Logger logger = Logger.getLogger(ParcelUtils.class);

    /**
     * A null array gives a null list, not an empty one, so callers can tell the two apart. The
     * cast is unchecked, so an element of the wrong type fails only when it is used.
     */
    public List<E> readList (Parcel in, ClassLoader clazz) {
        List<E> list = null;
        Parcelable[] arr = in.readParcelableArray(clazz);
        if (arr == null) {
            list = null;
        } else {
            list = new MyList<E>(arr.length);
            for (Parcelable p : arr) {
                list.add((E)p);
            }
        }
        return list;
    }

    public void writeList (Parcel out, List<E> list, int flags) {
        // The list must not be null; list.size() throws otherwise.
        Parcelable[] arr = new Parcelable[list.size()];
        list.toArray(arr);
        out.writeParcelableArray(arr, flags);
    }

    public E readObject (Parcel in, ClassLoader clazz) {
        return (E)in.readParcelable(clazz);
    }

    /**
     * Booleans travel as a single byte. Pair this with writeBoolean; only 1 reads as true.
     */
    public static boolean readBoolean(Parcel in) {
        return in.readByte() == 1;
    }

    public static void writeBoolean(Parcel out, boolean value) {
        out.writeByte(value ? (byte)1 : (byte)0);
    }

}
