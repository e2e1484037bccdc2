/*
 * Parcelable creator shared by several saved-state classes. The type fixed at construction picks
 * the class built by both createFromParcel overloads and the array type from newArray, with the
 * same numbering in all three methods. Type 0 is CoordinatorSavedState, 2 is the shared empty
 * state and 3 is ViewSavedState. Any value outside 0 to 8 falls through to WidgetViewState. The
 * overload without a loader mirrors the loader version, passing null as the loader.
 */
package app.coordinator;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.recyclerview.widget.W_2;

import component.ComponentSavedState;

import element.ElementSavedState;

import item.ItemSavedState;

import state.BaseSavedState;

import ui.UiSavedState;

import view.ViewSavedState;

import widget.WidgetSavedState;
import widget.WidgetViewState;

// Creates saved states; type selects the class.
public final class ParcelableCreator implements Parcelable.ClassLoaderCreator {
   public final int type;

   public ParcelableCreator(int type) { this.type = type; }

   @Override
   public final Object createFromParcel(Parcel parcel, ClassLoader loader) {
      // Each case reads the parcel with the class's own parcel-and-loader constructor, so the
      // parcel is read in the layout that class expects.
      switch (type) {
         case 0:
            return new CoordinatorSavedState(parcel, loader);
         case 1:
            return new UiSavedState(parcel, loader);
         case 2:
            return createEmptyState(parcel, loader);
         case 3:
            return createViewState(parcel, loader);
         case 4:
            return new W_2(parcel, loader);
         case 5:
            return new ComponentSavedState(parcel, loader);
         case 6:
            return new ElementSavedState(parcel, loader);
         case 7:
            return new ItemSavedState(parcel, loader);
         case 8:
            return new WidgetSavedState(parcel, loader);
         default:
            return new WidgetViewState(parcel, loader);
      }
   }

      /**
       * Type 2 holds only a super-state slot, which must be empty. It reads one parcelable and
       * returns the shared EMPTY instance, so every restored empty state is the same object.
       */
      private BaseSavedState createEmptyState(Parcel parcel, ClassLoader loader){
         if (parcel.readParcelable(loader) != null) {
            // A stored super state means the parcel does not fit this type, and reading stops with
            // an IllegalStateException.
            throw new IllegalStateException("superState must be null");
         }
         else {
            return BaseSavedState.EMPTY;
         }
      }

      private ViewSavedState createViewState(Parcel parcel, ClassLoader loader) {
         return new ViewSavedState(parcel, loader);
      }

   @Override
   public final Object[] newArray(int size) {
      // The element types match what createFromParcel builds for each type. Type 2 uses a
      // BaseSavedState array because the restored value is BaseSavedState.EMPTY.
      switch(type) {
         case 0:
            return new CoordinatorSavedState[size];
         case 1:
            return new UiSavedState[size];
         case 2:
            return new BaseSavedState[size];
         case 3:
            return new ViewSavedState[size];
         case 4:
            return new W_2[size];
         case 5:
            return new ComponentSavedState[size];
         case 6:
            return new ElementSavedState[size];
         case 7:
            return new ItemSavedState[size];
         case 8:
            return new WidgetSavedState[size];
         default:
            return new WidgetViewState[size];
      }
   }

   @Override
   public final Object createFromParcel(Parcel parcel) {
      // The cases match the loader overload one for one, so types 2 and 3 give the same results
      // with a null loader.
      switch (type) {
         case 0:
            return new CoordinatorSavedState(parcel, null);
         case 1:
            return new UiSavedState(parcel, null);
         case 2:
            return readEmptyState(parcel);
         case 3:
            return readViewState(parcel);
         case 4:
            return new W_2(parcel, null);
         case 5:
            return new ComponentSavedState(parcel, null);
         case 6:
            return new ElementSavedState(parcel, null);
         case 7:
            return new ItemSavedState(parcel, null);
         case 8:
            return new WidgetSavedState(parcel, null);
         default:
            return new WidgetViewState(parcel, null);
      }
   }

      private BaseSavedState readEmptyState(Parcel parcel){
         // This applies the same check as createEmptyState with a null loader, so a non-null super
         // state again throws instead of being dropped.
         if (parcel.readParcelable(null) != null) {
            throw new IllegalStateException("superState must be null");
         }
         else {
            return BaseSavedState.EMPTY;
         }
      }

      private ViewSavedState readViewState(Parcel in) {
         return new ViewSavedState(in, null);
      }
}
