/*
 * Batches the refresh of several sections into one updateFeed POST and streams the response to
 * each section's listener. Callers add sections with addSection, which marks them refreshing, may
 * set cover sections, and then call start. execute() sends abbreviated ids for up to twenty cached
 * items per section and routes each streamed item by its sectionId. The task joins
 * service.activeTasks when it is built and leaves it in logUpdateStats unless it was cancelled;
 * that method also clears every section's refreshing flag. cancel() is synchronized and aborts the
 * shared reader, and execute() polls the cancelled flag between items.
 */
package flipboard.sync;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

import flipboard.io.Analytics;
import flipboard.io.FlapException;
import flipboard.io.NetworkState;
import flipboard.model.FeedItem2;
import flipboard.util.Log;
import flipboard.util.MathUtil;
import flipboard.util.Strings;
import flipboard.util.UrlUtil;

/**
 * A collection of sections to update concurrently.  The sections must all belong to the same account.
 */
public final class FeedUpdateTask extends FlapTask {

    final ApiService service;
    /**
     * The number of cached items per section sent as abbreviations; it is also the limit query
     * parameter. It is fixed at 20.
     */
    final int sectionLimit;
    /**
     * Holds SectionUpdate entries in the order they were added; the order decides the sections
     * parameter.
     */
    final List sections;
    /**
     * The reader's revision, copied only after a read that ended without a cancel.
     */
    protected int lastRevision;

    /**
     * A copy of the list given to setCoverSections; null means the coverSections parameter is left
     * out.
     */
    List coverSections;
    /**
     * Set once by cancel(); execute() checks it before each item and when errors arrive.
     */
    boolean cancelled;
    /**
     * True once a section has been added with a fromOid; at most one such section is allowed per
     * task.
     */
    boolean loadingMore;
    /**
     * The reader of the current response, kept so cancel() can abort it; cancel() clears it.
     */
    ListReader responseReader;
    /**
     * Set by start(); each section's updateTime is measured from this moment.
     */
    long startTime;

    FeedUpdateTask(ApiService service, SectionStore store) {
        super(service, store);
        this.service = service;
        this.sectionLimit = 20;
        sections = new ArrayList();
        // Registration happens under the activeTasks lock, the same lock logUpdateStats uses to
        // remove the task.
        synchronized (service.activeTasks) {
            service.activeTasks.add(this);
        }
    }

    public final void setCoverSections(List sections) {
        // Copying means later changes to the caller's list do not affect the request.
        coverSections = new ArrayList(sections);
    }

    /**
     * Add an update item for the given section, optionally starting at an offset.
     *
     * @param fromOid if non-null, only the items after this oid will be fetched.
     * @return true iff the section was scheduled for refresh, false if it was not refreshed
     */
    public final boolean addSection(Section section, String fromOid) {
        boolean started = false;
        // The order of checks matters: an EOF section still refreshes when fromOid is null, a
        // placeholder is never fetched, and setRefreshing(true) returning false means the section
        // is already being refreshed.
        if (section.isEof() && fromOid != null) {
            ApiService.log.info("EOS on %s: not fetching more", section.title);
        } else if (section.placeHolder) {
            // nothing to do
        } else if (section.setRefreshing(true)) {
            if (fromOid != null) {
                // Only one load-more section is allowed, because execute() sends a single max_oid
                // for the whole request.
                if (loadingMore) throw new UnsupportedOperationException("only one 'more' request at a time is supported");
                loadingMore = true;
            }
            sections.add(new SectionUpdate(section, fromOid, section.createUpdateListener()));
            started = true;
        } else {
            ApiService.log.info("Section %s is already in progress", section);
        }
        return started;
    }

    /**
     * Cancel all sections if not already cancelled.
     *
     * @return true if this task was cancelled for the first time, or false if already cancelled.
     */
    @Override
    public final synchronized boolean cancel() {
        // Aborts and drops the current reader, if there is one; a second call does nothing and
        // returns false.
        boolean newlyCancelled = false;
        if (!cancelled) {
            cancelled = true;
            if (responseReader != null) {
                responseReader.abort();
                responseReader = null;
            }
            newlyCancelled = true;
        }
        return newlyCancelled;
    }

    @Override
    public final void start() {
        startTime = System.currentTimeMillis();
        // With no sections no request is made, but logUpdateStats still runs, so the task leaves
        // activeTasks.
        if (sections.size() > 0) {
            super.start();
        } else {
            ApiService.log.warn("No sections to update!");
            logUpdateStats();
        }
    }

