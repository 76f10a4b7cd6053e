/*
 * The null-tolerant org.json readers of Fmt.kt in the two-argument form the screens and the
 * alert worker call: str(o, "k") reads exactly as o.str("k") does, and objects(a) as a.objects(),
 * with a missing array giving an empty list.
 */
package au.com.dalvevel.watch.data

import org.json.JSONArray
import org.json.JSONObject

fun obj(o: JSONObject, s: String): JSONObject? = o.obj(s)
fun arr(o: JSONObject, s: String): JSONArray? = o.arr(s)
fun str(o: JSONObject, s: String): String = o.str(s)
fun dbl(o: JSONObject, s: String): Double? = o.dbl(s)
fun bool(o: JSONObject, s: String): Boolean = o.bool(s)

fun objects(a: JSONArray?): List<JSONObject> = a?.objects().orEmpty()
