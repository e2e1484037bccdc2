/*
 * Robolectric tests for the coordinator pieces: layout params read from XML attributes, resolving
 * behaviour class names, the hierarchy and pre-draw listeners, each ViewComparator mode, and
 * ParcelableCreator rebuilding every saved-state type by its number. Attribute sets are built in
 * memory, so no layout files are involved.
 */
package app.coordinator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.coordinatorlayout.widget.ShortBehavior;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.W_2;
import androidx.recyclerview.widget.n_2;

import com.example.peekpro.AppBehavior;
import com.example.peekpro.R;
import com.google.android.gms.internal.mlkit_vision_mediapipe.m0_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sorting.SortItem;
import state.BaseSavedState;

@RunWith(RobolectricTestRunner.class)
public class CoordinatorPiecesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the minimum width and height attributes, adding layout_behavior only when a name is
     * given. A null name therefore means no attribute at all, while an empty string means an
     * attribute with an empty value.
     */
    private static AttributeSet attrs(String behavior) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "match_parent")
                .addAttribute(android.R.attr.layout_height, "wrap_content");
        if (behavior != null) {
            builder.addAttribute(R.attr.layout_behavior, behavior);
        }
        return builder.build();
    }

    @Test
    public void layoutParamsFromXmlAttributes() {
        AttributeSet set = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "match_parent")
                .addAttribute(android.R.attr.layout_height, "wrap_content")
                .addAttribute(android.R.attr.layout_gravity, "bottom|end")
                .addAttribute(R.attr.layout_anchor, "@android:id/text1")
                .addAttribute(R.attr.layout_anchorGravity, "5")
                .addAttribute(R.attr.layout_keyline, "2")
                .addAttribute(R.attr.layout_insetEdge, "80")
                .addAttribute(R.attr.layout_dodgeInsetEdges, "48")
                .build();
        // Gravity is parsed from flag names, the anchor from an id reference, and the anchor
        // gravity, keyline, inset edge and dodge edges from plain integers.
        CoordinatorLayoutParams params = new CoordinatorLayoutParams(context, set);
        assertEquals(Gravity.BOTTOM | Gravity.END, params.gravity);
        assertEquals(android.R.id.text1, params.anchorId);
        assertEquals(5, params.anchorGravity);
        assertEquals(2, params.keyline);
        assertEquals(80, params.insetEdge);
        assertEquals(48, params.dodgeInsetEdges);
        // Without a layout_behavior attribute, no behaviour is resolved and none is created.
        assertFalse(params.behaviorResolved);
        assertNull(params.behavior);

        // When no attributes are given, the anchor and keyline default to -1 and gravity defaults
        // to 0.
        CoordinatorLayoutParams plain = new CoordinatorLayoutParams(context, attrs(null));
        assertEquals(-1, plain.anchorId);
        assertEquals(-1, plain.keyline);
        assertEquals(0, plain.gravity);

        params.setMargins(1, 2, 3, 4);
        // Copying keeps the width and margins but resets gravity to 0 and the keyline to -1, so
        // these coordinator fields are not carried over.
        CoordinatorLayoutParams copy = new CoordinatorLayoutParams(params);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, copy.width);
        assertEquals(3, copy.rightMargin);
        assertEquals(0, copy.gravity);
        assertEquals(-1, copy.keyline);
        assertEquals(7, new CoordinatorLayoutParams(new ViewGroup.LayoutParams(7, 8)).width);
        // The no-argument constructor uses -2, the WRAP_CONTENT value, for its height.
        assertEquals(-2, new CoordinatorLayoutParams().height);
        params.didAcceptNestedScroll = true;
        // With didAcceptNestedScroll set, flag 1 reports true while flags 0 and 5 stay false.
        assertTrue(params.isFlagSet(1));
        assertFalse(params.isFlagSet(0));
        assertFalse(params.isFlagSet(5));
    }

    @Test
    public void behavioursByRelativeShortAndFullName() {
        // A leading dot resolves the name against the application's package, and the new behaviour
        // is told which params it was attached to.
        CoordinatorLayoutParams relative = new CoordinatorLayoutParams(context, attrs(".AppBehavior"));
        assertTrue(relative.behavior instanceof AppBehavior);
        assertSame(relative, ((AppBehavior) relative.behavior).attachedTo);
        // A bare name resolves inside the coordinator widget package, which is where ShortBehavior
        // lives.
        assertTrue(new CoordinatorLayoutParams(context, attrs("ShortBehavior")).behavior instanceof ShortBehavior);
        CoordinatorLayoutParams full = new CoordinatorLayoutParams(context, attrs("com.example.peekpro.AppBehavior"));
        assertTrue(full.behavior instanceof AppBehavior);
        // Copies made from other params carry no behaviour.
        assertNull("copies keep no behaviour", new CoordinatorLayoutParams(full).behavior);

        // An empty name counts as resolved but produces no behaviour.
        CoordinatorLayoutParams empty = new CoordinatorLayoutParams(context, attrs(""));
        assertTrue(empty.behaviorResolved);
        assertNull(empty.behavior);
        try {
            // A class that cannot be loaded fails at construction with a RuntimeException that
            // names the class.
            new CoordinatorLayoutParams(context, attrs("x.y.Missing"));
            throw new AssertionError("a missing behaviour must fail");
        } catch (RuntimeException e) {
            assertEquals("Could not inflate Behavior subclass x.y.Missing", e.getMessage());
        }
    }

    @Test
    public void listenersForwardToTheLayout() {
        CoordinatorLayout layout = new CoordinatorLayout(context);
        List<String> seen = new ArrayList<>();
        View child = new View(context);
        CoordinatorChildListener listener = new CoordinatorChildListener(layout);
        // This first call comes before z is assigned, so nothing is recorded in seen.
        listener.onChildViewAdded(layout, child);
        layout.z = new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View c) {
                seen.add("added");
            }

            @Override
            public void onChildViewRemoved(View parent, View c) {
                seen.add("removed after " + layout.childChanges);
            }
        };
        listener.onChildViewAdded(layout, child);
        listener.onChildViewRemoved(layout, child);
        // At removal time childChanges already holds 2, while additions add nothing to it, so
        // removal records before it forwards.
        assertEquals(Arrays.asList("added", "removed after [2]"), seen);
        // onPreDraw returns true and appends 0 to childChanges.
        assertTrue(new PreDrawListener(layout).onPreDraw());
        assertEquals(Arrays.asList(2, 0), layout.childChanges);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void viewComparatorOrderings() {
        View low = new View(context);
        View high = new View(context);
        // high gets a larger z and a smaller top than low, so both orderings checked below put it
        // first.
        high.setZ(5f);
        low.layout(0, 50, 10, 60);
        high.layout(0, 10, 10, 20);
        List<View> views = new ArrayList<>(Arrays.asList(low, high));
        // Mode 0 puts the higher z first.
        views.sort(new ViewComparator(0));
        assertSame(high, views.get(0));
        views.sort(new ViewComparator(3));
        assertSame(high, views.get(0));
        // In mode 0, views with equal z compare as 0 even when their positions differ.
        assertEquals(0, new ViewComparator(0).compare(low, new View(context)));

        // Mode 1 orders m0_2 objects by their strings, with "b" after "a".
        assertTrue(new ViewComparator(1).compare(new m0_2("b"), new m0_2("a")) > 0);

        n_2 none = new n_2();
        n_2 flagged = task(true, 1, 9);
        n_2 fast = task(false, 9, 9);
        n_2 near = task(false, 1, 1);
        n_2 far = task(false, 1, 5);
        List<n_2> tasks = new ArrayList<>(Arrays.asList(none, far, near, fast, flagged));
        tasks.sort(new ViewComparator(2));
        // Mode 2 puts the task built with immediate true first. Next comes the larger velocity,
        // then the shorter distance, and the bare n_2 with nothing set comes last.
        assertEquals(Arrays.asList(flagged, fast, near, far, none), tasks);

        List<SortItem> items = new ArrayList<>(Arrays.asList(new SortItem(3), new SortItem(-1)));
        // Mode 9 sorts SortItem by ascending priority, so -1 comes before 3.
        items.sort(new ViewComparator(9));
        assertEquals(-1, items.get(0).priority);
    }

    /**
     * Assigns the helper's three arguments and a new RecyclerView to n_2's fields a, b, c and d in
     * that order.
     */
    private n_2 task(boolean immediate, int velocity, int distance) {
        n_2 task = new n_2();
        task.a = immediate;
        task.b = velocity;
        task.c = distance;
        task.d = new RecyclerView(context);
        return task;
    }

    /**
     * Writes the state, rewinds the parcel to position 0 so the read starts at the beginning, then
     * reads it back with or without a class loader before recycling the parcel.
     */
    private static Object roundTrip(Parcelable state, Parcelable.Creator creator, boolean withLoader) {
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Object read = withLoader
                ? ((Parcelable.ClassLoaderCreator) creator).createFromParcel(parcel, CoordinatorPiecesTest.class.getClassLoader())
                : creator.createFromParcel(parcel);
        parcel.recycle();
        return read;
    }

    @Test
    public void parcelableCreatorRebuildsEachState() {
        Bundle superState = new Bundle();
        superState.putString("k", "v");
        CoordinatorSavedState coordinator = new CoordinatorSavedState(superState);
        coordinator.behaviorStates = new SparseArray<>();
        coordinator.behaviorStates.put(7, new Bundle());
        // The nested Bundle and the behaviour state under key 7 both come back intact through the
        // loader-based creator.
        CoordinatorSavedState readCoordinator = (CoordinatorSavedState) roundTrip(coordinator, CoordinatorSavedState.CREATOR, true);
        assertEquals(7, readCoordinator.behaviorStates.keyAt(0));
        assertEquals("v", ((Bundle) readCoordinator.getSuperState()).getString("k"));

        W_2 recycler = new W_2(superState);
        recycler.layoutState = superState;
        // W_2 round-trips its layoutState Bundle through the plain creator.
        assertEquals("v", ((Bundle) ((W_2) roundTrip(recycler, W_2.CREATOR, false)).layoutState).getString("k"));

        Parcelable[] states = {new ui.UiSavedState(superState), new view.ViewSavedState(superState),
            new component.ComponentSavedState(superState), new element.ElementSavedState(superState),
            new item.ItemSavedState(superState), new widget.WidgetSavedState(superState), new widget.WidgetViewState(superState)};
        // Creator numbers in the same order as the states above; each must rebuild its own class
        // both with and without a loader.
        int[] types = {1, 3, 5, 6, 7, 8, 9};
        for (int i = 0; i < states.length; i++) {
            ParcelableCreator creator = new ParcelableCreator(types[i]);
            for (boolean withLoader : new boolean[] {true, false}) {
                Object read = roundTrip(states[i], creator, withLoader);
                assertSame(states[i].getClass(), read.getClass());
            }
            // newArray must also create arrays whose element type is that class.
            assertSame(states[i].getClass(), creator.newArray(2).getClass().getComponentType());
        }
        // Numbers 0 and 4 stand for CoordinatorSavedState and W_2.
        assertSame(CoordinatorSavedState.class, new ParcelableCreator(0).newArray(1).getClass().getComponentType());
        assertSame(W_2.class, new ParcelableCreator(4).newArray(1).getClass().getComponentType());

        ParcelableCreator empty = new ParcelableCreator(2);
        // Number 2 returns the EMPTY instance itself rather than a new state, whichever read path
        // is used.
        assertSame(BaseSavedState.EMPTY, roundTrip(BaseSavedState.EMPTY, empty, true));
        assertSame(BaseSavedState.EMPTY, roundTrip(BaseSavedState.EMPTY, empty, false));
        assertSame(BaseSavedState.class, empty.newArray(1).getClass().getComponentType());
        try {
            // A parcel that holds a real super state is rejected by number 2 with
            // IllegalStateException.
            roundTrip(new ui.UiSavedState(superState), empty, false);
            throw new AssertionError("a super state must be rejected");
        } catch (IllegalStateException e) {
            assertEquals("superState must be null", e.getMessage());
        }
    }
}
