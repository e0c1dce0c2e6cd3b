/*
 * Read-only view of an ad manager: its id and whether it is showing an ad.
 */
package ads

interface AdManager {
    fun getManagerId(): String

    fun isShowing(): Boolean
}
