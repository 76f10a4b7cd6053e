/*
 * Renders a bill JSON object as watch cards in Compose. A status message appears when the bill is
 * not ready. Usage totals and cost parts appear when a "sofar" key exists; otherwise the raw JSON
 * is shown. The editor is always drawn last.
 */
package au.com.dalvevel.watch.ui

import androidx.compose.runtime.Composable
import au.com.dalvevel.watch.WatchModel
import au.com.dalvevel.watch.data.Fmt
import au.com.dalvevel.watch.data.arr
import au.com.dalvevel.watch.data.dbl
import au.com.dalvevel.watch.data.obj
import au.com.dalvevel.watch.data.objects
import au.com.dalvevel.watch.data.str
import org.json.JSONObject

// Draws the bill body: the usage summary, the breakdown card (or the raw JSON when there
// is no summary yet) and the editor.
@Composable
private fun BillBody(model: WatchModel, bill: JSONObject) {
    // The message shows only when state is set, is not "ok" and "sofar" reads as null; a "pending"
    // bill with no "sofar" falls back to "Not ready yet." when its message is blank.
    if (str(bill, "state").isNotBlank() && str(bill, "state") != "ok" && bill.dbl("sofar") == null)
        Muted(str(bill, "message").ifBlank { "Not ready yet." })
    if (bill.has("sofar")) {
        WatchCard {
            RowLine("So far", Fmt.money(bill.dbl("sofar"), true))
            RowLine("Heading for", Fmt.money(bill.dbl("projected"), true))
            Muted(
                "${Fmt.date(str(bill, "from"), false)} to ${Fmt.date(str(bill, "to"), false)}" +
                    " · day ${bill.optInt("daysGone")} of ${bill.optInt("days")}"
            )
        }

        val parts = bill.obj("parts")
        // A missing breakdown or bands array gives an empty list, so the loop below draws nothing.
        val bands = bill.obj("breakdown")?.arr("bands")?.objects().orEmpty()
        // Bands are listed only inside the parts card, so without "parts" they are never shown.
        if (parts != null) {
            WatchCard {
                SectionTitle("What makes it up")
                RowLine("Daily supply", Fmt.money(parts.dbl("supply"), true))
                RowLine("Power bought", Fmt.money(parts.dbl("usage"), true))
                // The demand row is left out entirely when there is no demand value.
                parts.dbl("demand")?.let { RowLine("Demand", Fmt.money(it, true)) }
                RowLine("Solar credits", Fmt.money(parts.dbl("feed"), true))
                bands.forEach { band ->
                    Muted("${str(band, "name")} · ${Fmt.kwh(band.dbl("kwh"))} · ${Fmt.money(band.dbl("cost"), true)}")
                }
            }
        }
    } else JsonBlock(bill)

    // Drawn in every state, even when the bill is not ready.
    BillEditor(model, bill)
}
