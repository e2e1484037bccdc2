/*
 * Adds nothing to BaseSavedState: both constructors only pass through, so it writes and reads
 * exactly the base state. Its CREATOR is the shared ParcelableCreator with kind 6.
 */
package element;

import android.os.Parcel;
import android.os.Parcelable;

import app.coordinator.ParcelableCreator;

import state.BaseSavedState;

/** A saved state that ParcelableCreator(6) rebuilds from a Parcel. */
public class ElementSavedState extends BaseSavedState {
    public static final Parcelable.Creator CREATOR = new ParcelableCreator(6);

    public ElementSavedState(Parcelable superState) {
        super(superState);
    }

    public ElementSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
    }
}
