package au.com.dalvevel.watch.ui

/**
 * Turns a list index into a key by applying key to items[index].
 */
internal class RestItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
