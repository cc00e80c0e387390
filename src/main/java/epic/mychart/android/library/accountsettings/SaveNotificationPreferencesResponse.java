package epic.mychart.android.library.accountsettings;

/**
 * The server's answer to a preferences review (root element {@code PreferencesReviewAlertResponse}): whether
 * the new email and phone were saved and the notification switches that now hold, or whether the changes
 * were rejected.
 */
public class SaveNotificationPreferencesResponse {
    /**
     * These fields are false until set, so a response that fills none of them reads as not saved,
     * not checked, not opted out and not rejected.
     */
    private boolean success;
    private boolean smsChecked;
    private boolean smtpChecked;
    private boolean userOptedOut;
    private boolean changesRejected;

    public boolean isSuccess() {
        return success;
    }

    public boolean isSmsChecked() {
        return smsChecked;
    }

    public boolean isSmtpChecked() {
        return smtpChecked;
    }

    public boolean isUserOptedOut() {
        return userOptedOut;
    }

    public boolean isChangesRejected() {
        return changesRejected;
    }
}
