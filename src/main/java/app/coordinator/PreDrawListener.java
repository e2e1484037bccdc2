/*
 * Pre-draw listener that calls j(0) on its CoordinatorLayout before each draw pass and returns
 * true so drawing goes ahead.
 */
package app.coordinator;

import android.view.ViewTreeObserver;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public final class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
	public final CoordinatorLayout layout;

	public PreDrawListener(CoordinatorLayout layout) {
		this.layout = layout;
	}

	@Override
	public final boolean onPreDraw() {
		layout.j(0);
		return true;
	}
}
