/*
 * Compose building blocks for the app's screens: themed cards, titles, buttons, metric tiles and
 * status chips, two Canvas charts, a recursive JSON-to-rows renderer, and intent helpers for
 * links, PDFs and the dialler. DayChart and BarChart scale their data against its largest value,
 * draw it in one Canvas each, and then add legend or label rows beneath. JsonBlock walks a JSON
 * object, filters keys through the shared skip-list, and hands each scalar to RowLine. Before
 * that, human() builds the label, and formatNum or pretty picks a Fmt formatter from the key name.
 * Alongside them sit the fleet list's headings and cards, list rows, small form fields, the brand
 * mark, a gauge and the feature screens' title, body and status lines.
 */
package au.com.dalvevel.watch.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import au.com.dalvevel.watch.R
import au.com.dalvevel.watch.data.Fmt
import au.com.dalvevel.watch.data.Slot
import au.com.dalvevel.watch.data.dbl
import au.com.dalvevel.watch.data.objects
import au.com.dalvevel.watch.data.str
import java.io.File
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

// Reusable widgets. The skip-list removes the backend's bookkeeping
// keys (and any image/link) so they are never displayed.
private val skipKeys = setOf("ok","preview","demo","key","href","url","thumb","logo","photo")

/**
 * Full-width card with an 18dp rounded surface; children run in the caller's ColumnScope with 8dp
 * gaps.
 */
@Composable
fun WatchCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

@Composable
fun SectionTitle(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.titleLarge)
}

@Composable
fun Muted(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium)
}

@Composable
fun GoldButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // The fixed 52dp height and a single ellipsized line stop long labels from growing the button.
    Button(onClick = onClick, modifier.fillMaxWidth().height(52.dp), enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = gold, contentColor = goldDeep)
    ) { Text(text, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis,
        maxLines = 1) }
}

@Composable
fun GhostButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    OutlinedButton(onClick, modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(14.dp)) { Text(text) }
}

@Composable
fun Metric(label: String, value: String, caption: String = "", color: Color = gold) {
    // The tile's label is tinted by color, and the caption row is added only when the caption is
    // not blank.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface).padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, color = color, fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodySmall)
        Text(value, color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleLarge)
        if (caption.isNotBlank()) Muted(caption)
    }
}

@Composable
fun StatusChip(kind: String, text: String) {
    // "ok", "attention" and "offline" get their own dot colours; any other kind string, including
    // unknown ones, falls through to blue.
    val dot = when (kind) { "ok" -> ok; "attention" -> warn; "offline" -> MaterialTheme.colorScheme.onSurfaceVariant; else -> blue }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.size(9.dp).clip(CircleShape).background(dot))
        Text(text, color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
    }
}

