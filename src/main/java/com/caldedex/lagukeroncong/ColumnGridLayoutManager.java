/*
 * Picks the number of grid columns for the RecyclerView it is attached to, so that on large
 * screens each column stays near a preferred width. Attaching stores a weak reference to the view
 * and sets the span count at once. If the view has no width yet, a one-shot global layout listener
 * repeats the calculation after layout. Detaching clears the reference, so later calculations fall
 * back to the constructor's span count.
 */
package com.caldedex.lagukeroncong;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Starts empty so that get() returns null before attachment, and the weak reference does not
	 * keep a detached view alive.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	protected int spanCount;
	/**
	 * The span count given to the constructor, from which every count is computed.
	 */
	private final int defaultSpanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		defaultSpanCount = spanCount;
	}

	protected final int calculateSpanCount(int defaultSpanCount) {
		RecyclerView recyclerView = recyclerViewRef.get();

		if (recyclerView == null) {
			return defaultSpanCount;
		}

		// A zero width means the view is not laid out yet, so the default is returned now and the
		// listener recomputes once layout has run.
		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().
							addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
			return defaultSpanCount;
		}

		Context context = recyclerView.getContext();

		if (!DisplayHelper.isLargeScreen(context)) {
			return defaultSpanCount;
		}

		// Example: a reference width of 1200 and a default of 3 give a preferred width of 400. On
		// a 1700-wide view, 3 columns give 566 (off by 166), 4 give 425 (off by 25) and 5 give 340
		// (off by 60). That last difference is larger than the one before, which ends the loop, so
		// 4 is chosen.
		int preferredElementWidth = DisplayHelper.getReferenceWidth(context)/defaultSpanCount;
		int actualWidth = recyclerView.getWidth();
		int smallestDifference = Integer.MAX_VALUE;
		int bestSpanCount = defaultSpanCount;
		int lastDifference = smallestDifference;

		// Picks the span count whose column width is closest to the preferred one
		for (int spanCount = defaultSpanCount; spanCount < defaultSpanCount + 9; spanCount++) {
			int size = actualWidth/spanCount;
			int difference = Math.abs(size - preferredElementWidth);

			if (difference < smallestDifference) {
				bestSpanCount = spanCount;
				smallestDifference = difference;

			} else if (difference > lastDifference) {
				break;
			}

			lastDifference = difference;
		}

		return bestSpanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		setSpanCount(calculateSpanCount(defaultSpanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView,
	                                 RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	protected final class SpanCountListener implements
					ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanCountListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().
								removeGlobalOnLayoutListener(this);

			} else {
				recyclerView.getViewTreeObserver().
								removeOnGlobalLayoutListener(this);
			}

			GridLayoutManager layoutManager =
							(GridLayoutManager)recyclerView.getLayoutManager();
			layoutManager.setSpanCount(calculateSpanCount(defaultSpanCount));
		}
	}

}
