package au.com.dalvevel.watch.ui

/**
 * Turns a list index into a content type by applying contentType to that item.
 */
internal class AttentionItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
