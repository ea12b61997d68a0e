/*
 * Per-tile click handler that toggles its category's selection in the FirstRunActivity and
 * restyles the tile. It keeps the tile and title views so the grid need not look them up again.
 */
package flipboard.gui.firstrun;

import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import flipboard.activities.FirstRunActivity;
import flipboard.model.Category;

final class TileClickListener implements OnClickListener {
	final Category category;
	final TextView titleView;
	final View tileView;
	final SelectCategoriesGrid grid;

	TileClickListener(SelectCategoriesGrid selectCategoriesGrid, Category category, View cellView, TextView title) {
		this.grid = selectCategoriesGrid;
		this.category = category;
		this.tileView = cellView;
		this.titleView = title;
	}

	@Override
	public void onClick(View view) {
		grid.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		// toggleSelection's return value is used as the new checked state, so the tile always
		// matches the activity's selection.
		boolean isSelected = ((FirstRunActivity)grid.getContext()).toggleSelection(category);
		grid.updateTileStyle(tileView, titleView, category, isSelected);
	}
}
