/*
 * Builds a cover-story tile by inflating a header that holds the story text over the whole base
 * tile, then fills that text from the model. The constructor runs initViews before bindContent
 * because binding needs the views. updateOverlay hides the overlay and gives each text view a
 * background of its own instead.
 */
package flipboard.gui;

import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;

public final class CoverStoryTileView extends TileView {
    private ViewGroup headerContainer;
    protected CoverStoryTextView storyText;
    final TOCPage page;

    CoverStoryTileView(TOCPage page, TileContainer tileContainer) {
        super(page, tileContainer, -1, false);
        // Set before initViews, which reads the page's context and font.
        this.page = page;
        initViews();
        bindContent();
    }

    @Override
    protected final void initViews() {
        super.initViews();
        headerContainer = (ViewGroup) View.inflate(page.context, R.layout.cover_story_tile, null);
        storyText = (CoverStoryTextView) headerContainer.findViewById(R.id.coverStoryText);
        if (page.font != null) {
              storyText.setFont(page.font);
        }
        addView(headerContainer);
    }

    @Override
    protected final void bindContent() {
        super.bindContent();
        // Needs storyText from initViews; the model's text is passed through StoryTextFormatter.
        storyText.setText(new StoryTextFormatter(page.context).format(this.model.text));
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Uses local coordinates, so with l=100 and r=400 the header spans 0 to 300.
        headerContainer.layout(0, 0, r - l, b - t);
    }

    @Override
    protected final void onMeasure(int wms, int hms) {
        super.onMeasure(wms, hms);
        headerContainer.measure(wms, hms);
    }

    public final CoverStoryTextView getStoryText() {
        return this.storyText;
    }

    @Override
    protected final void updateOverlay() {
        super.updateOverlay();
        this.overlayView.setVisibility(View.INVISIBLE);
        // Without the band, each text carries it as its own background over an image.
        int band = imageView.image != null ? 0x99000000 : 0;
        for (FLStaticTextView text : new FLStaticTextView[] {textView, titleView, storyText}) {
            text.setBackgroundColor(band);
        }
        storyText.setTextColor(titleView.getCurrentTextColor());
    }

}
