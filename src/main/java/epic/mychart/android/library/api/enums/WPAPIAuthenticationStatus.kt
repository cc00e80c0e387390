package epic.mychart.android.library.api.enums

/**
 * How far the user is signed in: not at all, with a limited token (waiting for the full login), or fully.
 */
enum class WPAPIAuthenticationStatus {
    /**
     * The constants are listed in the order sign-in progresses, with LIMITED_AUTHENTICATION
     * between the other two.
     */
    NOT_AUTHENTICATED,
    LIMITED_AUTHENTICATION,
    FULLY_AUTHENTICATED
}
