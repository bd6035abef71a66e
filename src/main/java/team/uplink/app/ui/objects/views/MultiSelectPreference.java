/*
 * Keeps the summary in step with the stored set. setValues first stores the values through the
 * base class and then rebuilds the summary, because updateSummary reads them back with getValues.
 */
package team.uplink.app.ui.objects.views;

import android.content.Context;
import android.preference.MultiSelectListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A multi-select list preference that shows the chosen entries, comma separated and in list
 * order, as its summary.
 */
public class MultiSelectPreference extends MultiSelectListPreference {

    public MultiSelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setValues(Set<String> values) {
        super.setValues(values);
        updateSummary();
    }

    private void updateSummary() {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();
        // If either array is missing, the summary is left as it was.
        if (entries == null || entryValues == null) {
            return;
        }
        List<CharSequence> chosen = new ArrayList<>();
        Set<String> values = getValues();
        // Entries and entry values are paired by index, e.g. values {b} with entry values [a, b]
        // and entries [A, B] give the summary B.
        for (int i = 0; i < entryValues.length; i++) {
            if (values.contains(entryValues[i].toString())) {
                chosen.add(entries[i]);
            }
        }
        setSummary(TextUtils.join(", ", chosen));
    }
}
