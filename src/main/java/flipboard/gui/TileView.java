/*
 * Builds a tile's children once (image, band, two texts, spinner), then binds the container's tile
 * model: the section's title, the item's title and the first image URL found among the item's
 * image fields. When an image finishes loading, or when there is none, the tile tells its
 * container through onTileAttached, so the container hears only once the content can be shown.
 * Measuring fills the tile with the image and stacks the item text above the title at the bottom,
 * inside a band sized to both. The spinner goes in the top right corner.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import flipboard.app.R;
import flipboard.model.FeedItem2;
import flipboard.util.AnimationUtil;

/**
 * One tile of a section: the image of its TOC item, the item's title and the section's title over
 * a band, and a spinner while the section refreshes. Once its content is ready (the image loaded,
 * or there is none) it tells its container, which swaps or flips it in.
 */
public class TileView extends ViewGroup {
    /**
     * Shared by all tiles to post work to the main thread.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    final TOCPage page;
    final TileContainer container;
    final int index;
    /** The container's tile model; a blank item when the section has none. */
    protected FeedItem2 model;
    /** The model's image; its image field is null until one has loaded. */
    protected DownloadImageView imageView;
    /** The band behind the texts, shown over an image. */
    protected View overlayView;
    protected FLStaticTextView textView;
    protected FLStaticTextView titleView;
    ProgressView progressView;

    /** The spinner of a tile. */
    static final class ProgressView extends ProgressBar {
        ProgressView(Context context) {
            super(context);
            setIndeterminate(true);
            setVisibility(INVISIBLE);
        }

        void setRefreshing(boolean refreshing) {
            setVisibility(refreshing ? VISIBLE : INVISIBLE);
        }
    }

    TileView(TOCPage page, TileContainer container, int index) {
        this(page, container, index, true);
    }

    /**
     * With init false the subclass calls initViews and bindContent itself, once its own fields
     * are set.
     */
    TileView(TOCPage page, TileContainer container, int index, boolean init) {
        super(page.context);
        this.page = page;
        this.container = container;
        this.index = index;
        setBackgroundResource(R.drawable.tile_background);
        // A superclass constructor runs before the subclass's field initialisers. So subclasses
        // whose initViews or bindContent need their own fields pass false and call the two steps
        // later.
        if (init) {
            initViews();
            bindContent();
        }
    }

    protected void initViews() {
        Context ctx = getContext();
        imageView = new DownloadImageView(ctx) {
            @Override
            void onLoaded() {
                updateOverlay();
                container.onTileAttached(TileView.this);
            }
        };
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView);
        overlayView = new View(ctx);
        overlayView.setBackgroundColor(0x99000000);
        addView(overlayView);
        textView = new FLStaticTextView(ctx, null);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        addView(textView);
        titleView = new FLStaticTextView(ctx, null);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTypeface(page.font);
        addView(titleView);
        progressView = new ProgressView(ctx);
        addView(progressView);
    }

    /** Shows the container's current model, and loads its image. */
    protected void bindContent() {
        // A container without a tile model gets a fresh blank item, so the getters below always
        // have an item to read.
        model = container.tileModel != null ? container.tileModel : new FeedItem2();
        titleView.setText(container.section.getTitle(getContext()));
        String text = model.getTitle();
        textView.setText(text != null ? text : "");
        String url = imageUrl(model);
        // When the image view reports this URL as already loading, no new load starts and the
        // overlay is left for onLoaded to update.
        if (imageView.isLoading(url)) {
            return;
        }
        imageView.loadImage(url);
        updateOverlay();
        // With no URL there is no load to call onLoaded, so the container is told here instead.
        if (url == null) {
            // Told after the container has taken this tile as its pending one.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    container.onTileAttached(TileView.this);
                }
            });
        }
    }

    /** The band and light texts over an image, dark texts on the plain tile. */
    protected void updateOverlay() {
        // A loading or missing image gives the plain look: no band, the tile_text colour and up to
        // 5 lines of text. A loaded one gives white text on the band, with at most 2 lines.
        boolean over = imageView.image != null;
        overlayView.setVisibility(over ? VISIBLE : INVISIBLE);
        int color = over ? Color.WHITE : getResources().getColor(R.color.tile_text);
        textView.setTextColor(color);
        titleView.setTextColor(color);
        textView.setMaxLines(over ? 2 : 5);
    }

    static String imageUrl(FeedItem2 item) {
        // The fields are tried in the listed order, so getImage() wins over the rest; the first
        // non-null one is used, and an item with none gives null.
        Object[] urls = {item.getImage(), item.imageUrl, item.thumbnailUrl, item.albumArt, item.inlineImage, item.posterImage, item.previewImage};
        for (Object url : urls) {
            if (url != null) {
                return url.toString();
            }
        }
        return null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        imageView.reset();
    }

    @Override
    protected void onMeasure(int wms, int hms) {
        int w = MeasureSpec.getSize(wms);
        int h = MeasureSpec.getSize(hms);
        int pad = AnimationUtil.dpToPx(6, getContext());
        int spin = AnimationUtil.dpToPx(24, getContext());
        imageView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        // The texts get the tile's width less 6 dp of padding on each side.
        int textSpec = MeasureSpec.makeMeasureSpec(Math.max(0, w - 2 * pad), MeasureSpec.EXACTLY);
        titleView.measure(textSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        // The item text gets the height left after the title and one spinner height, so it stays
        // clear of the spinner: a 300 px tile with a 40 px title and a 48 px spinner leaves 212
        // px.
        textView.measure(textSpec, MeasureSpec.makeMeasureSpec(Math.max(0, h - titleView.getMeasuredHeight() - spin), MeasureSpec.AT_MOST));
        // The band covers both texts plus a pad above and below, capped at the tile's height: a 40
        // px title and 100 px of text with a 12 px pad give 40 + 100 + 2 * 12 = 164 px.
        int band = Math.min(h, titleView.getMeasuredHeight() + textView.getMeasuredHeight() + 2 * pad);
        overlayView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(band, MeasureSpec.EXACTLY));
        progressView.measure(MeasureSpec.makeMeasureSpec(spin, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(spin, MeasureSpec.EXACTLY));
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l, h = b - t;
        int pad = AnimationUtil.dpToPx(6, getContext());
        imageView.layout(0, 0, w, h);
        overlayView.layout(0, h - overlayView.getMeasuredHeight(), w, h);
        // Texts are placed from the bottom up: the title sits one pad above the bottom edge and
        // the item text right above it, so a short text leaves the space above it empty.
        int y = h - pad - titleView.getMeasuredHeight();
        titleView.layout(pad, y, pad + titleView.getMeasuredWidth(), y + titleView.getMeasuredHeight());
        y -= textView.getMeasuredHeight();
        textView.layout(pad, y, pad + textView.getMeasuredWidth(), y + textView.getMeasuredHeight());
        // The spinner sits in the top right corner, one pad in from both edges.
        progressView.layout(w - pad - progressView.getMeasuredWidth(), pad, w - pad, pad + progressView.getMeasuredHeight());
    }
}
