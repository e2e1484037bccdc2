/*
 * Adds nothing to BaseSavedState: both constructors only pass through, so it writes and reads
 * exactly the base state. Its CREATOR is the shared ParcelableCreator with kind 5.
 */
package component;

import android.os.Parcel;
import android.os.Parcelable;

import app.coordinator.ParcelableCreator;

import state.BaseSavedState;

/** A saved state that ParcelableCreator(5) rebuilds from a Parcel. */
public class ComponentSavedState extends BaseSavedState {
    public static final Parcelable.Creator CREATOR = new ParcelableCreator(5);

    public ComponentSavedState(Parcelable superState) {
        super(superState);
    }

    public ComponentSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
    }
}
