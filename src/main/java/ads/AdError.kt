/*
 * Pairs an error code with its text from AdErrors, so code 0 reads "Internal error".
 */
package ads

import com.velvovik.internal.AdErrors

class AdError(val code: Int) {
    val message: String = AdErrors.describe(code)
}
