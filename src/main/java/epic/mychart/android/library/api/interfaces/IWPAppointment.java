package epic.mychart.android.library.api.interfaces;

/**
 * An appointment as the app's host sees it when arrival monitoring reports on it.
 */
public interface IWPAppointment {
}
