/*
 * A drawer page holding a list of feed items; a row click routes by item type to open a section,
 * push a child page onto the shared flipper, start a login, or run the item's own action. A page
 * is made by inflating a layout and calling populate, which must run before anything that touches
 * listView, adapter, flipper or drawer. Feed pages get their first batch through loadFeed, and
 * once setFeedSource stores a pending token they fetch the next batch when the list is scrolled to
 * its end. Follow and unfollow map items to section keys and update the section store.
 */
package flipboard.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import flipboard.activities.ContentDrawerActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.io.Analytics;
import flipboard.app.R;
import flipboard.json.EventParams;
import flipboard.model.CategoryItem;
import flipboard.model.ContentItem;
import flipboard.model.FeedItem;
import flipboard.model.FeedSection;
import flipboard.model.SearchItem;
import flipboard.model.TwitterItem;
import flipboard.sync.Account;
import flipboard.sync.AppState;
import flipboard.sync.Section;
import flipboard.sync.SectionStore;
import flipboard.util.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the content drawer: a list of items that open sections or push further pages
 * onto the flipper.
 */
public class ContentDrawerView extends RelativeLayout
        implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    /**
     * Duration in milliseconds shared by the slide-in and slide-out animations.
     */
    private final int animationDuration = 350;
    ContentDrawerAdapter adapter;
    /**
     * Token for the next batch to fetch; null means nothing more to load. onScroll clears it
     * before fetching, so one token starts at most one fetch.
     */
    volatile flipboard.json.InternedString pendingFeed;
    FeedSection section;
    public EditableListView listView;
    ContentDrawerViewFlipper flipper;
    private String title;
    TextView titleView;
    private ContentDrawer drawer;
    FLBusyView busyView;

    public ContentDrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setFeedSource(FeedSection feed, flipboard.json.InternedString sourceFeed) {
        section = feed;
        pendingFeed = sourceFeed;
        // Scroll paging is hooked up only when both are non-null, and listView must already exist
        // from populate; if either value is null, onScroll does nothing.
        if (feed != null && sourceFeed != null) {
            listView.setOnScrollListener(this);
        }
    }

    public final void populate(String title1, String subtitle, String image,
            List items, ContentDrawerViewFlipper viewFlipper, boolean expandSections,
            ContentDrawer drawer1) {
        flipper = viewFlipper;
        title = title1;
        drawer = drawer1;
        // The package name is needed to look up drawables by name in the header avatar step below.
        String packageName = AppState.instance.getAppContext().getPackageName();
        listView = (EditableListView) findViewById(R.id.listView);
        titleView = (TextView) findViewById(R.id.messageText);
        busyView = (FLBusyView) findViewById(R.id.busyIndicator);
        View emptyView = findViewById(R.id.emptyView);
        listView.setEmptyView(emptyView);
        // Each populate call builds a fresh adapter over the given items and replaces any earlier
        // one.
        adapter = new ContentDrawerAdapter(this, drawer1, items);
        listView.setAdapter(adapter);

        if (title1 != null) {
            // A null title or the exact title "Flipboard" leaves the title view with its layout
            // text.
            if (!title1.equals("Flipboard")) {
                ItemTextView tv = (ItemTextView) findViewById(R.id.titleText);
                tv.setText(title1);
            }
        }
        if (subtitle != null) {
            // Only some page layouts have a subtitle view, so its presence is checked before the
            // cast.
            if (findViewById(R.id.subtitleText) != null) {
                ItemTextView tvSub = (ItemTextView) findViewById(R.id.subtitleText);
                tvSub.setText(subtitle);
            }
        }
        if (expandSections) {
            int drawableId;
            if (image != null) {
                drawableId = getContext().getResources().getIdentifier(image, "drawable", packageName);
            } else {
                drawableId = getContext().getResources().getIdentifier("avatar_default", "drawable", packageName);
            }
            // getIdentifier returns 0 when no drawable has that name, so a known resource name is
            // shown directly and any other string is handed to loadImage.
            if (drawableId != 0) {

                ((DownloadImageView) findViewById(R.id.avatarImage)).setDrawable(drawableId);
            } else {
                ((DownloadImageView) findViewById(R.id.avatarImage)).loadImage(image);
            }
            RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.headerLayout);
            if (headerLayout != null) {
                // Only expanded pages whose layout has a header get the header click listener.
                headerLayout.setOnClickListener(new HeaderClickListener(this));
            }
        }
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView list, View view, int position, long id) {
        ContentDrawerAdapter d = (ContentDrawerAdapter) list.getAdapter();
        // The adapter maps the row position to its feed item.
        FeedItem item = d.getFeedItem(position);
        Context ctx = view.getContext();
        // Row clicks always animate, pass position 0 so no row is selected, and leave the drawer
        // as it is.
        openItem(item, ctx, true, 0, false);
    }

    /**
     * animate sets the slide animations, position is the list row to select, and
     * openDrawer opens the drawer afterwards. The context must be a ContentDrawerActivity.
     */
    public final void openItem(FeedItem feedItem, Context context,
            boolean animate, int position, boolean openDrawer) {
        ((ContentDrawerActivity) context).onDrawerItemClicked();
        // Items with children push a new list page showing those children; only leaf items reach
        // the type switch below.
        if (feedItem.getChildren() != null) {
            ContentDrawerView page =
                    (ContentDrawerView) View.inflate(context, R.layout.content_drawer_list,
                            null);
            // The child page shares this page's flipper and drawer, with no image and no header
            // expansion.
            page.populate(feedItem.getTitle(), feedItem.getSubtitle(), null, feedItem.getChildren(),
                    flipper, false, drawer);
            // Type 3 items are cast to CategoryItem; only the category whose id matches
            // editableCategoryId gets the edit button and the edit listener on its list.
            if (feedItem.getType() == 3) {
                CategoryItem categoryItem = (CategoryItem) feedItem;
                if ((categoryItem.categoryId != null)
                        && categoryItem.categoryId.equals(ContentDrawerActivity.editableCategoryId)) {
                    final Button button = (Button) page.findViewById(R.id.actionButton);
                    if (button != null) {
                        button.setVisibility(View.VISIBLE);
                        button.setText(getContext().getString(R.string.editButtonLabel));
                        button.setOnClickListener(new EditButtonListener(this, page, button));
                        page.listView.setEditListener(new ItemViewListener(this, page));
                    }
                    // Posts a message update with null text and no busy state to the new page.
                    page.showMessageText(null, false);
                }
            }
            // Position 0 is skipped because a new list already starts at its first row.
            if (position != 0) {
                page.listView.setSelection(position);
            }
            // Without animate the flipper keeps whatever in and out animations it last had.
            flipper.addView(page);
            if (animate) {
                flipper.setInAnimation(slideInAnimation());
                flipper.setOutAnimation(slideOutAnimation());
            }
            flipper.showNext();
            if (openDrawer) {
                drawer.open();
            }
        } else {
            // Leaf items of type 3 and of any type not listed here do nothing.
            switch (feedItem.getType()) {
            case 3:
            default:
                break;
            case 5: {
                FeedSection sectionItem = (FeedSection) feedItem;
                // Accounts are looked up by the service name, so each service has at most one
                // account here.
                Account account = AppState.instance.getSectionStore().getAccount(sectionItem.service.toString());
                // A service with an account loads its feed. The "flipboard" service without one
                // shows its account page. Any other service closes the drawer and starts login.
                if (account != null) {
                    flipboard.json.InternedString sourceInfo = sectionItem.sourceInfo;
                    pushFeed(sectionItem, sourceInfo);
                    if (sectionItem.service.toString().equals("flipboard")) {
                        // The own service's feed page carries the account rows (log out) too.
                        ContentDrawerView feedPage = flipper.getCurrentPage();
                        feedPage.adapter.addItems(ItemActionHandler.accountRows(feedPage));
                    }
                } else if (sectionItem.service.toString().equals("flipboard")) {
                    ContentDrawerView accountPage = (ContentDrawerView) View.inflate(getContext(), R.layout.content_drawer_flipboard, null);
                    accountPage.populate(sectionItem.getTitle(), null, null, ItemActionHandler.accountRows(accountPage), flipper, false, drawer);
                    pushView(accountPage);
                } else {
                    // The drawer is closed before the login activity starts.
                    Intent intent = new Intent(getContext(), ServiceLoginActivity.class);
                    intent.putExtra("service", sectionItem.service.toString());
                    drawer.close();
                    getContext().startActivity(intent);
                }
                break;
            }
            // Type 4 items open their section directly from toSection.
            case 4:
                (((ContentDrawerActivity) context)).openSection(toSection(feedItem));
                break;
            case 8: {

                ContentItem contentItem = (ContentItem) feedItem;
                // Content items of type "feed" open as sections, "folder" items push their page
                // only when a pageKey exists, and any other type does nothing.
                if (contentItem.type.equals("feed")) {
                    Section section = toSection(feedItem);
                    (((ContentDrawerActivity) context)).openSection(section);
                } else if (contentItem.type.equals("folder")) {
                    if (contentItem.pageKey != null) {
                        // The folder's feed section is the app-wide one for the item's service,
                        // and its pageKey is the source token for the pushed page.
                        FeedSection fs = AppState.instance.getFeedSection(contentItem.service);
                         pushFeed(fs, contentItem.pageKey);
                    }
                }
                break;
            }
            case 7: {
                SearchItem item = (SearchItem) feedItem;
                Section sec = toSection(feedItem);
                // Search selections are logged with the item's search details and its section id
                // before the section opens.
                EventParams params = new EventParams();
                params.put("service", item.service);
                params.put("category", item.category);
                params.put("sectionIdentifier", sec.sectionId);
                params.put("categoryList", item.categoryList);
                params.put("categoryTitle", item.categoryTitle);
                params.put("weight", item.weight);
                Analytics.trackEvent("Search Item Selected", params);
                (((ContentDrawerActivity) context)).openSection(sec);
                break;
            }
            // Type 9 items are action handlers and run their own action.
            case 9:
                ((ItemActionHandler) feedItem).handleAction();
            }
        }
    }

    /**
     * Builds an empty page titled like this one, showing the loading message with the busy
     * indicator; a null sourceFeed also gets a login button for the section.
     */
    public final ContentDrawerView createFeedView(FeedSection section, flipboard.json.InternedString sourceFeed) {
        ContentDrawerView feedView =
                (ContentDrawerView) View.inflate(getContext(), R.layout.content_drawer_list,
                        null);
        String titleText = title != null ? title.toString() : null;
        List<FeedItem> emptyList = new ArrayList<FeedItem>();
        feedView.populate(titleText, null, null, emptyList, flipper, false, drawer);
        // showMessage posts to the main thread, so the loading text appears after this method
        // returns.
        feedView.showMessage(R.string.loadingMessage, true);
        if (sourceFeed == null) {
            final Button button = (Button) feedView.findViewById(R.id.actionButton);
            if (button != null) {
                button.setVisibility(View.VISIBLE) ;
                button.setText(getContext().getString(R.string.loginButtonLabel));
                button.setOnClickListener(new LoginButtonListener(this, section));
            }
        }
        return feedView;
    }

    public final void loadFeed(ContentDrawerView page, FeedSection feedSection, flipboard.json.InternedString sourceFeed) {
        SectionStore store = AppState.instance.getSectionStore();
        // The callback gets the new page, so results fill that page rather than this one.
        AppState.instance.getContentService().fetchFeed(store, feedSection, sourceFeed, new FeedLoadCallback(this, page, feedSection));

    }

    /**
     * The page is shown before the fetch starts, so results fill a page that is already on the
     * flipper.
     */
    public final void pushFeed(FeedSection feed, flipboard.json.InternedString sourceInfo) {
        ContentDrawerView push = createFeedView(feed, sourceInfo);
        pushView(push);
        loadFeed(push, feed, sourceInfo);

    }

    /**
     * Unlike openItem, pushing here always sets the slide animations.
     */
    private void pushView(ContentDrawerView page) {
        flipper.addView(page);
        flipper.setInAnimation(slideInAnimation());
        flipper.setOutAnimation(slideOutAnimation());
        flipper.showNext();
    }

    private Animation slideOutAnimation() {
        // Moves the old page from x offset 0 to -1 parent widths, out to the left.
        Animation slideOut = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        slideOut.setDuration(animationDuration);
        return slideOut;
    }

    private Animation slideInAnimation() {
        // Moves the new page from x offset +1 parent width to 0, in from the right.
        Animation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        slideIn.setDuration(animationDuration);
        return slideIn;
    }

    public final ContentDrawerAdapter getAdapter() {
        return adapter;
    }

    public final String getTitle() {
        // A null title gives null rather than a string.
        if (title == null) {
            return null;
        } else {
            return title.toString();
        }
    }

    @Override
    public void onScroll(AbsListView view, int first, int visible, int total) {
        // Paging runs only after setFeedSource stored both a section and a pending token.
        if (section != null && pendingFeed != null) {
            boolean trigger = false;
            // Triggers when the last visible row reaches the end: first 10, visible 5, total 15
            // gives last 15 >= 15. An empty list, total 0, never triggers.
            if (total > 0) {
                final int last  = first + visible;
                if (last >= total)  {
                    trigger = true;
                }
            }
            if (trigger) {
                // The token is copied and cleared before fetching, so further scroll events during
                // the fetch start no second request; the callback gets the token and the adapter.
                final flipboard.json.InternedString info = pendingFeed;
                pendingFeed = null;
                final ContentDrawerAdapter adap = adapter;
                // The adapter enters its loading state before the fetch is started.
                adap.startLoading();

                SectionStore store = AppState.instance.getSectionStore();

                AppState.instance.getContentService().fetchFeed(store, section, info, new ScrollLoadCallback(this, adap, info));
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    /**
     * Items with no key count as subscribed and return false; keyed items count as not subscribed
     * unless the store has a subscribed section under that key.
     */
    public static boolean isNotSubscribed(FeedItem item) {
        String key = getItemKey(item);
        if (key != null) {
            Section sec = AppState.instance.getSectionStore().getSection(key);
            if (sec != null && sec.isSubscribed()) {
                return false;
            }
            return true;
        }
        return false;
    }

    static void followItem(View v, FeedItem item) {
        // The tapped view is hidden after haptic feedback; the message and the store update happen
        // only when the item maps to a section. The view's context must be a FlipboardActivity.
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        v.setVisibility(View.GONE);
        Section sec = toSection(item);
        if (sec != null) {
            MessageHelper.showMessage((FlipboardActivity) v.getContext(), v.getContext().getResources().getString(R.string.sectionAddedMessage));
            AppState.instance.getSectionStore().addSection(sec, true);
        }
    }

    /**
     * The row and its section are removed at once; the dialog appears only when an account exists
     * under the same key, and the cancel listener receives that key.
     */
    final void confirmUnfollow(ContentDrawerAdapter adap, FeedItem item) {
        String key = getItemKey(item);
        if (key != null) {
            adap.removeItem(item);
            AppState.instance.getSectionStore().removeSection(key);
            Account account = AppState.instance.getSectionStore().getAccount(key);
            if (account != null) {
                String alertTitle = getContext().getString(R.string.unfollowTitle);
                String alertText = getContext().getString(R.string.unfollowMessage);
                String alertDescription = Strings.format(alertText,
                        AppState.instance.getFeedSection(flipboard.json.InternedString.of(account.username)).displayName);
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).
                        setTitle(alertTitle).setMessage(alertDescription);
                builder.setPositiveButton(R.string.unfollowConfirm, new ConfirmUnfollowListener(this));
                builder.setNegativeButton(R.string.unfollowCancel, new CancelUnfollowListener(this, key));
                ((FlipboardActivity) getContext()).showDialogSafely(builder);
            }
        }
    }

    /**
     * Keys match the ids toSection gives: Twitter items use their id, "feed" content items and
     * search items use their sectionId, and every other item has no key.
     */
    private static String getItemKey(FeedItem item) {
        String itemKey;
        if (item == null) {
            return null;
        }
        if (item.getType() == 4) {
            itemKey = String.valueOf(((TwitterItem) item).id);
        } else if (item.getType() == 8 && ((ContentItem) item).type != null
                && ((ContentItem) item).type.equals("feed")) {
            itemKey = ((ContentItem) item).sectionId.toString();
        } else if (item.getType() == 7) {
            itemKey = ((SearchItem) item).sectionId.toString();
        } else {
            return null;
        }
        return itemKey;
    }

    /**
     * Returns null for item types other than 4, 7 and "feed" content items; titles fall back to
     * the item text, and only content items copy their pageType.
     */
    private static Section toSection(FeedItem item) {
        Section sec = null;
        if (item.getType() == 4) {
            TwitterItem twitterItem = (TwitterItem) item;
            sec = new Section(
                    String.valueOf(twitterItem.id),
                    twitterItem.text.toString(),
                    "twitter",
                    twitterItem.imageUrl != null ? twitterItem.imageUrl.toString() : null
            );
        } else if (item.getType() == 8
                && ((ContentItem) item).type.equals("feed")) {
            ContentItem contentItem = (ContentItem) item;
            sec = new Section(
                    contentItem.sectionId,
                    contentItem.title != null ? contentItem.title : contentItem.text,
                    contentItem.service,
                    contentItem.imageUrl
            );
            sec.pageType = contentItem.pageType;
        } else if (item.getType() == 7) {
            SearchItem searchItem = (SearchItem) item;
            sec = new Section(
                    searchItem.sectionId,
                    searchItem.title != null ? searchItem.title : searchItem.text,
                    searchItem.service,
                    searchItem.imageUrl
            );
        }
        return sec;
    }

    /**
     * The adapter is set only when it differs, so repeating the same adapter does not reset the
     * list.
     */
    final void setListAdapter(ListAdapter listAdapter) {
        if (listView.getAdapter() != listAdapter) {
            listView.setAdapter(listAdapter);
        }
    }

    /**
     * Puts the page's own adapter back after setListAdapter swapped in another one.
     */
    final void restoreAdapter() {
        if (listView.getAdapter() != adapter) {
            listView.setAdapter(adapter);
        }
    }

    final void showMessage(int resId, boolean busy) {
        String str = getResources().getString(resId, true, false);
        showMessageText(str, busy);
    }

    private void showMessageText(String text, boolean busy) {
        // The update is posted rather than applied here, so it runs later through the app state's
        // main-thread queue.
        AppState.instance.postOnMainThread(new MessageCallback(this, text, busy));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
          // Returning true consumes every event, so touches on this page are not passed on to
          // parent views' onTouchEvent.
          super.onTouchEvent(event);
        return true;
    }

    static void clearCache(String str) {
        AppState.instance.clearCache(str);
    }

    final void logout() {
        // The event is logged, the drawer closed, and then the app state logs out, which needs a
        // FlipboardActivity context.
        Analytics.logEvent("logout", null, 0L, "flipboard", null, null);
        drawer.close();
        AppState.instance.logout((FlipboardActivity) getContext());
    }
}
