/*
 * Builds the drawer's top-level rows. A favorites row holds the store's sections as feed rows, a
 * services row holds linkable services, and guide categories follow. Two ConfigFiles read
 * sections.json and services.json, and this handler is their onRefresh, so a newer download reruns
 * run(), which delegates the work to a SyncRunnable. groupPairedItems nests categories under their
 * parents, initServicesMenu orders services with linked accounts first, and publishSections copies
 * the final list into the volatile published field. The constructor reads the section store and
 * string resources, so both must be ready when it runs.
 */
package flipboard.sync;

import flipboard.app.R;
import flipboard.json.InternedString;
import flipboard.model.CategoryItem;
import flipboard.model.ContentItem;
import flipboard.model.FeedSection;
import flipboard.model.ServicesResponse;
import flipboard.util.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The model of the content drawer: its top-level rows (the user's sections, the services menu, then
 * the guide categories of sections.json), kept up to date from the store's events. Observers get
 * StoreEvents. Runnable: loads and publishes the guide.
 */
public final class ContentDrawerHandler implements Runnable {
    /** Id of the user's own sections in the guide; a guide entry with this parent shows at the top. */
    public static final String favoritesGuideId = "favorites";

    final AppState owner;
    /** The top-level rows; also the lock the guide loads wait on. */
    public List sections = new ArrayList();
    /** The user's sections, as rows. */
    public final CategoryItem guideSection = new CategoryItem();
    /** The services the user can link, accounts first. */
    public final CategoryItem servicesSection = new CategoryItem();
    /** services.json; its items are the services menu. */
    public ServicesResponse rootSection = new ServicesResponse();
    public final Observable observers = new Observable();
    /** The top-level rows as last published to the drawer. */
    public volatile List published = new ArrayList();
    public volatile boolean refreshQueued;
    public volatile boolean guideLoaded;
    public volatile boolean servicesLoaded;
    final ConfigFile sectionsFile;
    final ConfigFile servicesFile;

    ContentDrawerHandler(AppState owner) {
        this.owner = owner;
        // The favorites row uses favoritesGuideId as both id and categoryId; groupPairedItems
        // never treats that id as a parent.
        guideSection.id = InternedString.of(favoritesGuideId);
        guideSection.categoryId = favoritesGuideId;
        guideSection.title = InternedString.of(owner.context.getString(R.string.drawer_my_sections));
        // The rows are built once, from the store's sections as they are at construction.
        guideSection.children = buildSectionItems();
        servicesSection.id = InternedString.of("services");
        servicesSection.categoryId = "services";
        servicesSection.title = InternedString.of(owner.context.getString(R.string.drawer_accounts));
        servicesSection.children = new ArrayList();
        rootSection.items = new ArrayList();
        // Favorites first, then services: these two rows are the initial top-level order.
        sections.add(guideSection);
        sections.add(servicesSection);
        // Passing this as onRefresh makes a newer download of either file trigger run().
        sectionsFile = new ConfigFile(owner, "sections.json", R.raw.sections, new SectionsJsonCallback(this), this);
        servicesFile = new ConfigFile(owner, "services.json", R.raw.services, new ServicesJsonCallback(this), this);
    }

    /** Reads sections.json and services.json (their callbacks set guideLoaded and servicesLoaded). */
    void loadGuideSections() {
        // Return values are ignored: a file that cannot be read is logged by ConfigFile, and the
        // other file still loads.
        sectionsFile.load();
        servicesFile.load();
    }

    /** The store's sections as drawer rows that open them. */
    List buildSectionItems() {
        List rows = new ArrayList();
        // The store's list is a CopyOnWriteArrayList, so this loop walks a snapshot in list order.
        for (Object o : owner.getSectionStore().sections) {
            Section s = (Section) o;
            ContentItem row = new ContentItem();
            row.type = "feed";
            // id and sectionId share the interned section id, so the row opens that section.
            row.id = row.sectionId = InternedString.of(s.sectionId);
            // The cover-stories section shows a localized title instead of its stored one.
            row.title = InternedString.of(s.isCoverStories() ? owner.context.getString(R.string.coverStoriesTitle) : s.title);
            row.service = InternedString.of(s.service);
            row.imageUrl = InternedString.of(s.image);
            row.pageType = s.pageType;
            rows.add(row);
        }
        return rows;
    }

    /** The services menu: the services of items, those with an account first. */
    void initServicesMenu(List items) {
        List linked = new ArrayList();
        List others = new ArrayList();
        // A null list yields an empty menu rather than keeping the previous one.
        if (items != null) {
            SectionStore store = owner.getSectionStore();
            // A service is linked when getAccount finds an account for its id; for example,
            // services [a, b, c] with only c linked become [c, a, b].
            for (Object o : items) {
                FeedSection service = (FeedSection) o;
                (store.getAccount(String.valueOf(service.id)) != null ? linked : others).add(service);
            }
        }
        // Appending the others after the linked ones keeps each group's input order.
        linked.addAll(others);
        // A new list replaces children, so a holder of the old list does not see the change.
        servicesSection.children = linked;
    }

    /** Puts each guide category whose parentId names another category among that one's children. */
    List groupPairedItems(List items) {
        // The first pass indexes categories by categoryId; a later duplicate id overwrites an
        // earlier one.
        Map<String, CategoryItem> byId = new HashMap<String, CategoryItem>();
        for (Object o : items) {
            if (o instanceof CategoryItem && ((CategoryItem) o).categoryId != null) {
                byId.put(((CategoryItem) o).categoryId, (CategoryItem) o);
            }
        }
        List top = new ArrayList();
        for (Object o : items) {
            CategoryItem parent = null;
            // Parents named favoritesGuideId are never looked up, so such items stay top-level, as
            // do items whose parent id matches no category.
            if (o instanceof CategoryItem && ((CategoryItem) o).parentId != null && !favoritesGuideId.equals(((CategoryItem) o).parentId)) {
                parent = byId.get(((CategoryItem) o).parentId);
            }
            // parent == o keeps an item that names itself as its parent at the top. For example,
            // items A(id a), B(parent a) and C(parent x) return [A, C], with B appended to
            // A.children.
            if (parent == null || parent == o) {
                top.add(o);
            } else {
                // Children are added in place on the parent object itself; a parent with null
                // children gets a new list first.
                if (parent.children == null) {
                    parent.children = new ArrayList();
                }
                parent.children.add((CategoryItem) o);
            }
        }
        return top;
    }

    void publishSections(List items) {
        // The items are copied, so later changes to the caller's list do not reach the published
        // one.
        published = new ArrayList(items);
    }

    /**
     * Loads and publishes the guide: at start and after a newer guide or services file arrived. One
     * load at a time, so an older copy read meanwhile can't be the one left published.
     */
    @Override
    public synchronized void run() {
        // The flag is cleared before loading, so a flag set while this run is loading survives it.
        refreshQueued = false;
        // SyncRunnable does the loading while this object's monitor is held, so overlapping
        // refreshes of the two files run one after the other.
        new SyncRunnable(this).run();
    }
}
