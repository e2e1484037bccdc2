/*
 * Base for saved states that nest a parent Parcelable. The parcel form is only that parent,
 * written with writeParcelable, and the subclasses shown add nothing to it. EMPTY is a shared
 * instance with no parent.
 */
package state;

import android.os.Parcel;
import android.os.Parcelable;

import app.coordinator.ParcelableCreator;

/**
 * A saved state that carries its parent's state. EMPTY stands for "no super state": it is written
 * as a null parcelable and read back as EMPTY.
 */
public class BaseSavedState implements Parcelable {
    public static final BaseSavedState EMPTY = new BaseSavedState();
    public static final Parcelable.Creator CREATOR = new ParcelableCreator(2);

    private final Parcelable superState;

    private BaseSavedState() {
        superState = null;
    }

    protected BaseSavedState(Parcelable superState) {
        if (superState == null) {
            throw new IllegalArgumentException("superState must not be null");
        }
        // Passing EMPTY stores null, so EMPTY is never nested and writeToParcel writes a null
        // entry for it.
        this.superState = superState != EMPTY ? superState : null;
    }

    protected BaseSavedState(Parcel source, ClassLoader loader) {
        Parcelable state = source.readParcelable(loader);
        // A null entry is read back as EMPTY, so a state read from a parcel never returns null
        // from getSuperState, unlike one built directly from EMPTY.
        this.superState = state != null ? state : EMPTY;
    }

    public final Parcelable getSuperState() {
        return superState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(superState, flags);
    }
}
