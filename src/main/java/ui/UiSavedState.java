/*
 * Saved state that adds nothing to BaseSavedState. Both constructors defer to it, so a null super
 * state throws, and a parcel holding a null entry yields EMPTY as the super state.
 */
package ui;

import android.os.Parcel;
import android.os.Parcelable;

import app.coordinator.ParcelableCreator;

import state.BaseSavedState;

/** A saved state that ParcelableCreator(1) rebuilds from a Parcel. */
public class UiSavedState extends BaseSavedState {
    public static final Parcelable.Creator CREATOR = new ParcelableCreator(1);

    public UiSavedState(Parcelable superState) {
        super(superState);
    }

    public UiSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
    }
}
