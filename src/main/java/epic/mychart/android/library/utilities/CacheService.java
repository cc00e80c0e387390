package epic.mychart.android.library.utilities;

import android.app.Application;

import com.brivitra.patientengagement.core.utilities.file.FileUtil;

/**
 * The app's file cache: a new process starts without the temporary files an earlier one left.
 */
public final class CacheService {
    private CacheService() {
    }

    public static void initialize(Application application) {
        FileUtil.clearTemporaryFiles(application);
    }
}
