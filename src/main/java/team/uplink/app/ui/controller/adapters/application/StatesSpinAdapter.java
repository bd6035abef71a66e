/*
 * Feeds ApplicationState entries to a Spinner, showing each state's text. When no state is chosen
 * yet, the closed view can show a hint in place of the first state.
 */
package team.uplink.app.ui.controller.adapters.application;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.objects.ApplicationState;

public class StatesSpinAdapter extends ArrayAdapter<ApplicationState> {
    private List<ApplicationState> mStates;
    private boolean mShowHint;
    private Context context;
    private boolean mItemSelected;

    public StatesSpinAdapter(Context context, int textViewResourceId, List<ApplicationState> states, boolean showHint, boolean itemSelected) {
        super(context, textViewResourceId, states);
        this.context = context;
        mStates = states;
        mShowHint = showHint;
        mItemSelected = itemSelected;
    }

    @Override
    public int getCount() {
        return(mStates.size());
    }

    @Override
    public ApplicationState getItem(int position) {
        return(mStates.get(position));
    }

    @Override
    public long getItemId(int position) {
        // A position inside the list gets the state's hashCode as its id. Any position past the
        // end gets the hashCode of the select_state hint string.
        if(mStates != null && (mStates.size() - 1) >= position){
            return mStates.get(position).hashCode();
        } else {
            return MyApplication.getContext().getString(R.string.select_state).hashCode();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View available_state_spinner_item = super.getView(position, convertView, parent);
        // The hint replaces the text only at position 0, with showHint on and no item selected.
        // Example: ApplicationsAdapter passes true and false for an application without a state,
        // so its closed spinner reads select_state.
        if (position != 0 || !mShowHint || mItemSelected) {
            // The row layout given to the constructor must contain a TextView with the id tv.
            TextView tv = (TextView) available_state_spinner_item.findViewById(R.id.tv);
            tv.setText(mStates.get(position).getText());
        } else {
            TextView tv = (TextView) available_state_spinner_item.findViewById(R.id.tv);
            tv.setText(MyApplication.getContext().getString(R.string.select_state));
        }
        return available_state_spinner_item;

    }
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The drop-down list shows the state names at every position, including 0, so the hint
        // never appears there.
        View available_state_spinner_item = super.getView(position, convertView, parent);
        TextView tv = (TextView) available_state_spinner_item.findViewById(R.id.tv);
        tv.setText(mStates.get(position).getText());
        return available_state_spinner_item;
    }
}
