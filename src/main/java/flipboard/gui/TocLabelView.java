/*
 * Builds a full-size tinted layout with the count text centred in it and an overlay view stacked
 * over everything. setCount only stores the number and asks for layout. onMeasure then picks the
 * text, and a click opens the content drawer at a position worked out from the same number.
 */
package flipboard.gui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import flipboard.activities.ContentDrawerActivity;
import flipboard.app.R;
import flipboard.sync.AppState;
import flipboard.util.AnimationUtil;
import flipboard.util.Strings;

/**
 * A centered label showing how many sections follow, opening the content drawer when clicked.
 */
public final class TocLabelView extends RelativeLayout implements View.OnClickListener {
    protected FLStaticTextView countLabel;
    private int count;
    final TOCPage page;

    public TocLabelView(TOCPage tocPage, Context context) {
        super(context);
        this.page = tocPage;
        this.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.setBackgroundColor(this.getResources().getColor(R.color.tocLabelBackground));

        this.countLabel = new FLStaticTextView(context, null, R.style.tocLabelText);
        if (tocPage.font != null) {
            this.countLabel.setFont(tocPage.font);
        }
        RelativeLayout.LayoutParams txtLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        txtLayoutParams.addRule(CENTER_HORIZONTAL);
        txtLayoutParams.addRule(CENTER_VERTICAL);
        this.countLabel.setLayoutParams(txtLayoutParams);
        // The text is 2 dp smaller than the page's label size, converted to pixels.
        this.countLabel.setTextSizePx(tocPage.labelTextSize - AnimationUtil.dpToPx(2, this.getContext())); 
        this.countLabel.setTextColor(this.getResources().getColor(R.color.tocLabelText));
        this.countLabel.setId(1);
        this.countLabel.setPadding(0, 0, 10, 0);
        this.addView(this.countLabel);
        View bg = new View(context);
        bg.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        bg.setBackgroundResource(R.drawable.toc_label_overlay);
        // Added last, so the overlay drawable is drawn above the label.
        this.addView(bg);
        setOnClickListener(this);
    }

    final void setCount(int c) {
        this.count = c;
        // The text is not set here; requestLayout makes onMeasure set it.
        this.requestLayout();
    }

    @Override
    public final void onClick(View view) {
        // Clicks are ignored while AppState is busy.
        if (!AppState.instance.isBusy()) {
            if (this.count > 0) {
                // The position is the section total minus count minus 1, so 10 sections with a
                // count of 3 open at 6. A count of zero or less opens at 0 instead.
                ContentDrawerActivity.openAt((Activity) this.getContext(), false, AppState.instance.getSectionStore().sections.size() - this.count - 1, true);
            }
            else {
                ContentDrawerActivity.open((Activity) this.getContext(), false, 0);
            }
                
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// Chosen again on every measure: a positive count is formatted into tocLabelCount, and
    	// anything else shows tocLabelEmpty.
    	if (this.count > 0) {
            this.countLabel.setText(Strings.format(this.getResources().getString(R.string.tocLabelCount), this.count));
    	}
    	else {
            this.countLabel.setText(this.getResources().getString(R.string.tocLabelEmpty));
    	}

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
