/*
 * Sends one password-reset step and returns a message for the user; failures come back prefixed
 * with "!".
 */
package au.com.dalvevel.watch

internal suspend fun WatchModel.resetPasswordMessage(
    step: String,
    email: String,
    code: String,
    password: String,
): String = try {
    api.reset(step, email, code, password).optString("message", "Done.")
} catch (e: Exception) {
    "!" + (e.message ?: "That didn\u2019t work.")
}
