package team.uplink.app.model.manager.db;

/**
 * Manages the data_last_updated table, which keeps for each server data path (dlu_path) the time
 * its data was last fetched (dlu_update_timestamp).
 */
public class DbDataManager {

    /**
     * Forgets every path's last update, so the next load fetches all data again.
     */
    static synchronized void deleteDataLastUpdatedTable() {
        DatabaseHelper.getInstance().getDb().delete("data_last_updated", null, null);
    }
}
