/*
 * Layout parameters for CoordinatorLayout children. They read gravity, anchor, keyline and inset
 * settings from XML attributes and can create a behavior from a class name. The behavior is
 * instantiated by reflection through a per-thread constructor cache, then notified with onAttached
 * once the attributes are read. The copy constructors only carry over the base size and margins.
 */
package app.coordinator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import com.example.peekpro.R;

public final class CoordinatorLayoutParams extends ViewGroup.MarginLayoutParams {
	public LayoutBehavior behavior;
	public boolean behaviorResolved = false;
	public int gravity = 0;
	public int anchorGravity = 0;
	public int keyline = -1;
	public int anchorId = -1;
	public View anchorView;
	public View dependentView;
	public boolean didBlockInteraction;
	public boolean didAcceptNestedScroll;
	public final Rect insetRect = new Rect();
	public int insetEdge = 0;
	public int dodgeInsetEdges = 0;
	public int offsetX;
	public int offsetY;

	/**
	 * Flag 0 reports didBlockInteraction and 1 reports didAcceptNestedScroll; any other value
	 * gives false.
	 */
	public final boolean isFlagSet(int flag) {
		switch (flag) {
			default: {
				return false;
			}
			case 0: {
				return didBlockInteraction;
			}
			case 1: {
				return didAcceptNestedScroll;
			}
		}
	}

	public CoordinatorLayoutParams(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Indexes are positions in R.styleable.CoordinatorLayout_Layout. Defaults are gravity 0,
		// anchorId -1, keyline -1 and no inset edges.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoordinatorLayout_Layout);
		this.gravity = a.getInteger(0, 0);
		this.anchorId = a.getResourceId(1, -1);
		this.anchorGravity = a.getInteger(2, 0);
		this.keyline = a.getInteger(6, -1);
		this.insetEdge = a.getInt(5, 0);
		this.dodgeInsetEdges = a.getInt(4, 0);
		// This records only that the attribute is present, so an empty value still leaves behavior
		// null.
		this.behaviorResolved = a.hasValue(3);
		if (behaviorResolved) {
			String name = a.getString(3);
			LayoutBehavior resolved;
			if (TextUtils.isEmpty(name)) {
				resolved = null;
			} else {
				// Relative names get the app package or the default widget package
				if (name.startsWith(".")) {
					name = context.getPackageName() + name;
				} else if (name.indexOf('.') < 0) {
					// A bare name with no dot gets CoordinatorLayout.C and a dot prefixed when C
					// is non-empty. A name starting with a dot, such as ".MyBehavior", is appended
					// to the app package name instead.
					String packageName = CoordinatorLayout.C;
					if (!TextUtils.isEmpty(packageName)) {
						name = packageName + "." + name;
					}
				}
				try {
					// Constructors are cached per thread under the full class name, so each name
					// goes through reflection lookup at most once per thread.
					ThreadLocal constructors = CoordinatorLayout.E;
					Map map = (Map) constructors.get();
					if (map == null) {
						map = new HashMap<>();
						constructors.set(map);
					}
					Constructor constructor = (Constructor) map.get(name);
					if (constructor == null) {
						// forName is called with initialize false, so static initializers are not
						// run at lookup. The constructor is looked up by the parameter types in
						// CoordinatorLayout.D and is then called with context and attrs.
						constructor = Class.forName(name, false, context.getClassLoader())
								.getConstructor(CoordinatorLayout.D);
						constructor.setAccessible(true);
						map.put(name, constructor);
					}
					resolved = (LayoutBehavior) constructor.newInstance(context, attrs);
				} catch (Exception e) {
					// Any lookup, access or construction failure is rethrown unchecked with the
					// class name. This includes a class that is not a LayoutBehavior, whose cast
					// happens inside the try.
					throw new RuntimeException("Could not inflate Behavior subclass " + name, e);
				}
			}
			this.behavior = resolved;
		}
		// The typed array is recycled before onAttached runs, and onAttached is called only when a
		// behavior was created.
		a.recycle();
		LayoutBehavior b = this.behavior;
		if (b != null) {
			b.onAttached(this);
		}
	}

	public CoordinatorLayoutParams(CoordinatorLayoutParams p) {
		// Only size and margins come from p; gravity, anchor, behavior and the other fields keep
		// their defaults.
		super((ViewGroup.MarginLayoutParams)p);
	}

	public CoordinatorLayoutParams(ViewGroup.MarginLayoutParams p) {
		super(p);
	}

	public CoordinatorLayoutParams(ViewGroup.LayoutParams p) {
		super(p);
	}

	public CoordinatorLayoutParams() {
		// -2 is WRAP_CONTENT for both width and height.
		super(-2, -2);
	}
}
