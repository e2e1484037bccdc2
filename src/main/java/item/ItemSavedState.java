/*
 * Adds nothing to BaseSavedState, and both constructors only pass through, so only the base state
 * is written and read. Its CREATOR is the shared ParcelableCreator with kind 7.
 */
package item;

import android.os.Parcel;
import android.os.Parcelable;

import app.coordinator.ParcelableCreator;

import state.BaseSavedState;

/** A saved state that ParcelableCreator(7) rebuilds from a Parcel. */
public class ItemSavedState extends BaseSavedState {
    public static final Parcelable.Creator CREATOR = new ParcelableCreator(7);

    public ItemSavedState(Parcelable superState) {
        super(superState);
    }

    public ItemSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
    }
}