// One Canvas pass for all three lines.
@Composable
fun DayChart(slots: List<Slot>, showSoc: Boolean, modifier: Modifier = Modifier) {
    // An empty list shows a note and returns before any Canvas is laid out.
    if (slots.isEmpty()) { Muted("Nothing recorded for this day yet."); return }
    // Each line pairs a legend name, a colour and a picker that may return null. Battery is
    // discharged minus charged, with a missing side taken as 0, and is null only when both are
    // missing, so charging gives negative values.
    val lines = listOf(
        Triple("Solar", solar) { s: Slot -> s.solar },
        Triple("Home", home) { s: Slot -> s.home },
        Triple("Battery", discharged) { s: Slot -> if (s.discharged == null && s.charged == null) null else (s.discharged ?: 0.0) - (s.charged ?: 0.0) },
    )
    Canvas(modifier.fillMaxWidth().height(210.dp)) {
        // One shared vertical scale: the largest of all six energy fields across every slot, never
        // below 0.5. Imported and exported count toward it even though no line draws them.
        val maxV = slots.maxOfOrNull { s -> listOfNotNull(s.solar, s.home, s.imported, s.exported, s.charged, s.discharged).maxOrNull() ?: 0.0 }?.coerceAtLeast(0.5) ?: 0.5
        // The scale reaches down to the deepest charging value, so the battery line stays inside.
        val minV = minOf(0.0, slots.minOf { lines[2].third(it) ?: 0.0 })
        val padL = 8.dp.toPx(); val padT = 10.dp.toPx(); val padR = 8.dp.toPx(); val padB = 16.dp.toPx()
        // The plot area is the Canvas minus fixed padding, leaving 16dp under it.
        val w = size.width - padL - padR; val h = size.height - padT - padB
        // Slots spread evenly from padL to padL + w, and a single slot sits in the centre, which
        // avoids dividing by zero. With 5 slots and w = 400, slot 2 lands at padL + 200.
        fun x(i: Int) = padL + (if (slots.size == 1) w / 2 else w * i / (slots.size - 1))
        // Maps minV to padT + h and maxV to padT. With maxV = 4, minV = 0 and h = 180, v = 1 gives
        // padT + 135. Negative battery values fall below the zero baseline.
        fun y(v: Double) = padT + (h * (maxV - v) / (maxV - minV)).toFloat()
        // light grid baseline at zero
        drawLine(Color(0x338C979D), Offset(padL, y(0.0)), Offset(size.width, y(0.0)), strokeWidth = 1.dp.toPx())
        for ((_, color, pick) in lines) {
            val path = Path(); var started = false
            // Slots whose picker returns null are skipped, and the next present point is joined
            // straight to the previous one, so gaps are bridged rather than broken.
            slots.forEachIndexed { i, s ->
                val v = pick(s) ?: return@forEachIndexed
                val px = x(i); val py = y(v)
                // The first present value must use moveTo; starting with lineTo would draw from
                // the Path origin at the Canvas corner.
                if (!started) { path.moveTo(px, py); started = true } else path.lineTo(px, py)
            }
            drawPath(path, color, style = Stroke(width = 2.4.dp.toPx(), cap = StrokeCap.Round))
        }
        if (showSoc) {
            val path = Path(); var started = false
            slots.forEachIndexed { i, s ->
                val soc = s.soc ?: return@forEachIndexed
                // The battery level uses its own fixed 0–100 scale, independent of maxV: 100 sits
                // at the top and 0 at the plot's bottom, so 25 lands three quarters of the way down.
                val px = x(i); val py = padT + ((100 - soc) / 100f * h).toFloat()
                if (!started) { path.moveTo(px, py); started = true } else path.lineTo(px, py)
            }
            drawPath(path, Color(0xFF94A3B8), style = Stroke(width = 1.6.dp.toPx(), cap = StrokeCap.Round))
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Legend order and colours mirror the lines list, and the Level entry appears only
        // alongside its line.
        LegendDot("Solar", solar); LegendDot("Home", home); LegendDot("Battery", discharged)
        if (showSoc) LegendDot("Level", Color(0xFF94A3B8))
    }
}

// Bar chart with a row of tappable labels; tapping one reports that bar's index.
@Composable
fun BarChart(values: List<Float>, labels: List<String>, barColor: Color, onBar: (Int) -> Unit) {
    if (values.isEmpty()) { Muted("Nothing recorded for this period."); return }
    // Bars scale to the tallest value, floored at 0.5 so an all-zero period does not divide by
    // zero.
    val maxV = (values.maxOrNull() ?: 1f).coerceAtLeast(0.5f)
    Canvas(
        Modifier.fillMaxWidth().height(200.dp)
            .clickable { /* tap handled by the label row below */ }
    ) {
        val n = values.size
        // n bars share the width with n + 1 equal gaps. At 300 px wide, with 5 bars and a 4 px
        // gap, each bar is (300 − 24) / 5 = 55.2 px.
        val gap = 4.dp.toPx(); val barW = (size.width - gap * (n + 1)) / n
        values.forEachIndexed { i, v ->
            val h = (size.height - 18.dp.toPx()) * (v / maxV)
            drawRoundRect(
                color = barColor,
                topLeft = Offset(gap + i * (barW + gap), size.height - 14.dp.toPx() - h),
                size = Size(barW, h),
                cornerRadius = CornerRadius(6.dp.toPx()),
            )
        }
    }
    // Only the first and last labels appear under the chart, pinned to opposite ends.
    if (labels.isNotEmpty()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(labels.first(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Text(labels.last(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
    // Tap strip: one small tappable label per bar, only for up to 16 bars.
    if (values.size <= 16) {
        // Each bar gets a tappable label that reports its index. A missing label falls back to its
        // 1-based number, so an unlabelled third bar reads "3".
        // Wraps, so every label keeps its width and can be tapped.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            values.indices.forEach { i ->
                val lbl = labels.getOrElse(i) { (i + 1).toString() }
                Text(lbl, color = blue, style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.clickable { onBar(i) })
            }
        }
    }
}

@Composable
private fun LegendDot(label: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

// Renders any JSON object as human-labelled rows; nested objects and arrays
// are shown under their key.
@Composable
fun JsonBlock(json: JSONObject, exclude: Set<String> = emptySet()) {
    // Keys are snapshotted after dropping the skip-list and the exclude set. Nested calls pass no
    // exclude set, so it filters only the top level, while skipKeys applies at every depth.
    for (k in json.keys().asSequence().filter { it !in skipKeys && it !in exclude }.toList()) {
        val v = json.opt(k)
        // Both a missing value and JSON null are skipped, so no empty row appears.
        if (v == null || v == JSONObject.NULL) continue
        // Empty arrays are skipped before their heading is drawn. Strings that are blank or start
        // with /api/ or http produce no row.
        when (v) {
            is JSONObject -> { Text(human(k), color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold); JsonBlock(v) }
            is JSONArray -> if (v.length() == 0) continue else {
                Text(human(k), color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
                // An array whose first element is an object is treated as a list of records, each
                // in its own card. Other arrays list up to 8 values joined by commas, and longer
                // ones show only a count, such as "24 readings".
                if (v.opt(0) is JSONObject) objects(v).forEach { o -> WatchCard { JsonBlock(o) } }
                else if (v.length() <= 8) Muted((0 until v.length()).joinToString(", ") { v.opt(it).toString() })
                else Muted("${v.length()} readings")
            }
            is Number -> RowLine(human(k), formatNum(k, v.toDouble()))
            is Boolean -> RowLine(human(k), if (v) "Yes" else "No")
            else -> { val s = v.toString(); if (s.isNotBlank() && !s.startsWith("/api/") && !s.startsWith("http")) RowLine(human(k), pretty(k, s)) }
        }
    }
}

@Composable
fun RowLine(label: String, value: String) {
    // A blank value renders nothing, so callers can pass formatted text unchecked.
    if (value.isBlank()) return
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        // The label takes all leftover width, so the value keeps its natural width at the right
        // edge.
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f))
        Text(value, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium)
    }
}

// A group heading in the fleet list, with the group's count at the right.
@Composable
fun FleetHead(title: String, count: String) {
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium)
        Muted(count)
    }
}

/** One system in the fleet list: its name, its status in the status colour, then power now, today's energy and its alerts. */
@Composable
fun SystemCard(system: JSONObject, onClick: () -> Unit) {
    val kind = system.str("status")
    WatchCard(Modifier.clip(RoundedCornerShape(18.dp)).clickable(onClick = onClick)) {
        Text(system.str("name"), color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium)
        Text(fleetStatus(kind), color = fleetColor(kind), style = MaterialTheme.typography.bodyMedium)
        val alerts = system.optInt("alerts")
        Muted("${Fmt.kw(system.dbl("powerKw"))} now · ${Fmt.kwh(system.dbl("todayKwh"))} today · " +
            if (alerts == 1) "1 alert" else "$alerts alerts")
    }
}

// One line of a sheet's list, set off by a small gold dot.
@Composable
fun WatchRow(text: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(6.dp).clip(CircleShape).background(gold))
        Text(text, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f))
    }
}

