/*
 * Saves view state that carries, besides the superclass state, a map from string keys to Bundles.
 * writeToParcel writes the count, then all keys as a string array, then the Bundles as a typed
 * array in the same index order. The private parcel constructor reads them back in that same order
 * and pairs keys[i] with bundles[i] to rebuild the map. CREATOR lets Android recreate the object
 * with or without a class loader.
 */
package savedstate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;

public class SavedState extends androidx.customview.view.AbsSavedState {
    public static final Parcelable.Creator<SavedState> CREATOR = new SavedStateCreator();
    public final SimpleArrayMap<String, Bundle> states;

    @Override
    public String toString() {
        return "ExtendableSavedState{" + Integer.toHexString(System.identityHashCode(this)) + " states=" + this.states + "}";
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        // The superclass state goes first, matching the super(parcel, classLoader) call that reads
        // it first when the object is rebuilt.
        super.writeToParcel(parcel, flags);
        int size = this.states.size();
        // The count comes before the arrays because the reader needs it to size both arrays before
        // it can fill them.
        parcel.writeInt(size);
        String[] keys = new String[size];
        Bundle[] bundles = new Bundle[size];
        for (int i = 0; i < size; i++) {
            keys[i] = this.states.keyAt(i);
            bundles[i] = this.states.valueAt(i);
        }
        parcel.writeStringArray(keys);
        // The Bundles are written with flag 0, not with the flags passed in.
        parcel.writeTypedArray(bundles, 0);
    }

    static class SavedStateCreator implements Parcelable.ClassLoaderCreator<SavedState> {
        SavedStateCreator() {
        }

        @Override // android.os.Parcelable.Creator
        public SavedState createFromParcel(Parcel parcel) {
            // A null class loader is handed to the shared constructor when Android calls this
            // variant without one.
            return new SavedState(parcel, null);
        }

        @Override // android.os.Parcelable.ClassLoaderCreator
        public SavedState createFromParcel(Parcel parcel, ClassLoader classLoader) {
            return new SavedState(parcel, classLoader);
        }

        @Override // android.os.Parcelable.Creator
        public SavedState[] newArray(int size) {
            return new SavedState[size];
        }
    }

    public SavedState(Parcelable parcelable) {
        super(parcelable);
        this.states = new SimpleArrayMap<>();
    }

    private SavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        int size = parcel.readInt();
        String[] keys = new String[size];
        parcel.readStringArray(keys);
        Bundle[] bundles = new Bundle[size];
        parcel.readTypedArray(bundles, Bundle.CREATOR);
        // The map is sized up front for the known count; a repeated key would keep only the Bundle
        // stored last for it.
        this.states = new SimpleArrayMap<>(size);
        for (int i = 0; i < size; i++) {
            this.states.put(keys[i], bundles[i]);
        }
    }
}
