/*
 * Shows a menu screen with two entries: one opens FormRequestsActivity and the other opens
 * SickReportsActivity. The toolbar shows an up arrow but no title, the options menu is inflated
 * from an empty resource, and back simply closes the screen.
 */
package team.uplink.app.ui.controller.activities.form;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.R;
import team.uplink.app.model.manager.db.DbTagsManager;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.ui.controller.activities.BaseActivity;

public class SelectFormActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_form);

        boolean hasPermissionForForms = false;
        List<String> permittedFormIds = new ArrayList<>();
        permittedFormIds.add("Test");

        for (Tag tag : DbTagsManager.getMyTags(false)) {
            if (permittedFormIds.contains(tag.getId())) {
                hasPermissionForForms = true;
                break;
            }
        }

        // Each entry starts its own activity on top of this one, so returning from either lands
        // back on this menu.
        findViewById(R.id.forms_item).setOnClickListener(view -> startActivity(new Intent(SelectFormActivity.this, FormRequestsActivity.class)));
        findViewById(R.id.sick_reports_item).setOnClickListener(view -> startActivity(new Intent(SelectFormActivity.this, SickReportsActivity.class)));

        initAppBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true keeps the options menu enabled even though the inflated resource is the
        // empty menu.
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        return true;
    }

    private void initAppBar() {
        // The toolbar must become the support action bar first, or the getSupportActionBar calls
        // below would have nothing to configure.
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Back only finishes this activity, which returns the user to whatever screen started it.
        finish();
    }
}
