/*
 * Feeds forms to a spinner, overriding both the closed view and the dropdown rows so that each
 * shows the form's title instead of the text ArrayAdapter would put there.
 */
package team.uplink.app.ui.controller.adapters.form;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import team.uplink.app.model.objects.Form;

/**
 * Spinner adapter over forms, showing each form's title.
 */
public class FormsSpinAdapter extends ArrayAdapter<Form> {

    public FormsSpinAdapter(Context context, int textViewResourceId, List<Form> forms) {
        super(context, textViewResourceId, forms);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return setTitle(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return setTitle(super.getDropDownView(position, convertView, parent), position);
    }

    private View setTitle(View view, int position) {
        // Only a row that is itself a TextView gets the title. Any other view is returned as
        // ArrayAdapter built it.
        if (view instanceof TextView) {
            ((TextView) view).setText(getItem(position).getTitle());
        }
        return view;
    }
}
