/*
 * Comparator whose kind, fixed at construction, picks one of five orderings: views by descending
 * Z, m0_2 values by their p() results, n_2 values by several fields, views by top edge, and
 * SortItem values by priority. Kinds 0 to 3 select the first four, and any other kind uses
 * priority. Each call casts both arguments to the type its kind expects.
 */
package app.coordinator;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.n_2;

import com.google.android.gms.internal.mlkit_vision_mediapipe.m0_2;

import detection.DetectionConfig;

import java.util.Comparator;
import java.util.WeakHashMap;

import sorting.SortItem;

import viewsupport.ViewSupport;

public final class ViewComparator implements Comparator {
   public final int kind;

   public ViewComparator(int kind) { this.kind = kind; }

   @Override
   public final int compare(Object left, Object right) {
      switch (kind) {
         case 0:
            return compareByZ((View)left, (View)right);
         case 1:
            return compareByKey((m0_2)left, (m0_2)right);
         case 2:
            return compareTasks((n_2)left, (n_2)right);
         case 3:
            return compareByTop((View)left, (View)right);
         default:
            return compareByPriority((SortItem)left, (SortItem)right);
      }
   }

   // Higher Z first.
   private int compareByZ(View left, View right) {
      WeakHashMap viewMap = ViewSupport.viewMap;
      float lz = left.getZ();
      float rz = right.getZ();
      if (lz > rz) {
         return -1;
      }
      else {
         // Equal Z gives 0, so a stable sort keeps such views in their original order.
         return lz < rz ? 1 : 0;
      }
   }

   private int compareByKey(m0_2 left, m0_2 right) {
      int value = DetectionConfig.value;
      // The order is whatever the Comparable returned by p() defines.
      return left.p().compareTo(right.p());
   }

   private int compareByPriority(SortItem left, SortItem right) {
      // Ascending priority: for example, priorities 3 and 5 give -2, so the 3 sorts first.
      return left.priority - right.priority;
   }

   // Items without a view go last, flagged items first, then by descending b and ascending c.
   private int compareTasks(n_2 left, n_2 right) {
      RecyclerView leftView = left.d;
      boolean bl = leftView == null;
      if (bl != (right.d == null) ) {
         return (bl) ? 1 : -1;
      }
      else {
         boolean bl2 = left.a;
         if (bl2 != right.a) {
            return (bl2) ? -1 : 1;
         }
         else {
            // Subtracting in reverse gives descending b. For example, left.b 5 and right.b 2 give
            // -3, so left comes first.
            int result = right.b - left.b;
            if (result != 0) {
               return result;
            }
            // Ties on b fall back to ascending c, and equal c gives 0.
            result = left.c - right.c;
            if (result != 0) {
               return result;
            }
            return 0;
         }
      }
   }

   private int compareByTop(View left, View right) {
      // Ascending top edge: for example, tops 10 and 40 give -30, so the view nearer the top of
      // its parent sorts first.
      return left.getTop() - right.getTop();
   }
}
