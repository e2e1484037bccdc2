/*
 * Saved state with no extra fields. Both constructors hand off to BaseSavedState, which rejects a
 * null super state and turns a null parcel entry into EMPTY.
 */
package widget;

import android.os.Parcel;
import android.os.Parcelable;

import app.coordinator.ParcelableCreator;

import state.BaseSavedState;

/** A saved state that ParcelableCreator(9) rebuilds from a Parcel. */
public class WidgetViewState extends BaseSavedState {
    public static final Parcelable.Creator CREATOR = new ParcelableCreator(9);

    public WidgetViewState(Parcelable superState) {
        super(superState);
    }

    public WidgetViewState(Parcel source, ClassLoader loader) {
        super(source, loader);
    }
}
