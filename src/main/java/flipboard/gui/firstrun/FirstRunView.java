/*
 * Flip view that starts with intro and welcome pages; populateCategories appends the category
 * pages. The constructor schedules an auto flip and a repeating swipe hint on the shared app
 * timer. Any flip, intercepted touch or detach sets userInteracted and cancels the auto flip. The
 * hint is re-checked on forward flips and on resume, and is cancelled on pause or once the view
 * leaves page 0.
 */
package flipboard.gui.firstrun;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import flipboard.io.Analytics;
import flipboard.app.R;
import flipboard.json.EventParams;
import flipboard.model.Category;
import flipboard.model.CategoryGroup;
import flipboard.sync.AppState;
import flipboard.util.MathUtil;
import flipboard.util.Strings;
import flipboard.gui.FLTextView;
import flipboard.gui.flip.FlipView;
import flipboard.gui.flip.FlipDirection;
import flipboard.gui.flip.FlipPage;
import flipboard.gui.flip.GLAnimation;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * First-run flip view: intro pages followed by category selection pages.
 */
public final class FirstRunView extends FlipView {

	/**
	 * Read and written from both the UI and timer threads; volatile plus the double check under
	 * the lock keeps at most one hint task scheduled.
	 */
	private volatile TimerTask hintTask;
	/**
	 * The timer is shared app-wide, so tasks are cancelled one by one rather than cancelling the
	 * timer.
	 */
	final Timer timer = AppState.instance.timer;

	/** Once true, the automatic flipping stops. */
	volatile boolean userInteracted = false;
	/**
	 * Collects the continue button of every category page so setButtonsEnabled can toggle them
	 * all.
	 */
	private List continueButtons = new ArrayList();
	/**
	 * A TimerTask can be scheduled once only, so after cancel the auto flip never restarts for
	 * this view.
	 */
	private final TimerTask autoFlipTask = new AutoFlipTask(this);

	public FirstRunView(Context context) {
		super(context);

		allowRefresh = false;

		addPage(-1, inflate(context, R.layout.first_run_intro, null));
		View view = inflate(context, R.layout.first_run_welcome, null);
		addPage(-1, view);

		// First auto flip after 1 s, then every 5 s until cancelled.
		timer.schedule(autoFlipTask, 1000L, 5 * 1000L);
		scheduleHint();

		view.findViewById(R.id.skip_button).setOnClickListener(new SkipClickListener(this));

		view.findViewById(R.id.sign_in_button).setOnClickListener(new SignInClickListener(this, context));

		super.surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}

	/**
	 * Inflates one category selector page per nine categories.
	 */
	public void populateCategories(CategoryGroup categories) {
		if (categories != null) {
			SelectCategoriesGrid grid = null;
			Button button;
			int i = 0;
			// For example, 20 categories give ceil(20 / 9.0) = 3 pages, holding 9, 9 and 2 tiles.
			int pageTotal = (int) Math.ceil(categories.categories.size() / 9.0D);
			for (Category category : (List<Category>) categories.categories) {
				// A new page starts at every multiple of nine, and grid then points at that page's
				// grid.
				if (i % 9 == 0) {
					final View view = inflate(getContext(), R.layout.first_run_category_page, null);
					addPage(-1, view);
					final FLTextView textView = ((FLTextView)view.findViewById(R.id.page_title));
					// Page numbers start at 1 (i / 9 + 1) and are shown with the total page count.
					textView.setText(Strings.format(getResources().getString(R.string.category_page_count), i / 9 + 1, pageTotal));
					grid = (SelectCategoriesGrid) view.findViewById(R.id.category_grid);
					button = (Button) view.findViewById(R.id.continue_button);
					continueButtons.add(button);
				}
				i += 1;
				grid.addCategory(category);
			}
		}
	}

	@Override
	public void onPageFlipped(int index) {
		super.onPageFlipped(index);
		// Any completed flip ends the auto flipping.
		this.autoFlipTask.cancel();
		this.userInteracted = true;
	}

	private void scheduleHint() {
		if (currentPage() == 0) {
			if (hintTask == null) {
				synchronized (this) {
					// Checked again under the lock because another thread may have scheduled or
					// cancelled the hint since the first check.
					if (currentPage() == 0 && hintTask == null) {
						hintTask = new HintSwipeTask(this);
						// First hint after 14 s, then every 14 s until cancelled.
						timer.schedule(hintTask, 14000L, 14000L);
					}
				}
			}
		}
		else {
			cancelHint();
		}
	}

	private void cancelHint() {
		if (hintTask != null) {
			synchronized (this) {
				if (hintTask != null) {
					hintTask.cancel();
					hintTask = null;
				}
			}
		}
	}

	@Override
	public void onFlipForward(FlipDirection direction) {
		EventParams params = new EventParams();
		params.put("currentViewIndex", currentViewIndex);
		params.put("pageCount", pageCount);
		params.put("flipCount", flipCount);
		Analytics.track("FirstRun FlipForward", params);

		super.onFlipForward(direction);

		scheduleHint();
	}

	// Give AutoFlipTask access to the inherited protected page and flip methods.
	FlipPage pageAt(int index) {
		return getPage(index);
	}

	GLAnimation startAutoFlip(FlipDirection direction) {
		return startFlip(direction, 0.0F, 0.0F);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!userInteracted) {
			userInteracted = true;
			autoFlipTask.cancel();

			final float touchPos;
			final float halfOffset;
			if(vertical) {
				// vertical flip
				halfOffset = viewHeight / 2;
				touchPos = event.getY();
			}
			else {
				// horizontal flip
				halfOffset = viewWidth / 2;
				touchPos = event.getX();
			}

			// Example, horizontal with viewWidth 800: halfOffset is 400, a touch at x=500 gives
			// startDragPos 100, dragStart max(100, 200) = 200 and dragOffset -100. A touch at
			// x=100 gives -300, dragStart -300 and offset 0. dragStart is kept at least halfOffset
			// / 2 from the centre.
			final float startDragPos = MathUtil.clamp(touchPos - halfOffset, -halfOffset, halfOffset);
			if (startDragPos >= 0) {
				dragStart = Math.max(startDragPos, halfOffset / 2);
			}
			else {
				dragStart = Math.min(startDragPos, halfOffset / -2);
			}
			dragOffset = startDragPos - dragStart;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	protected synchronized void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		autoFlipTask.cancel();
		cancelHint();
		// Also set here so an auto flip task that is already running will not start a flip on the
		// detached view.
		userInteracted = true;
	}

	@Override
	public void onResume() {
		super.onResume();

		scheduleHint();
	}

	@Override
	public void onPause() {
		super.onPause();

		cancelHint();
	}

	public void setButtonsEnabled(boolean isEnabled) {
		for (Button button : (List<Button>) continueButtons) {
			button.setEnabled(isEnabled);
		}
	}

	public void markUserInteracted() {
		userInteracted = true;
	}
}
