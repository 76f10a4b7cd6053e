/*
 * Stores the system for key in page; any throwable becomes Result.failure.
 */
package au.com.dalvevel.watch

internal suspend fun WatchModel.pollPage(): Result<Unit> = try {
    page = api.system(key)
    Result.success(Unit)
} catch (e: Throwable) {
    Result.failure(e)
}
