/*
 * Click callback for a card among the rest that selects its system in the model by its key.
 */
package au.com.dalvevel.watch.ui

import au.com.dalvevel.watch.WatchModel
import au.com.dalvevel.watch.data.str
import org.json.JSONObject

internal class RestSelect(private val model: WatchModel, private val s: JSONObject) : () -> Unit {
    override operator fun invoke() {
        model.selectSystem(s.str("key"))
    }
}
