/*
 * Saved state that only carries its parent's state through BaseSavedState. A null super state
 * throws, and a null entry read from a parcel becomes EMPTY.
 */
package widget;

import android.os.Parcel;
import android.os.Parcelable;

import app.coordinator.ParcelableCreator;

import state.BaseSavedState;

/** A saved state that ParcelableCreator(8) rebuilds from a Parcel. */
public class WidgetSavedState extends BaseSavedState {
    public static final Parcelable.Creator CREATOR = new ParcelableCreator(8);

    public WidgetSavedState(Parcelable superState) {
        super(superState);
    }

    public WidgetSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
    }
}
