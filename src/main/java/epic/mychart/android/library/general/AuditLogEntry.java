package epic.mychart.android.library.general;

import com.brivitra.patientengagement.core.utilities.AuditUtil;
import com.google.gson.annotations.SerializedName;

/**
 * One audit log entry with a description, as it is sent to the server (its fields are the JSON body).
 */
public class AuditLogEntry {
    @SerializedName("LogType")
    private final AuditUtil.LogType logType;
    @SerializedName("ActionType")
    private final AuditUtil.CommandActionType actionType;
    @SerializedName("Description")
    private final String description;

    /**
     * Uses the same JSON names as AuditEvent for the log and action types. The entry never changes
     * once built.
     */
    public AuditLogEntry(AuditUtil.LogType logType, AuditUtil.CommandActionType actionType, String description) {
        this.logType = logType;
        this.actionType = actionType;
        this.description = description;
    }
}
