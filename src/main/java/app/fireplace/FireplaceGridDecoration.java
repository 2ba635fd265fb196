/*
 * Computes per-item offsets from four dimension resources, read once in the constructor, and two
 * raw pixel offsets. getItemOffsets checks the orientation on every call, so one decoration fits a
 * list whichever way it scrolls.
 */
package app.fireplace;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing around every item of a fireplace list: the first pair of dimens for a horizontal list,
 * the second pair for a vertical one (each item gets the horizontal spacing on its left and right
 * and the vertical spacing above and below). Along the scrolling direction the first item gets
 * firstOffsetPx before it and the last item lastOffsetPx after it, instead of the spacing, so that
 * both ends can scroll towards the middle of the screen.
 */
public class FireplaceGridDecoration extends RecyclerView.ItemDecoration {
	private final int horizontalSpacing, verticalSpacing;
	private final int verticalListHorizontalSpacing, verticalListVerticalSpacing;
	private final int firstOffsetPx, lastOffsetPx;

	public FireplaceGridDecoration(Context context, int hSpacingRes, int vSpacingRes, int hSpacingRes2, int vSpacingRes2, int firstOffsetPx, int lastOffsetPx) {
		// The resource ids become whole pixels here, fixed at the density of construction;
		// firstOffsetPx and lastOffsetPx are used as pixels unchanged.
		this.horizontalSpacing = context.getResources().getDimensionPixelSize(hSpacingRes);
		this.verticalSpacing = context.getResources().getDimensionPixelSize(vSpacingRes);
		this.verticalListHorizontalSpacing = context.getResources().getDimensionPixelSize(hSpacingRes2);
		this.verticalListVerticalSpacing = context.getResources().getDimensionPixelSize(vSpacingRes2);
		this.firstOffsetPx = firstOffsetPx;
		this.lastOffsetPx = lastOffsetPx;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view);
		// Items without an adapter position, such as ones being removed, get no offsets set here.
		if (position == RecyclerView.NO_POSITION) {
			return;
		}
		boolean first = position == 0;
		// With a single item both first and last hold, so it gets firstOffsetPx before it and
		// lastOffsetPx after it.
		boolean last = position == state.getItemCount() - 1;
		RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
		// GridLayoutManager extends LinearLayoutManager, so a vertical grid counts as vertical;
		// any other layout manager takes the horizontal branch.
		boolean vertical = layoutManager instanceof LinearLayoutManager
				&& ((LinearLayoutManager) layoutManager).getOrientation() == RecyclerView.VERTICAL;
		if (vertical) {
			outRect.left = verticalListHorizontalSpacing;
			outRect.right = verticalListHorizontalSpacing;
			outRect.top = first ? firstOffsetPx : verticalListVerticalSpacing;
			outRect.bottom = last ? lastOffsetPx : verticalListVerticalSpacing;
		} else {
			outRect.left = first ? firstOffsetPx : horizontalSpacing;
			outRect.right = last ? lastOffsetPx : horizontalSpacing;
			outRect.top = verticalSpacing;
			outRect.bottom = verticalSpacing;
		}
	}
}
