/*
 * Process-wide holder of the current targeting info, which starts with every value unknown.
 */
package targeting

/**
 * The app replaces info to target its user.
 */
object UserStore {
    var info = UserInfo()
}
