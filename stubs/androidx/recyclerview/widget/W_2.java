// Stand-in for RecyclerView's saved state (a renamed library class, not served here): the layout
// manager's state kept beside the super state.
package androidx.recyclerview.widget;

import android.os.Parcel;
import android.os.Parcelable;

import app.coordinator.ParcelableCreator;

import state.BaseSavedState;

public class W_2 extends BaseSavedState {
    public static final Parcelable.Creator CREATOR = new ParcelableCreator(4);

    public Parcelable layoutState;

    public W_2(Parcelable superState) {
        super(superState);
    }

    public W_2(Parcel in, ClassLoader loader) {
        super(in, loader);
        layoutState = in.readParcelable(loader == null ? getClass().getClassLoader() : loader);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(layoutState, 0);
    }
}
