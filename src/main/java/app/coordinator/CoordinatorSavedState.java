/*
 * Carries each child behaviour's saved state through a Parcel as two parallel arrays.
 * writeToParcel writes a count, then all view ids, then all states in the same index order. The
 * Parcel constructor reads them back in that same order and rebuilds the SparseArray, so the two
 * methods must change together. CREATOR hands construction to ParcelableCreator.
 */
package app.coordinator;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import state.BaseSavedState;

/** The layout's saved state: each child behaviour's state by the child's view id. */
public class CoordinatorSavedState extends BaseSavedState {
    public static final Parcelable.Creator CREATOR = new ParcelableCreator(0);

    /**
     * May be null before anything is saved; writeToParcel then writes a count of zero and two
     * empty arrays.
     */
    public SparseArray<Parcelable> behaviorStates;

    public CoordinatorSavedState(Parcelable superState) {
        super(superState);
    }

    public CoordinatorSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
        int size = source.readInt();
        int[] ids = new int[size];
        source.readIntArray(ids);
        Parcelable[] states = source.readParcelableArray(loader);
        behaviorStates = new SparseArray<>(size);
        for (int i = 0; i < size; i++) {
            // append is cheap here because keyAt wrote the ids in ascending order.
            behaviorStates.append(ids[i], states[i]);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        int size = behaviorStates != null ? behaviorStates.size() : 0;
        dest.writeInt(size);
        int[] ids = new int[size];
        Parcelable[] states = new Parcelable[size];
        for (int i = 0; i < size; i++) {
            ids[i] = behaviorStates.keyAt(i);
            states[i] = behaviorStates.valueAt(i);
        }
        dest.writeIntArray(ids);
        dest.writeParcelableArray(states, flags);
    }
}
