package epic.mychart.android.library.sharedmodel;

import androidx.annotation.Nullable;

/**
 * A care provider as a provider card shows it.
 */
public class Provider {
    /**
     * This is the fallback for getDisplayName, so it is kept even when a display name exists.
     */
    private final String name;
    @Nullable
    private final String specialty;
    @Nullable
    private final String department;
    private final boolean isPcp;
    @Nullable
    private final String displayName;
    @Nullable
    private final String title;

    /**
     * @param photoUrl, canMessage, canSchedule, isExternal, organizationId, hasPhoto, isDeleted what the server says
     *                  of the provider beyond the card's text; a card shows none of them
     */
    public Provider(String id, String name, @Nullable String photoUrl, @Nullable String specialty, @Nullable String department,
                    boolean isPcp, boolean canMessage, boolean canSchedule, boolean isExternal, @Nullable String organizationId,
                    boolean hasPhoto, @Nullable String displayName, @Nullable String title, boolean isDeleted) {
        this.name = name;
        this.specialty = specialty;
        this.department = department;
        this.isPcp = isPcp;
        this.displayName = displayName;
        this.title = title;
    }

    /** @return the name to show: the display name when the server gives one */
    public String getDisplayName() {
        // An empty display name counts as missing. For example, displayName "" with name "A.
        // Smith" gives "A. Smith".
        return displayName != null && !displayName.isEmpty() ? displayName : name;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getSpecialty() {
        return specialty;
    }

    @Nullable
    public String getDepartment() {
        return department;
    }

    public boolean isPcp() {
        return isPcp;
    }
}
