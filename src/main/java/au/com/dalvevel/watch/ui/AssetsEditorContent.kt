/*
 * Shows an editor for the list of parts bought for a site, where each part has a kind, label,
 * assigned system, install date and price, and sends the list when the user saves. The list lives
 * in remembered Compose state, seeded from parsePurchases(systems, page). Every edit builds a copied
 * Part, puts it in place with replace and sets dirty. Save turns the list into a body with
 * assetsBody and sends it through model.act. The reply is shown through msg, where a leading "!"
 * marks an error.
 */
package au.com.dalvevel.watch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import au.com.dalvevel.watch.WatchModel
import au.com.dalvevel.watch.data.arr
import au.com.dalvevel.watch.data.dbl
import au.com.dalvevel.watch.data.objects
import au.com.dalvevel.watch.data.str
import org.json.JSONObject

// What it paid: each part on its own - what, when, what it cost.

@Composable
internal fun AssetsEditor(
	systems: List<JSONObject>,
	model: WatchModel,
) {
	// remember has no key, so the list is parsed once; later changes to systems do not reseed it.
	var parts by remember { mutableStateOf(parsePurchases(systems, model.page)) }
	// Set by every edit and cleared only after a successful save.
	var dirty by remember { mutableStateOf(false) }
	var msg by remember { mutableStateOf<String?>(null) }

	@Composable
	fun SystemButton(
		part: Part,
		idx: Int,
	) {
		// With zero or one system there is nothing to choose between, so no button is drawn.
		if (systems.size <= 1) return
		// Uses the whole-site wording when no system's key matches the part's system.
		val named = systems.find { str(it, "key") == part.system }?.let { str(it, "name") } ?: "The whole site"
		// With two systems, keys has three entries; from index 2, (2+1).mod(3) gives 0, so it
		// wraps to the start. An unmatched key gives indexOf -1, which also lands on index 0.
		TextButton(onClick = {
			// Steps through the whole site ("") and then each system in turn, wrapping around.
			val keys = listOf("") + systems.map { str(it, "key") }
			val next = keys[(keys.indexOf(part.system) + 1).mod(keys.size)]
			parts = parts.replace(idx, part.copy(system = next))
			dirty = true
		}) { Text("Assign to $named") }
	}

	WatchCard {
		SectionTitle("Install date and price")
		Muted("Each part on its own: when it went in and what it cost, including GST, after rebates. Savings and payback add them up from the first one in.")
		parts.forEachIndexed { idx, part ->
			Text(partLabel(part, idx), color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
			Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
				// Each pair holds the stored kind and its shown text; the current kind is drawn
				// bold.
				for ((v, t) in listOf("solar" to "Solar", "battery" to "Battery", "other" to "Other")) {
					TextButton(onClick = {
						parts = parts.replace(idx, part.copy(kind = v))
						dirty = true
					}) {
						Text(
							t,
							fontWeight = if (part.kind == v) FontWeight.Bold else null,
						)
					}
				}
			}
			// Input is cut to 60 characters.
			OutlinedTextField(
				value = part.label,
				onValueChange = { parts = parts.replace(idx, part.copy(label = it.take(60))); dirty = true },
				label = { Text("Label") },
				modifier = Modifier.fillMaxWidth(),
				singleLine = true,
			)
			SystemButton(part, idx)
			// The date is kept as typed; it is checked only at save, by assetsBody.
			OutlinedTextField(
				value = part.installed,
				onValueChange = { parts = parts.replace(idx, part.copy(installed = it)); dirty = true },
				label = { Text("Install date") },
				modifier = Modifier.fillMaxWidth(),
				singleLine = true,
			)
			// Only digits and dots are kept, so "$1,200" becomes "1200". Several dots still pass,
			// and assetsBody judges the result.
			OutlinedTextField(
				value = part.cost,
				onValueChange = {
					parts = parts.replace(idx, part.copy(cost = it.filter { c -> c.isDigit() || c == '.' }))
					dirty = true
				},
				label = { Text("Price (\$) GST inclusive") },
				keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
				modifier = Modifier.fillMaxWidth(),
				singleLine = true,
			)
			TextButton(onClick = {
				// The last part is reset to an empty one rather than removed.
				parts =
					if (parts.size == 1) {
						listOf(Part())
					} else {
						parts.filterIndexed { i, _ ->
							i != idx
						}
					}
				dirty = true
			}) { Text("Delete") }
		}
		// A new part is a battery until one exists, then solar.
		TextButton(onClick = {
			val kind = if (parts.any { it.kind == "battery" }) "solar" else "battery"
			parts = parts + Part(kind = kind)
			dirty = true
		}) { Text("Add another part") }
		// msg is a delegated var, so it is copied to a local to get the non-null smart cast.
		val m = msg
		if (m != null) {
			Text(
				m.removePrefix("!"),
				color = if (m.startsWith("!")) bad else MaterialTheme.colorScheme.onSurface,
			)
		}
		fun apply() {
			val body = assetsBody(parts)
			// A null body means the input was rejected, so an error is shown and nothing is sent.
			if (body == null) {
				msg = "!Use a date like 2024-03-01, and a cost in dollars."
				return
			}
			model.act(body, "page") { s ->
				if (model.actionOk) {
					dirty = false
					// A blank reply is replaced with the default text, and a null reply clears the
					// message.
					msg = s?.ifBlank { "Saved. The figures catch up in a moment." }
				} else {
					msg = "!$s"
				}
			}
		}
		GoldButton(
			"Save",
			enabled = !model.busy,
			onClick = { apply() },
		)
	}
}

// The parts bought for the site, read off the page's "assets" array and each system's; a part that
// names no system is put under the system it was listed with (the page's own stay with the whole
// site). With none at all there is one blank part to type into.
private fun parsePurchases(systems: List<JSONObject>, page: JSONObject?): List<Part> {
	val parts = (listOfNotNull(page) + systems).flatMap { s ->
		objects(arr(s, "assets")).map { a ->
			val cost = dbl(a, "cost")
			// Whole costs lose their fraction for editing, as on Home: 8500.0 becomes "8500".
			Part(
				id = str(a, "id"),
				kind = str(a, "kind").ifBlank { "solar" },
				label = str(a, "label"),
				installed = str(a, "installed").take(10),
				cost = if (cost == null) "" else if (cost % 1.0 == 0.0) cost.toInt().toString() else "$cost",
				system = str(a, "system").ifBlank { str(s, "key") },
			)
		}
	}
	return parts.ifEmpty { listOf(Part()) }
}
