package epic.mychart.android.library.utilities;

import epic.mychart.android.library.customobjects.CustomObjectError;

/**
 * Hears how a {@link CustomAsyncTask} call ended; called on the main thread.
 *
 * @param <T> what the call answers with
 */
public interface AsyncTaskListener<T> {
    void onError(CustomObjectError error);

    void handleResponse(T response);
}
