package team.uplink.app.ui.controller.adapters.application;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import team.uplink.app.R;
import team.uplink.app.model.objects.Tag;

/**
 * Spinner adapter over tags, showing each tag's name in the closed spinner and in the drop-down.
 */
public class TagSpinAdapter extends ArrayAdapter<Tag> {
    private List<Tag> mTags;

    public TagSpinAdapter(Context context, int textViewResourceId, List<Tag> tags) {
        super(context, textViewResourceId, tags);
        mTags = tags;
    }

    @Override
    public int getCount() {
        return mTags.size();
    }

    @Override
    public Tag getItem(int position) {
        return mTags.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View item = super.getView(position, convertView, parent);
        ((TextView) item.findViewById(R.id.tv)).setText(mTags.get(position).getName());
        return item;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Like StatesSpinAdapter, the drop-down rows use the same layout as the closed view.
        return getView(position, convertView, parent);
    }
}
