/*
 * Backs the mute settings list. The constructor flattens every account's muted authors into two
 * parallel lists, owners and authors, so that position i names one account and one author. unmuted
 * holds the positions the user has unchecked; getView and onItemClick read and flip it.
 * MuteActivity then calls save to apply the result to its store.
 */
package flipboard.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.json.InternedString;
import flipboard.model.AccountState;
import flipboard.model.FeedSection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The muted authors of every service account, one row each with a check for "muted". A tap
 * toggles the check; save() unmutes the unchecked authors (and mutes again those checked back).
 */
final class MuteAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    MuteAdapter(MuteActivity activity) {
        this.activity = activity;
        // Missing settings or a missing account list give an empty list rather than a failure, and
        // accounts with no muted set add no rows.
        if (activity.muteSettings != null && activity.muteSettings.accounts != null) {
            for (AccountState account : activity.muteSettings.accounts) {
                if (account.muted != null) {
                    for (InternedString author : account.muted) {
                        // owners and authors grow together so their indexes stay aligned; an
                        // account with three muted authors adds three copies of itself to owners.
                        owners.add(account);
                        authors.add(author);
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        return authors.size();
    }

    @Override
    public Object getItem(int position) {
        return authors.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.settings_row, parent, false);
        }
        // The service's display name is used when getFeedSection knows the service; otherwise the
        // account's raw service value is shown.
        FeedSection service = activity.appManager.getFeedSection(owners.get(position).service);
        ((TextView) view.findViewById(R.id.settingsRowTitle)).setText(activity.getString(R.string.mute_row,
            authors.get(position), service != null ? service.getDisplayName() : owners.get(position).service));
        CheckBox check = (CheckBox) view.findViewById(R.id.settingsRowCheckbox);
        check.setVisibility(View.VISIBLE);
        // The row takes the taps.
        check.setClickable(false);
        // A row is checked unless its position is in unmuted, so every row starts out checked.
        check.setChecked(!unmuted.contains(position));
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // When remove returns false the position was not in the set, so the tap adds it; tapping a
        // row twice leaves it as it started.
        if (!unmuted.remove(position)) {
            unmuted.add(position);
        }
        notifyDataSetChanged();
    }

    /** Applies the checks to the store; each call that changes the state is sent to the server. */
    void save() {
        // Every row is applied, not only the changed ones: unchecked rows go to revertState and
        // checked rows to applyState.
        for (int i = 0; i < authors.size(); i++) {
            if (unmuted.contains(i)) {
                activity.store.revertState(owners.get(i), authors.get(i));
            } else {
                activity.store.applyState(owners.get(i), authors.get(i));
            }
        }
    }

    final MuteActivity activity;
    final List<AccountState> owners = new ArrayList<AccountState>();
    final List<InternedString> authors = new ArrayList<InternedString>();
    /**
     * Positions are kept rather than authors because the same author may be muted on two accounts
     * and so appear in two rows.
     */
    final Set<Integer> unmuted = new HashSet<Integer>();
}
