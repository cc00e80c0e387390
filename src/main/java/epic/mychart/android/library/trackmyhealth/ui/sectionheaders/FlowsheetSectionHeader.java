package epic.mychart.android.library.trackmyhealth.ui.sectionheaders;

/**
 * The header of a group of flowsheets in the flowsheet list (active, completed).
 */
public class FlowsheetSectionHeader {
    /**
     * The text shown as the section's header.
     */
    private final String title;

    public FlowsheetSectionHeader(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
