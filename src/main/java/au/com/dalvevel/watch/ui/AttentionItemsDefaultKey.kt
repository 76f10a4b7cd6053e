/*
 * Key function that returns null for whatever item it receives.
 */
package au.com.dalvevel.watch.ui

internal object AttentionItemsDefaultKey : (Any?) -> Nothing? {
    override operator fun invoke(it: Any?): Nothing? = null
}
