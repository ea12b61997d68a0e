/*
 * List adapter that flattens the activity's sections into one list of rows, each section's items
 * in order with its header first. Positions are resolved by walking the sections, each row is
 * built as either a header view or a normal view, and checkbox rows store their state through a
 * CheckBoxClickListener.
 */
package flipboard.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.gui.DownloadImageView;
import flipboard.gui.FLLabelTextView;
import flipboard.gui.ScaleMode;

import java.util.ArrayList;

final class SettingsAdapter extends BaseAdapter {
    SettingsAdapter(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public int getCount() {
        // Counts every item, headers included, since each section's item list holds its own
        // header.
        int count = 0;
        for (SettingsSection section : (ArrayList<SettingsSection>) activity.sections) {
            count += section.items.size();
        }

        return count;
    }

    /**
     * Subtracts each section's size from the position until it falls inside one; with sizes 3 and
     * 4, position 5 gives item 2 of the second section, and a position past the end gives null.
     */
    public SettingsItem getItemAt(int position) {
        SettingsItem result = null;
        boolean found = false;
        int i = 0;
        while (i<activity.sections.size() && !found) {
            SettingsSection section = (SettingsSection)activity.sections.get(i);
            if (section.items.size() > position) {
                result = (SettingsItem)section.items.get(position);
                found = true;
            }
            else {
                position -= section.items.size();
            }
            i++;
        }

        return result;
    }

    @Override
    public int getItemViewType(int position){
        // Type 0 for headers and 1 for other rows, one per view type, so convertView is only
        // reused for the same layout.
        return getItemAt(position).isHeader ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SettingsItem item = getItemAt(position);
        if (item.isHeader) {
            // A recycled view here is always a header layout, because getItemViewType keeps the
            // two layouts apart.
            View view = convertView;
            if (view == null) {
                view = activity.getLayoutInflater().inflate(R.layout.settings_section_header, null);
            }

            FLLabelTextView header = (FLLabelTextView)view.findViewById(R.id.sectionHeaderTitle);
            if (header != null) {
                header.setText(item.title.toUpperCase());
            }

            return view;
        }

        View view = convertView;
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.settings_row, null);
        }

        TextView title = (TextView)view.findViewById(R.id.settingsRowTitle);
        if (title != null) {
            title.setText(item.getLabel());
            CheckBox checkBox = (CheckBox)view.findViewById(R.id.settingsRowCheckbox);
            // The listener is set again on each bind, because recycled rows must point at the item
            // now shown.
            if (item.hasCheckbox) {
                checkBox.setVisibility(View.VISIBLE);
                // Shows the stored boolean, or the item's default when the key was never written.
                checkBox.setChecked(activity.preferences.getBoolean(item.settingKey, item.defaultValue));
                checkBox.setOnClickListener(new CheckBoxClickListener(this, item, checkBox));
            }
            else {
                // Clearing the listener keeps a recycled row from writing to the key of the item
                // it showed before.
                checkBox.setOnClickListener(null);
                checkBox.setVisibility(View.INVISIBLE);
            }
            DownloadImageView imageView = (DownloadImageView)view.findViewById(R.id.settingsRowImage);
            imageView.setScaleMode(ScaleMode.FIT);
            // Rows without an image URL hide the image view with GONE so it takes no space.
            if (item.imageUrl != null) {
                imageView.setVisibility(View.VISIBLE);
                imageView.loadImage(item.imageUrl);
            }
            else {
                imageView.setVisibility(View.GONE);
            }
        }

        return view;
    }

    final SettingsActivity activity;
}