@Composable
fun EmailField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(value, onValueChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, autoCorrectEnabled = false))
}

// A label with two pills, the chosen one filled; each pill reports its own side.
@Composable
fun PillToggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit, onText: String, offText: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f))
        FilterChip(selected = checked, onClick = { onChange(true) }, label = { Text(onText) }, shape = CircleShape)
        FilterChip(selected = !checked, onClick = { onChange(false) }, label = { Text(offText) }, shape = CircleShape)
    }
}

// A label over a button showing the current choice; the button opens the options as a menu.
@Composable
fun Dropdown(label: String, value: String, options: List<String>, onPick: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Muted(label)
    Box {
        GhostButton(value.ifBlank { "Choose" }) { open = true }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { o -> DropdownMenuItem(text = { Text(o) }, onClick = { open = false; onPick(o) }) }
        }
    }
}

// The brand mark from res, clipped to a rounded tile whose corner radius is given in dp.
@Composable
fun WatchMark(corner: Float, modifier: Modifier = Modifier) {
    Image(painterResource(R.drawable.ic_mark), contentDescription = null, modifier = modifier.clip(RoundedCornerShape(corner.dp)))
}

// The sign-in header's mark, fading and growing in once when the screen opens.
@Composable
fun AnimatedWatchBrand() {
    val shown = remember { Animatable(0f) }
    LaunchedEffect(Unit) { shown.animateTo(1f, tween(700)) }
    WatchMark(12f, Modifier.size(64.dp).graphicsLayer {
        alpha = shown.value; scaleX = 0.8f + 0.2f * shown.value; scaleY = scaleX
    })
}

@Composable
fun ScreenTitle(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.headlineSmall,
        maxLines = 2, overflow = TextOverflow.Ellipsis)
}

// The scrolling body under a ScreenTitle.
@Composable
fun FeatureColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

// A screen's load failure, in place of its body.
@Composable
fun TrackerMessage(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(24.dp), color = bad, textAlign = TextAlign.Center)
}

// A screen's loading note, in place of its body.
@Composable
fun TrackerLoading(text: String) {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { Muted(text) }
}

