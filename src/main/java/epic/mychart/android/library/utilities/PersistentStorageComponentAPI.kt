package epic.mychart.android.library.utilities

import com.brivitra.patientengagement.core.component.IComponentAPI

/**
 * The persistent-storage component, registered at start; no other part of the app calls it.
 */
class PersistentStorageComponentAPI : IComponentAPI
