package team.uplink.app.ui;

/**
 * Switches of the user interface that are fixed at build time.
 */
public class UiSettings {

    /**
     * True: PDF files open in the app's own PDF screen; false: in an app the system picks.
     */
    public static final boolean SHOW_PDF_IN_APP = true;
}
