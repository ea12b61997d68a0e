/*
 * Lists the read-later services for ReadLaterActivity. The constructor filters appManager.services
 * once, and getView marks a row linked when the activity's store holds an account for that
 * service. onItemClick starts the service login, whose request code tells the activity what to do
 * with the result.
 */
package flipboard.activities;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.gui.DownloadImageView;
import flipboard.gui.ScaleMode;
import flipboard.model.FeedSection;

import java.util.ArrayList;
import java.util.List;

/**
 * The read-later services (services.json), checked when the user has an account on one. A tap
 * logs in to the service: request 1 when an item waits to be saved (extra "pendingItemId"),
 * else request 2, which only refreshes the list.
 */
final class ReadLaterAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    ReadLaterAdapter(ReadLaterActivity activity) {
        this.activity = activity;
        // The list of services is fixed at construction, but a row's linked state is read again in
        // every getView, so notifyDataSetChanged after a login is enough to update the checks.
        for (Object o : activity.appManager.services.values()) {
            if (((FeedSection) o).readLater) {
                services.add((FeedSection) o);
            }
        }
    }

    @Override
    public int getCount() {
        return services.size();
    }

    @Override
    public Object getItem(int position) {
        return services.get(position);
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
        FeedSection service = services.get(position);
        // A stored account under the service id counts as linked; it both checks the box and
        // switches the title to the read_later_linked text.
        boolean linked = activity.store.getAccount(service.id.toString()) != null;
        ((TextView) view.findViewById(R.id.settingsRowTitle)).setText(linked
            ? activity.getString(R.string.read_later_linked, service.getDisplayName()) : service.getDisplayName());
        CheckBox check = (CheckBox) view.findViewById(R.id.settingsRowCheckbox);
        check.setVisibility(View.VISIBLE);
        // The check box is not clickable, so taps reach the row and onItemClick.
        check.setClickable(false);
        check.setChecked(linked);
        DownloadImageView image = (DownloadImageView) view.findViewById(R.id.settingsRowImage);
        image.setScaleMode(ScaleMode.FIT);
        // Rows whose service has no image URL hide the image view.
        image.setVisibility(service.imageUrl != null ? View.VISIBLE : View.GONE);
        image.loadImage(service.imageUrl);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String service = services.get(position).id.toString();
        // The pending id is read again from the activity's own intent on each tap, so the result
        // handler can find the item to save.
        activity.pendingItemId = activity.getIntent().getStringExtra("pendingItemId");
        activity.startActivityForResult(new Intent(activity, ServiceLoginActivity.class).putExtra("service", service),
            activity.pendingItemId != null ? 1 : 2);
    }

    final ReadLaterActivity activity;
    final List<FeedSection> services = new ArrayList<FeedSection>();
}