/**
 * A 270° gauge: the track, the value's sweep as a share of max (ok once it reaches target, warn
 * below it, none when the value is missing) and a tick at the target. The value is printed as a
 * percentage of max in the middle, and the label, when given, under the gauge.
 */
@Composable
fun ArcGauge(value: Double?, target: Double, label: String = "", size: Dp, max: Double) {
    val track = MaterialTheme.colorScheme.surfaceVariant
    val tick = MaterialTheme.colorScheme.onSurface
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Box(Modifier.size(size), contentAlignment = Alignment.Center) {
            // Inside the Canvas `size` is the parameter, so the canvas size is read through this.
            Canvas(Modifier.fillMaxSize()) {
                val w = this.size.minDimension * 0.09f
                val arc = Size(this.size.width - w, this.size.height - w)
                val at = Offset(w / 2, w / 2)
                drawArc(track, 135f, 270f, false, at, arc, style = Stroke(w, cap = StrokeCap.Round))
                if (value != null) drawArc(if (value >= target) ok else warn, 135f, 270f * (value / max).coerceIn(0.0, 1.0).toFloat(),
                    false, at, arc, style = Stroke(w, cap = StrokeCap.Round))
                val a = Math.toRadians(135.0 + 270.0 * (target / max).coerceIn(0.0, 1.0))
                val r = arc.width / 2
                fun on(d: Float) = Offset(center.x + d * cos(a).toFloat(), center.y + d * sin(a).toFloat())
                drawLine(tick, on(r - w), on(r + w), strokeWidth = w / 3)
            }
            Text(Fmt.pct(value?.let { it / max * 100 }), color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium)
        }
        if (label.isNotBlank()) Muted(label)
    }
}

// A round gold button holding a short sign, with the description read out in its place.
@Composable
fun GoldChip(text: String, description: String, onClick: () -> Unit) {
    Box(Modifier.size(40.dp).clip(CircleShape).background(gold).clickable(onClick = onClick)
        .semantics { contentDescription = description }, contentAlignment = Alignment.Center) {
        Text(text, color = goldDeep, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Puts a space at each lower-to-upper case change, turns underscores into spaces and capitalises
 * the first letter, so "battery_levelNow" becomes "Battery level Now".
 */
private fun human(k: String): String =
    k.replace(Regex("([a-z])([A-Z])"), "$1 $2").replace('_', ' ').replaceFirstChar { it.uppercase() }

/**
 * Branches are tried in order, so "kwh" must come before "kw", which it also contains: "totalKwh"
 * formats as energy, not money, and "peakKw" as power. Unmatched keys print as plain numbers, with
 * the flag true only for fractional values such as 3.5.
 */
private fun formatNum(k: String, v: Double): String = when {
    k.contains("kwh", true) || k.endsWith("Kwh") -> Fmt.kwh(v)
    k.contains("kw", true) || k.endsWith("Kw") -> Fmt.kw(v)
    k.contains("cost", true) || k.contains("price", true) || k.contains("sav", true) || k.contains("total", true) || k == "sofar" || k == "projected" -> Fmt.money(v, k == "sofar" || k == "projected")
    k.contains("pct", true) || k.contains("share", true) || k == "soc" || k.endsWith("Soc") -> Fmt.pct(v)
    else -> Fmt.num(v, v % 1.0 != 0.0)
}

/**
 * Date-like keys go through Fmt.date, falling back to Fmt.whenText when that returns blank. "to"
 * and "at" match only exactly, and every other string is shown unchanged.
 */
private fun pretty(k: String, s: String): String =
    if (k.contains("date", true) || k == "from" || k == "to" || k == "at" || k.endsWith("End") || k == "installed") Fmt.date(s).ifBlank { Fmt.whenText(s) } else s

/**
 * Tries a Custom Tab showing the page title. If launching it throws, the URL goes to a plain
 * ACTION_VIEW intent instead.
 */
fun openLink(context: Context, url: String) {
    val tabs = CustomTabsIntent.Builder().setShowTitle(true).build()
    runCatching { tabs.launchUrl(context, Uri.parse(url)) }
        .onFailure { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}

fun openPdf(context: Context, file: File) {
    // The authority is the package name plus ".files" and must match a declared FileProvider whose
    // paths cover the file, otherwise getUriForFile throws.
    val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
    // The read grant lets the chosen viewer open the content URI.
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/pdf")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Wrapping the intent in a chooser means the viewer picker appears on every call.
    context.startActivity(Intent.createChooser(intent, "Open report"))
}

fun dial(context: Context, tel: String = "tel:0355501234") {
    // ACTION_DIAL only fills in the dialler, so no call permission is needed and the user still
    // places the call. Callers can pass any tel: URI in place of the default.
    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(tel)))
}
