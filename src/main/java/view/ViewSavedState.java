/*
 * Saved state with no data of its own. Construction and parceling go through BaseSavedState, so a
 * null super state is rejected and a null parcel entry reads back as EMPTY.
 */
package view;

import android.os.Parcel;
import android.os.Parcelable;

import app.coordinator.ParcelableCreator;

import state.BaseSavedState;

/** A saved state that ParcelableCreator(3) rebuilds from a Parcel. */
public class ViewSavedState extends BaseSavedState {
    public static final Parcelable.Creator CREATOR = new ParcelableCreator(3);

    public ViewSavedState(Parcelable superState) {
        super(superState);
    }

    public ViewSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
    }
}
