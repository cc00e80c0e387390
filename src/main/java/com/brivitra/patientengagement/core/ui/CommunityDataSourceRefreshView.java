package com.brivitra.patientengagement.core.ui;

import java.io.Serializable;

/**
 * What the linked-organizations (community) refresh tells the screens that show it.
 */
public final class CommunityDataSourceRefreshView {
    /** Whether the linked organizations are being updated. */
    public enum RefreshState {
        REFRESHING,
        DONE
    }

    /** The result of one update pass: how many organizations were added, removed and unchanged, one name of each. */
    public static class CommunityDataRefreshInfo implements Serializable {
        /**
         * Serializable so it can travel in a Bundle or Intent extra. Names are not checked against
         * the counts and may be null.
         */
        public final int addedCount;
        public final String addedName;
        public final int removedCount;
        public final String removedName;
        public final int unchangedCount;
        public final String unchangedName;
        /**
         * Whether this info is sent during an update or after it.
         */
        public final RefreshState refreshState;

        public CommunityDataRefreshInfo(int addedCount, String addedName, int removedCount, String removedName, int unchangedCount,
                                        String unchangedName, RefreshState refreshState) {
            this.addedCount = addedCount;
            this.addedName = addedName;
            this.removedCount = removedCount;
            this.removedName = removedName;
            this.unchangedCount = unchangedCount;
            this.unchangedName = unchangedName;
            this.refreshState = refreshState;
        }
    }

    /**
     * Only a holder for the nested types, so it is never instantiated.
     */
    private CommunityDataSourceRefreshView() {
    }
}
