/*
 * Holds the server-side user state and edits it in place. getData and mutes create any missing
 * nested object on demand, so the mute methods never meet a null. applyState, revertState and
 * applyFilter change the mute lists and return whether something changed, which tells the caller
 * whether a putState is needed. toBytes and load move the whole object to and from UTF-8 JSON.
 */
package flipboard.model;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import flipboard.json.InternedString;
import flipboard.json.JsonParser;
import flipboard.json.JsonSerializer;
import flipboard.util.Log;

/**
 * The user's state as the server keeps it (getState/putState): state.data is what the client puts
 * (sections, TOC pages, mute settings), serverState the server's revision and time of it. toBytes
 * gives the JSON that load reads back.
 */
public class UserState extends StateResponse {
    /** Set by the server when the asked-for revision is its current one. */
    public boolean upToDate;
    public ServerState serverState;
    public UserInfo userInfo;
    public State state;

    public static class ServerState {
        public int revision;
        /** Seconds. */
        public long timestamp;
    }

    public static class State {
        public int revision;
        public long timestamp;
        public Data data;
    }

    /** The part of the state the client writes (the "data" of a put). */
    public static class Data {
        public List<SectionSnapshot> sections;
        public List tocSectionPages;
        public MuteSettings muteSettings;

        @Override
        public String toString() {
            return JsonSerializer.toJson(this);
        }
    }

    public boolean isUpToDate() {
        return upToDate;
    }

    public int getRevision() {
        // Prefers the revision inside serverState and falls back to the revision field inherited
        // from StateResponse when serverState is absent.
        return serverState != null ? serverState.revision : revision;
    }

    /** state.data, created when missing. */
    public Data getData() {
        // Fills in state and state.data as needed, so the result is never null and later changes
        // land in this object.
        if (state == null) {
            state = new State();
        }
        if (state.data == null) {
            state.data = new Data();
        }
        return state.data;
    }

    public byte[] toBytes() {
        // The whole object is serialized, including serverState and userInfo, and not only the
        // data part.
        return JsonSerializer.toJson(this).getBytes(StandardCharsets.UTF_8);
    }

    /** Takes over every value the JSON holds. */
    public void load(byte[] json) {
        try {
            // Parses straight into this object. A parse failure is only logged, and the object
            // keeps whatever values it already had or that were read before the failure.
            new JsonParser(json).readInto(this);
        } catch (IOException e) {
            Log.main.warning("could not load user state: %-E", e);
        }
    }

    /** Mutes author for the account's service; true when that changed anything. */
    public boolean applyState(AccountState account, InternedString author) {
        // Creates the service's entry if it has none, so even an author that is null or already
        // muted can leave behind a new, empty entry.
        AccountState mine = mutes().find(account.service, true);
        // A null author, or one already muted, changes nothing and gives false; this keeps each
        // author at most once per service.
        if (author == null || mine.muted.contains(author)) {
            return false;
        }
        return mine.muted.add(author);
    }

    /** Takes back applyState; true when that changed anything. */
    public boolean revertState(AccountState account, InternedString author) {
        AccountState mine = mutes().find(account.service, false);
        // Never creates an entry. A service without an entry, or an author that is not in its
        // list, gives false.
        return mine != null && mine.muted.remove(author);
    }

    /** Mutes filter (a source) everywhere; true when that changed anything. */
    public boolean applyFilter(InternedString filter) {
        MuteSettings m = mutes();
        // Same rule as for authors: null or duplicate filters are refused with false.
        if (filter == null || m.filters.contains(filter)) {
            return false;
        }
        return m.filters.add(filter);
    }

    /**
     * Creates muteSettings and both of its lists when missing. find and the filter methods depend
     * on this, because MuteSettings.find adds to accounts without checking for null.
     */
    private MuteSettings mutes() {
        Data data = getData();
        if (data.muteSettings == null) {
            data.muteSettings = new MuteSettings();
        }
        if (data.muteSettings.accounts == null) {
            data.muteSettings.accounts = new ArrayList<AccountState>();
        }
        if (data.muteSettings.filters == null) {
            data.muteSettings.filters = new ArrayList<InternedString>();
        }
        return data.muteSettings;
    }
}
