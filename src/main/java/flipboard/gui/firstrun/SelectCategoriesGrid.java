/*
 * Lays out category tiles as equal squares, three per row, centred in the view. addCategory
 * inflates a tile and fills in missing image names from maskImage. It then resolves the image name
 * to a drawable, sets the localized title and wires a TileClickListener. updateTileStyle swaps
 * background, text colour and image by selection state. The context must be a FirstRunActivity.
 */
package flipboard.gui.firstrun;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.activities.FirstRunActivity;
import flipboard.app.R;
import flipboard.model.Category;

/**
 * Renders a grid of category tiles.
 */
public class SelectCategoriesGrid extends LinearLayout {

	public SelectCategoriesGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void addCategory(Category category) {
		final View cellView = inflate(getContext(), R.layout.category_tile, null);
		ImageView image = (ImageView) cellView.findViewById(R.id.tile_image);
		if (category.activeImage == null) {
			// Missing image names are derived from maskImage by replacing "mask", so maskImage
			// must be set when either name is absent.
			category.activeImage = category.maskImage.replace("mask", "active");
		}
		if (category.defaultImage == null) {
			category.defaultImage = category.maskImage.replace("mask", "default");
		}
		// Example: "cat-news.png" becomes "cat_news.png" and, cutting the last 4 characters,
		// "cat_news"; replaceAll keeps the length, so the cut always drops a 4-character
		// extension.
		String imgName = category.defaultImage.replaceAll("-", "_").substring(0, category.defaultImage.length() - 4);
		// getIdentifier returns 0 when no drawable has that name.
		image.setImageResource(getResources().getIdentifier(imgName, "drawable", getContext().getPackageName()));
		final FirstRunActivity activity = (FirstRunActivity) getContext();
		TextView title = (TextView) cellView.findViewById(R.id.tile_title);
		title.setText(activity.localizeCategory(category.title));
		addView(cellView);
		// Styled after addView, from the selection state the activity already holds.
		updateTileStyle(cellView, title, category, activity.isSelected(category));
		cellView.setOnClickListener(new TileClickListener(this, category, cellView, title));
	}

	final void updateTileStyle(View cellView, TextView title, Category category, boolean isChecked) {
		Resources res = getContext().getResources();
		if (isChecked) {
			cellView.setBackgroundDrawable(res.getDrawable(R.drawable.tile_background_selected));
			title.setTextColor(res.getColor(R.color.tile_text_selected));
		}
		else {
			cellView.setBackgroundDrawable(res.getDrawable(R.drawable.tile_background));
			title.setTextColor(res.getColor(R.color.tile_text));
		}
		ImageView image = (ImageView) cellView.findViewById(R.id.tile_image);
		String imgName;
		if (isChecked) {
			imgName = category.activeImage.replaceAll("-", "_").substring(0, category.activeImage.length() - 4);
		}
		else {
			imgName = category.defaultImage.replaceAll("-", "_").substring(0, category.defaultImage.length() - 4);
		}
		image.setImageResource(getResources().getIdentifier(imgName, "drawable", getContext().getPackageName()));
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Each child is measured as an exact square tile, three per row.
		int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		widthMeasureSpec = MeasureSpec.makeMeasureSpec((size - 20) / 3,
				MeasureSpec.EXACTLY);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec((size - 20) / 3,
				MeasureSpec.EXACTLY);
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			child.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		int childCount = getChildCount();
		// Center the square tile area inside the view.
		final int width = r - l;
		final int height = b - t;
		final int leftOffset;
		final int topOffset;
		if(width > height) {
			// The grid is a square on the shorter side; the spare length on the longer side is
			// split evenly on both ends.
			leftOffset = (width - height) / 2;
			topOffset = 0;
		}
		else {
			topOffset = (height - width) / 2;
			leftOffset = 0;
		}

		int targetWidth = (Math.min(width, height) - 20) / 3;
		int targetHeight = (Math.min(width, height) - 20) / 3;

		int x, y;
		int col, row;
		int right, bottom;
		for (int i = 0; i < childCount; i++) {
			col = i % 3;
			row = i / 3;
			// Example, width 400 and height 320: leftOffset 40, tiles 100 px; child 4 is col 1 row
			// 1, at x = 40 + 110 = 150, y = 110, ending at 250, 210.
			x = leftOffset + col * (targetWidth + 10);
			y = topOffset + row * (targetHeight + 10);
			right = x + targetWidth;
			bottom = y + targetHeight;
			getChildAt(i).layout(x, y, right, bottom);
		}
	}
}
