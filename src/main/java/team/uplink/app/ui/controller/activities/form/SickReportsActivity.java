package team.uplink.app.ui.controller.activities.form;

/**
 * Lists sick reports (forms titled "Krank..."): the user's own and those filed to the forms the
 * user handles; opens them in SickReportActivity and creates them in CreateSickReportActivity.
 */
public class SickReportsActivity extends FormRequestsActivity {

    @Override
    protected boolean isSickReports() {
        return true;
    }
}