    /**
     * Cleanup and timing: removes the task from activeTasks unless it was cancelled, clears
     * refreshing on every section, and gathers the update times of finished sections.
     */
    private void logUpdateStats() {
        if (!cancelled) {
            synchronized (service.activeTasks) {
                service.activeTasks.remove(this);
            }
        }

        long sum = 0;
        long max = 0;
        Section maxSection = null;
        long[] times = new long[sections.size()];
        int c = 0;
        for (Object o: sections) {
            SectionUpdate update = (SectionUpdate) o;
            update.section.setRefreshing(false);
            // updateTime stays 0 for a section that never received a complete meta item, so that
            // section is left out of the statistics.
            if (update.updateTime > 0) {
                times[c++] = update.updateTime;
                sum += update.updateTime;
                if (update.updateTime > max) {
                    max = update.updateTime;
                    maxSection = update.section;
                }
            }
        }
        // Only the first c slots are filled, so only they are sorted; for example, times 300, 100
        // and 200 give a median of times[1] = 200 and a max of 300.
        Arrays.sort(times, 0, c);
        if (c > 0) {
            // count, average, median and max update time of the refreshed sections; not reported anywhere
            Object[] stats = {c, sum / c, times[c / 2], max, maxSection.remoteId};
        }
    }

    @Override
    protected final void execute() {
        // updatesById routes streamed items to their section, abbrevIds tells the server which
        // items are already held, and itemsById restores the full item from an abbreviation.
        Map updatesById = new HashMap(sections.size());
        HashSet abbrevIds = new HashSet();
        Map itemsById = new HashMap();
        String fromOid = null;
        for (Object o: sections) {
            SectionUpdate update = (SectionUpdate) o;
            store.markUpdating(update.section);
            updatesById.put(update.section.sectionId, update);
            // If several updates carry a maxOid, the last one wins; addSection permits only one.
            if (update.maxOid != null) fromOid = update.maxOid;
            // Abbreviations are sent only for full refreshes, never for load-more requests.
            if (update.maxOid == null && update.section.hasItems()) {
                int limit = sectionLimit;
                for (Object o2: update.section.items) {
                    FeedItem2 item = (FeedItem2) o2;
                    // The key appends the low 32 bits of sortKey as an unsigned number; for
                    // example, a sortKey of -1 adds 4294967295.
                    String itemIdWithSection = item.id.toString() + (item.sortKey & 0xffffffffL);
                    String abbrevId = UrlUtil.encode(itemIdWithSection);
                    abbrevIds.add(abbrevId);
                    itemsById.put(item.id, item);
                    // The decrement comes before the test, so with a limit of 20 the loop stops
                    // after the twentieth item.
                    if (--limit <= 0) break;
                }
            }
        }

        // Section ids are joined in the order they were added, for example a,b.
        String sectionIds = Strings.join(",", sections, new SectionIdKeyer(this));
        long t0 = System.currentTimeMillis();

        String url = ApiService.buildUrl(service, "/v1/users/updateFeed", store, "sections", sectionIds, "limit", sectionLimit);
        // max_oid and coverSections are URL-encoded and appended after buildUrl has built the URL.
        if (fromOid != null) {
            url += "&max_oid=" + UrlUtil.encode(fromOid);
        }
        if (coverSections != null) {
            url += "&coverSections=" + UrlUtil.encode(Strings.join(",", coverSections, new CoverSectionIdKeyer(this)));
        }

        int serverRevision = 0;
        boolean userIdChanged = false;
        try {
            HttpPost method = new HttpPost(url);
            method.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            method.setHeader("Content-Encoding", "deflate");
            // Each abbreviated id becomes an item= field; the body is deflated to match the
            // Content-Encoding header.
            byte[] content = ("item=" + Strings.join("&item=", abbrevIds)).getBytes();
            ByteArrayEntity entity = new ByteArrayEntity(MathUtil.deflate(content));
            method.setEntity(entity);
            HttpResponse response = NetworkState.client.execute(method, service.context);
            StatusLine statusLine = response.getStatusLine();
            // On a status other than 200, every unfinished section gets onFailure, and the body is
            // echoed to standard output until end of stream or a zero byte; logUpdateStats still
            // runs from the outer finally.
            if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                addFailure(new IOException("Unexpected response from flap: " + statusLine));
                InputStream stream = openResponse(method, response);
                try {
                    int c;
                    while ((c = stream.read()) > 0) {
                        System.out.write(c);
                    }
                } finally {
                    stream.close();
                }
                return;
            }
            // The reader is kept in a field so cancel() can abort it, and read through a local,
            // which cancel() does not clear. The check after assignment covers a cancel() that ran
            // before the reader existed.
            final ListReader reader = responseReader = new ListReader(service, openResponse(method, response));
            if (cancelled) {
                reader.close();
                return;
            }
            try {
                // A cancel ends the loop before the next read, so the aborted reader is not read
                // again.
                for (Object r; (r = cancelled ? null : reader.readObject()) != null;) {
                    FeedItem2 item = (FeedItem2) r;
                    // A governor item stops processing of the whole stream by throwing
                    // ItemException with the item.
                    if (item.type != null && item.type.equals("governor")) {
                        Log.instance.info("received governor: %s", item);
                        throw new ItemException(item);
                    }
                    // userMetadata applies to the account, not a section: with a known user id it
                    // updates the revision and the status; otherwise a positive userId from the
                    // server is adopted and marked for a sync.
                    if (item.type != null && item.type.equals("userMetadata")) {
                        if (store.hasUserId()) {
                            // serverRevision keeps its previous value when serviceId has no value;
                            // a non-numeric value throws NumberFormatException.
                            serverRevision = item.userMeta.serviceId.value == null ? serverRevision : Integer.parseInt(item.userMeta.serviceId.value.toString());
                            store.setUserInfo(item.userMeta.revision, item.userMeta.statusMsg);
                        } else if (item.userMeta.userId > 0) {
                            ApiService.log.info("got a new user id: %s", item.userMeta.userId);
                            store.setUserId(String.valueOf(item.userMeta.userId));
                            userIdChanged = true;
                        }
                        continue;
                    }
                    // Items whose sectionId matches no requested section are logged and skipped.
                    SectionUpdate update = (SectionUpdate) updatesById.get(item.sectionId);
                    if (update == null) {
                        Log.instance.warn("Missing section for id: %s: %s", item.sectionId, item);
                        continue;
                    }
                    final ItemListener listener = update.listener;
                    // An item without a type is an abbreviation of an item the client sent in
                    // abbrevIds.
                    final boolean isAbbreviation = item.type == null;
                    if (item.type != null && item.type.contains("meta")) {
                        // On resetUser, cleanup runs first, then the user is reset and the method
                        // returns; the inner finally closes the reader, and the outer finally
                        // calls logUpdateStats a second time.
                        if (item.action != null && item.action.equals("resetUser")) {
                            logUpdateStats();
                            Log.instance.info("flap receives reset user: %s", item);
                            service.appState.resetUser();
                            return;
                        }
                        // A complete meta item finishes its section: a non-zero updateTime keeps
                        // the section out of later addFailure calls, and a load event is sent with
                        // the item count and the request duration.
                        if (item.complete) {
                            listener.onItem(item);
                            update.updateTime = System.currentTimeMillis() - startTime;
                            update.section.setRefreshing(false);
                            Analytics event = new Analytics("section");
                            event.duration = System.currentTimeMillis() - t0;
                            event.set("action", "load");
                            event.set("success", true);
                            event.set("sectionType", "feed");
                            event.set("sectionIdentifier", update.section.sectionId);
                            event.set("itemReceivedCount", update.itemCount);
                            event.set("isLoadMore", loadingMore);
                            event.submit();
                        } else {
                            // The second argument tells the listener whether this is a load-more
                            // request.
                            listener.onItemUpdated(item, fromOid != null);
                        }
                    } else {
                        // An abbreviation is replaced by the cached full item; if none is found,
                        // the bare abbreviation is passed on.
                        if (isAbbreviation) {
                            FeedItem2 i = (FeedItem2) itemsById.get(item.id);
                            if (i == null) {
                                Log.instance.warn("missing item for abbrev item: %s", item);
                            } else {
                                item = i;
                            }
                        }
                        // Full items and abbreviations both count toward itemReceivedCount.
                        update.itemCount++;
                        listener.onItemChanged(item, isAbbreviation);
                    }
                }
            } finally {
                // After cancel() the reader is already aborted, so it is not touched here.
                if (!cancelled) {
                    reader.close();
                    lastRevision = reader.revision;
                }
            }
            // A server revision takes priority; without one, a newly adopted user id pushes local
            // state with syncTo(null).
            if (serverRevision != 0) {
                ApiService.log.info("checking server revision: %d", serverRevision);
                store.setRevision(serverRevision);
            } else if (userIdChanged) {
                ApiService.log.info("syncing to server, new user id!");
                store.syncTo(null);
            } else {
                ApiService.log.info("no revision available from update");
            }
        } catch (FlapException e) {
            // After cancel(), errors are not reported to listeners.
            if (!cancelled) addFailure(e);
        } catch (IOException e) {
            if (!cancelled) addFailure(e);
        } finally {
            // Runs on every exit from the try, including early returns and uncaught exceptions.
            logUpdateStats();
        }
    }

    /**
     * Only sections whose updateTime is still 0, meaning they never completed, receive onFailure.
     */
    private void addFailure(Exception e) {
        for (Iterator i = sections.iterator(); i.hasNext();) {
            SectionUpdate update = (SectionUpdate) i.next();
            if (update.updateTime == 0) update.listener.onFailure(e);
        }
    }
}
