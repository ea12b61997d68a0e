/*
 * Image view that loads its picture by URL through the loader registry. loadImage resets, starts a
 * request and observes it. The observer posts each event to the main thread, where loaded ignores
 * stale requests and either takes the image or releases the request. reset is the single place
 * that detaches the observer and releases the request and the image.
 */
package flipboard.gui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import flipboard.io.AbstractLoadListener;
import flipboard.io.CachedImage;
import flipboard.io.ImageFactory;
import flipboard.io.LoadRequest;
import flipboard.io.LoadState;
import flipboard.io.LoaderRegistry;

/**
 * An ImageView showing an image loaded from a URL through the LoaderRegistry. The load state is
 * changed on the main thread only; a newer load or drawable drops the older one.
 */
public class DownloadImageView extends ImageView {
    /**
     * Load events may arrive on any thread. This handler moves them onto the main looper before
     * the view is touched.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private LoadRequest request;
    private AbstractLoadListener listener;
    /** The loaded image, null until there is one. */
    CachedImage image;

    public DownloadImageView(Context context) {
        super(context);
    }

    public DownloadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScaleMode(ScaleMode mode) {
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setDrawable(int resId) {
        reset();
        setImageResource(resId);
    }

    /** Shows the image at url once it is loaded; null clears the view. */
    public void loadImage(String url) {
        reset();
        if (url == null) {
            return;
        }
        final LoadRequest req = LoaderRegistry.instance.load(url);
        request = req;
        listener = new AbstractLoadListener() {
            @Override
            public void onEvent(Object sender, final Object event, Object arg) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Every event ends the load: Ready turns the request into an image, and
                        // any other event releases the request.
                        loaded(req, event == LoadState.Ready);
                    }
                });
            }
        };
        req.addObserver(listener);
    }

    private void loaded(LoadRequest req, boolean ready) {
        // A result for a request replaced by reset or a later loadImage is ignored, because that
        // request was already released.
        if (req != request) {
            return;
        }
        req.removeObserver(listener);
        request = null;
        if (ready) {
            // The image takes over the hold on the request.
            image = ImageFactory.instance.create(req);
        } else {
            req.release();
        }
        if (image != null) {
            setImageBitmap(image.getBitmap());
        }
        onLoaded();
    }

    /** Called on the main thread once a load has ended, with or without an image. */
    void onLoaded() {
    }

    /** Whether the image at url is being loaded. */
    final boolean isLoading(String url) {
        // Compares the key of the pending request, so the result is false once a load has ended,
        // whether it succeeded or failed.
        return request != null && request.getKey().equals(url);
    }

    final void reset() {
        if (request != null) {
            request.removeObserver(listener);
            request.release();
            request = null;
        }
        if (image != null) {
            // Detaches the bitmap from the view before its cached image is released.
            setImageDrawable(null);
            image.release();
            image = null;
        }
    }
}
