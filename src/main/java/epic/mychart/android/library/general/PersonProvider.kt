package epic.mychart.android.library.general

/**
 * A person of the session; the current one is the person whose record is shown.
 */
class PersonProvider(val accountId: String?) {
    companion object {
        private var currentPerson: PersonProvider? = null

        @JvmStatic
        fun getCurrentPerson(): PersonProvider? = currentPerson
    }
}
