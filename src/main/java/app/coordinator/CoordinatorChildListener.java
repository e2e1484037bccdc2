/*
 * Hierarchy listener for a CoordinatorLayout that forwards child additions and removals to the
 * listener held in the layout's z field, when one is set. On removal it first calls j(2) on the
 * layout.
 */
package app.coordinator;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public final class CoordinatorChildListener implements ViewGroup.OnHierarchyChangeListener {
   public final CoordinatorLayout layout;

   public CoordinatorChildListener(CoordinatorLayout l) {
      layout = l;
   }

   @Override
   public final void onChildViewAdded(View parent, View child) {
      // z is read on every callback, so a listener set after construction still receives events.
      ViewGroup.OnHierarchyChangeListener onHierarchyChangeListener = layout.z;
      if (onHierarchyChangeListener != null) {
         onHierarchyChangeListener.onChildViewAdded(parent, child);
      }
   }

   @Override
   public final void onChildViewRemoved(View parent, View child) {
      CoordinatorLayout l = layout;

      l.j(2);
      ViewGroup.OnHierarchyChangeListener onHierarchyChangeListener = l.z;
      if (onHierarchyChangeListener != null) {
         onHierarchyChangeListener.onChildViewRemoved(parent, child);
      }
   }
}
