package epic.mychart.android.library.general;

import com.brivitra.patientengagement.core.utilities.AuditUtil;
import com.google.gson.annotations.SerializedName;

/**
 * One audit event, optionally tied to an encounter, as it is sent to the server (its fields are the JSON body).
 */
public class AuditEvent {
    @SerializedName("LogType")
    private final AuditUtil.LogType logType;
    @SerializedName("ActionType")
    private final AuditUtil.CommandActionType actionType;
    @SerializedName("EncounterCsn")
    private final String encounterCsn;
    @SerializedName("LogHowAttached")
    private final boolean logHowAttached;

    /**
     * Pass a null encounterCsn for an event tied to no encounter. The fields are final, so an
     * event never changes once built.
     */
    public AuditEvent(AuditUtil.LogType logType, AuditUtil.CommandActionType actionType, String encounterCsn, boolean logHowAttached) {
        this.logType = logType;
        this.actionType = actionType;
        this.encounterCsn = encounterCsn;
        this.logHowAttached = logHowAttached;
    }
}
