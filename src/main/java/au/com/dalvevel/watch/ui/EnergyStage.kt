/*
 * Turns one day's energy payload of quarter-hour slots into a scrubbable line chart of power and a
 * two-column flow diagram showing where the energy went. The slots are read twice: powerLines
 * keeps each slot's instantaneous values for the chart, and cumulatives builds running sums scaled
 * to match the day totals. A drag on the chart moves a shared fraction of the day, and
 * cumulative.at blends the running sums at that point. The blended Flows then drive LiquidFlow,
 * which sizes its bars with barHeights and stacks ribbons between them, and flowCaption. Releasing
 * the finger animates the fraction back to 1, the whole day.
 */
package au.com.dalvevel.watch.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.com.dalvevel.watch.data.arr
import au.com.dalvevel.watch.data.obj
import au.com.dalvevel.watch.data.splitEnergy
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

// The energy section: a day of generation and load, and a flow breakdown that redraws itself
// for any point in that day. Dragging moves the time cursor, and the flows follow it.
@Composable
fun EnergyStage(energy: JSONObject, modifier: Modifier = Modifier) {
    val slots = energy.arr("slots")
    // A missing totals object becomes an empty one, so scale() finds no totals and leaves every
    // running sum unscaled.
    val totals = energy.obj("totals") ?: JSONObject()

    // Both series rebuild whenever the day payload changes.
    val cumulative = remember(energy.toString()) { if (slots != null) cumulatives(slots, totals) else emptyList() }
    val power = remember(energy.toString()) { powerLines(slots) }

    // An explicit "has" flag wins; otherwise a series counts once it moves past 0.05 either way.
    val hasGrid = energy.flag("grid", power.any { abs(it.grid ?: 0f) > 0.05f })
    val hasBattery = energy.flag("battery", power.any { abs(it.battery ?: 0f) > 0.05f })

    // 1 = whole day. Anything under that is a chosen time of day and drives the flows.
    val fraction = remember { Animatable(1f) }
    // -1 means no finger is down. Any other value is the finger's share of the chart width,
    // between 0 and 1.
    val dragging = remember { mutableFloatStateOf(-1f) }
    // The effect restarts on every new drag value and cancels any return animation still running.
    // Snapping keeps the cursor under the finger. Once the value is back at -1, the cursor glides
    // home to the whole day.
    LaunchedEffect(dragging.floatValue) {
        if (dragging.floatValue >= 0f) {
            fraction.snapTo(dragging.floatValue)
        } else if (fraction.value < 0.999f) {
            fraction.animateTo(1f, tween(650, easing = FastOutSlowInEasing))
        }
    }

    val guide = MaterialTheme.colorScheme.outline
    val muted = MaterialTheme.colorScheme.onSurfaceVariant

    // current is the one Flows value that both LiquidFlow and flowCaption read, so the diagram and
    // its caption always describe the same moment.
    val current = cumulative.at(fraction.value)
    // Near the right edge the cursor still counts as the whole day, so a value just short of 1
    // reads "Whole day".
    val zoomed = fraction.value <= 0.985f
    // The slot index becomes a clock time. With 96 points and a fraction of 0.5: 95 × 0.5 = 47.5,
    // which truncates to 47, so 47 × 15 minutes reads "11:45 am".
    val atLabel = when {
        !zoomed || cumulative.isEmpty() -> "Whole day"
        else -> (((cumulative.size - 1).coerceAtLeast(0) * fraction.value).toInt()).clock()
    }
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The colour is chosen by comparing the label text with "Whole day", so that wording must
        // stay identical in both places.
        Text(
            text = atLabel,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 6.dp),
            color = if (atLabel == "Whole day") MaterialTheme.colorScheme.onSurfaceVariant else gold,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )

        // Chart first, then the day's ticks directly underneath it.
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(168.dp)
                .pointerInput(power.size) {
                    // With no slots the chart takes no gestures. The key on power.size restarts
                    // the handler when the slot count changes.
                    if (power.isEmpty()) return@pointerInput
                    // Finger position as a share of the chart width.
                    fun fraction(x: Float) = (x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f)
                    // Each gesture sets the cursor on the first touch and then follows the first
                    // pointer until it lifts.
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        dragging.floatValue = fraction(down.position.x)
                        do {
                            // An event with no changes ends the loop early. Either way, the cursor
                            // is released to -1 afterwards and springs back.
                            val change = awaitPointerEvent().changes.firstOrNull() ?: break
                            dragging.floatValue = fraction(change.position.x)
                            // Consuming the move marks it as handled, so enclosing gesture
                            // handlers treat it as taken.
                            change.consume()
                        } while (change.pressed)
                        dragging.floatValue = -1f
                    }
                },
        ) {
            // All four series share one vertical scale. Null readings are dropped, and if every
            // reading is null nothing is drawn.
            val ys = power.flatMap { listOfNotNull(it.solar, it.home, it.grid, it.battery) }
            if (ys.isEmpty()) return@Canvas
            // Starting at hi 0.5 and lo 0 keeps zero inside the range and gives a flat or empty
            // day at least 0.5 of height.
            var hi = 0.5f
            var lo = 0f
            for (v in ys) { hi = maxOf(hi, v); lo = minOf(lo, v) }
            // Headroom above the crest and below the trough.
            val pad = (hi - lo) * 0.08f
            hi += pad
            // Padding goes below only when there are negative values, so a day with no negatives
            // keeps zero on the bottom axis.
            lo -= if (lo < 0f) pad else 0f
            // For example, readings from 0 to 4 give pad 0.32, so hi is 4.32, lo is 0 and span is
            // 4.32.
            val span = (hi - lo).coerceAtLeast(0.5f)

            val topGut = 8.dp.toPx()
            val botGut = size.height - 8.dp.toPx()
            // The value v maps linearly between the gutters. hi lands at topGut and lo at botGut,
            // so with lo 0 the value 0 sits on the bottom axis.
            fun y(v: Float) = topGut + (hi - v) / span * (botGut - topGut)

            val zeroY = y(0f)
            // The bottom axis, plus a zero line when it sits away from the axis.
            drawLine(guide, Offset(0f, botGut), Offset(size.width, botGut), strokeWidth = 1.dp.toPx())
            // When lo is 0, zeroY equals botGut and no separate zero line is drawn. Negative grid
            // or battery readings lift it.
            if (abs(zeroY - botGut) > 2f) {
                drawLine(muted.copy(alpha = 0.45f), Offset(0f, zeroY), Offset(size.width, zeroY), strokeWidth = 1.dp.toPx())
            }

            // Points spread evenly from edge to edge. A single point is centred.
            fun xAt(i: Int) = if (power.size <= 1) size.width / 2f else i * size.width / (power.size - 1)

            // Draws one series as a line that breaks wherever the value is null. With fill, each
            // unbroken run also becomes a closed area from the zero line up to the points and back
            // down.
            fun series(pick: (Power) -> Float?, color: Color, fill: Boolean = false) {
                val path = Path()
                val area = Path()
                var first = Offset.Zero
                var last = Offset.Zero
                var open = false
                power.forEachIndexed { i, p ->
                    val v = pick(p)
                    // A null ends the current run. Its area is closed down to the zero line, and
                    // the next value starts a fresh moveTo instead of joining across the gap.
                    if (v == null) {
                        if (open && fill) {
                            area.lineTo(last.x, zeroY); area.close()
                        }
                        open = false
                        return@forEachIndexed
                    }
                    val pt = Offset(xAt(i), y(v))
                    // The first point of a run starts the line. It also starts the area on the
                    // zero line directly below, so the fill rises vertically at the run's start.
                    if (!open) {
                        path.moveTo(pt.x, pt.y)
                        if (fill) {
                            first = Offset(xAt(i), zeroY)
                            area.moveTo(first.x, first.y)
                            area.lineTo(pt.x, pt.y)
                        }
                        open = true
                    } else {
                        path.lineTo(pt.x, pt.y)
                        if (fill) area.lineTo(pt.x, pt.y)
                    }
                    last = pt
                }
                // The gradient runs from the top gutter to the zero line, strongest at the top.
                // Area below zero takes the end colour.
                if (open && fill) {
                    area.lineTo(last.x, zeroY); area.close()
                    drawPath(
                        area,
                        Brush.verticalGradient(
                            0f to color.copy(alpha = 0.45f),
                            1f to color.copy(alpha = 0.04f),
                            startY = topGut,
                            endY = zeroY,
                        ),
                    )
                }
                // One weight for every flow series.
                drawPath(path, color, style = Stroke(width = 2.4f.dp.toPx(), cap = StrokeCap.Round))
            }

            // Back to front, so solar and its fill sit on top.
            if (hasBattery) series({ it.battery }, discharged)
            if (hasGrid) series({ it.grid }, bought)
            series({ it.home }, home)
            series({ it.solar }, solar, fill = true)

            // The scrubber.
            val sx = size.width * fraction.value.coerceIn(0f, 1f)
            // The scrubber line starts at half the top gutter and reaches the bottom axis. It
            // follows fraction.value during both the drag and the return animation.
            drawLine(
                color = gold,
                start = Offset(sx, topGut / 2f),
                end = Offset(sx, botGut),
                strokeWidth = 1.6f.dp.toPx(),
            )
        }

        DayTicks()
        // The legend uses the same colours and the same hasGrid and hasBattery switches as the
        // series, so its entries match the lines drawn.
        FlowLegend(hasGrid, hasBattery)

        Text(
        "Drag across the line. It follows that time of day.",
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp, bottom = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )

        Text(
            "Where the energy went",
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = "Came from",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
            )
            Text(
                text = "Went to",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
            )
        }
        // LiquidFlow gets the running sums up to the cursor, so the bands grow as the cursor moves
        // later in the day.
        LiquidFlow(
            flows = current,
            hasGrid = hasGrid,
            hasBattery = hasBattery,
            modifier = Modifier
                .fillMaxWidth()
                .height(300.dp),
        )
        Text(
            text = flowCaption(current, hasGrid, hasBattery),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            color = muted,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 4,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Walks the slots in order and keeps six running sums: solar, home, grid in, grid out, battery
 * charge and battery discharge. It adds one Flows point per slot and then rescales each field as a
 * whole.
 */
private fun cumulatives(slots: JSONArray, t: JSONObject): List<Flows> {
    val out = ArrayList<Flows>(slots.length())
    var p = 0f; var l = 0f; var i = 0f; var x = 0f; var c = 0f; var d = 0f
    for (idx in 0 until slots.length()) {
        val s = slots.optJSONArray(idx)
        // A slot that is not an array adds nothing, but it still adds a point that repeats the
        // previous sums. This keeps point indices aligned with powerLines.
        if (s != null) {
            // Slot values are positional; each one is weighted by a quarter hour.
            p += s.take(0); l += s.take(1); i += s.take(2); x += s.take(3); c += s.take(4); d += s.take(5)
        }
        out.add(Flows(p, l, i, x, c, d))
    }
    // Every point is scaled by one factor per field, so the last point matches the day totals.
    return out.map { f ->
        Flows(
            f.p * scale(t, p, "p"),
            f.l * scale(t, l, "l"),
            f.i * scale(t, i, "i"),
            f.x * scale(t, x, "x"),
            f.c * scale(t, c, "c"),
            f.d * scale(t, d, "d"),
        )
    }
}

/**
 * Reads one positional slot value. Missing, null and NaN become 0 and negatives are clamped to 0
 * before the quarter-hour weighting, so a reading of 2 adds 0.5.
 */
private fun JSONArray.take(idx: Int): Float =
    if (idx < length() && !isNull(idx)) optDouble(idx).takeIf { !it.isNaN() }?.toFloat()?.coerceAtLeast(0f)?.times(0.25f) ?: 0f else 0f

/**
 * Gives the factor that makes a field's running sum end at the day total. Slots summing to 8 with
 * a total of 10 give 1.25, so a midday sum of 4 becomes 5.
 */
private fun scale(t: JSONObject, accumulated: Float, key: String): Float {
    val total = t.optDouble(key).takeIf { !it.isNaN() }?.toFloat()?.coerceAtLeast(0f) ?: 0f
    return when {
        // The accumulated sum must be above 0.001 before it is divided into the total, which
        // avoids a huge factor from a near-zero sum.
        accumulated > 1e-3f && total > 0f -> total / accumulated
        // A positive total with no slot energy zeroes the whole series. A missing, zero or NaN
        // total keeps the slot sums as they are.
        total > 0f -> 0f
        else -> 1f
    }
}

/**
 * Builds one chart point per slot. Unlike take, readings here keep their sign, get no quarter-hour
 * weighting and stay null when missing.
 */
private fun powerLines(slots: JSONArray?): List<Power> {
    if (slots == null) return emptyList()
    val out = ArrayList<Power>(slots.length())
    // Slot fields by position: solar, home, grid in, grid out, battery charge, battery discharge.
    fun v(s: JSONArray, i: Int) =
        if (i < s.length() && !s.isNull(i)) s.optDouble(i).takeIf { !it.isNaN() }?.toFloat() else null
    for (idx in 0 until slots.length()) {
        val s = slots.optJSONArray(idx)
        // A slot that is not an array becomes an all-null point, which breaks every line at that
        // index.
        if (s == null) { out.add(Power(null, null, null, null)); continue }
        val gi = v(s, 2); val gx = v(s, 3)
        val bc = v(s, 4); val bd = v(s, 5)
        // Grid is import minus export and battery is discharge minus charge, so power drawn into
        // the home is positive. Each is null only when both of its readings are missing, and a
        // single missing side counts as 0.
        out.add(Power(v(s, 0), v(s, 1), if (gi != null || gx != null) (gi ?: 0f) - (gx ?: 0f) else null,
            if (bc != null || bd != null) (bd ?: 0f) - (bc ?: 0f) else null))
    }
    return out
}

// Linear blend between the two cumulative points around the given share of the day.
private fun List<Flows>.at(fraction: Float): Flows {
    // With no points, every flow is zero.
    if (isEmpty()) return Flows(0f, 0f, 0f, 0f, 0f, 0f)
    // For 5 points and a fraction of 0.6, pos is 2.4, so points 2 and 3 are blended with weight
    // 0.4 on point 3. A fraction of 1 lands exactly on the last point.
    val pos = fraction.coerceIn(0f, 1f) * (size - 1)
    val lo = pos.toInt().coerceIn(0, lastIndex)
    // hi is clamped to the last index, so the final point and a single-point list blend a point
    // with itself.
    val hi = minOf(lo + 1, lastIndex)
    val t = pos - lo
    val a = this[lo]
    val b = this[hi]
    fun mix(from: Float, to: Float) = from + (to - from) * t
    return Flows(mix(a.p, b.p), mix(a.l, b.l), mix(a.i, b.i), mix(a.x, b.x), mix(a.c, b.c), mix(a.d, b.d))
}

// ---------------------------------------------------------------------------------------------
// The flow diagram: sources on the left, destinations on the right, joined by bands whose
// thickness follows the energy along each path. Bands under half a pixel are left out.
// ---------------------------------------------------------------------------------------------

private val flowInk = Color(0xFF0F1417)

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowLegend(hasGrid: Boolean, hasBattery: Boolean) {
    // Solar and Home are always listed. Grid and Battery appear only when their series are shown
    // on the chart.
    val items = buildList {
        add("Solar" to solar)
        add("Home" to home)
        if (hasGrid) add("Grid" to bought)
        if (hasBattery) add("Battery" to discharged)
    }
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        items.forEach { (label, color) ->
            Text(
                label,
                color = color,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
            )
        }
    }
}

/**
 * Builds up to two share sentences from the flows at the cursor and always ends with the note on
 * band thickness.
 */
private fun flowCaption(f: Flows, hasGrid: Boolean, hasBattery: Boolean): String {
    val parts = buildList {
        if (f.l > 0.05f) {
            val imported = if (hasGrid) f.i else 0f
            // Home use not bought from the grid counts as self-supplied. A home load of 10 with 3
            // imported gives 70%. Without a grid, import is ignored and the share is 100%.
            val self = (1f - imported / f.l).coerceIn(0f, 1f)
            add("${(self * 100).roundToInt()}% of home use came from your own solar${if (hasBattery) " and battery" else ""}")
        }
        if (hasGrid && f.p > 0.05f) {
            // Solar that was not exported counts as used on site. Solar of 12 with 3 exported
            // gives 75%. The clamps keep both shares within 0 to 100% when exports or imports
            // exceed their base.
            val exported = (f.x / f.p).coerceIn(0f, 1f)
            add("${((1f - exported) * 100).roundToInt()}% of the solar was used on site")
        }
    }
    // The sentences are joined with ". ". With neither one, only the thickness note remains.
    val lead = if (parts.isNotEmpty()) parts.joinToString(". ") + ". " else ""
    return lead + "Each band is one path. Its thickness is that path’s share of the day so far."
}

@Composable
private fun LiquidFlow(flows: Flows, hasGrid: Boolean, hasBattery: Boolean, modifier: Modifier) {
    // splitEnergy receives the six running sums and the two switches. Its named parts become the
    // bands below.
    val split = splitEnergy(flows.p, flows.l, flows.i, flows.x, flows.c, flows.d, hasGrid, hasBattery)
    // Each triple holds a source id, a destination id and an amount. The ids must match the
    // SankeyNode ids, or the band finds no bar and is skipped. Amounts of 0.005 or less are
    // dropped.
    val links = listOf(
        Triple("s", "x", split.solarExport),
        Triple("s", "l", split.solarHome),
        Triple("s", "c", split.solarCharge),
        Triple("b", "x", split.batteryExport),
        Triple("b", "l", split.batteryHome),
        Triple("g", "l", split.gridHome),
        Triple("g", "c", split.gridCharge),
    ).filter { it.third > 0.005f }

    // Measurer is a call into Compose. Keep the allocation outside the per-frame draw scope.
    val labelMeasurer = rememberTextMeasurer()
    // drift loops linearly from 0 to 1 every 3.2 seconds. Reading it in the Canvas redraws the
    // diagram each frame to move the sheen.
    val transition = rememberInfiniteTransition(label = "flow")
    val drift by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(3_200, easing = LinearEasing)),
        label = "sheen",
    )

    // With no band left there is nothing to draw, so a sentence replaces the diagram. The measurer
    // and transition above are still created first on every pass.
    if (links.isEmpty()) {
        Text(
            "Nothing moved through the home in this part of the day.",
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        return
    }

    val labelColor = flowInk
    val bodyFamily = MaterialTheme.typography.bodySmall.fontFamily
    val titleFamily = MaterialTheme.typography.titleMedium.fontFamily
    val labelTextStyle = TextStyle(
        color = labelColor.copy(alpha = 0.82f),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = bodyFamily,
    )
    val valueTextStyle = TextStyle(
        color = labelColor,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = titleFamily,
    )
    val unitTextStyle = TextStyle(
        color = labelColor.copy(alpha = 0.75f),
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = bodyFamily,
    )

    Canvas(modifier) {
            // A node appears only if its bands carry more than 0.005. Its bar height follows that
            // band total, while its printed value is the raw running sum from flows.
            val sources = listOf(
                SankeyNode("s", "Solar", flows.p, solar),
                SankeyNode("b", "Battery", flows.d, discharged),
                SankeyNode("g", "Bought", flows.i, bought),
            ).filter { node -> links.sumOf { if (it.first == node.id) it.third.toDouble() else 0.0 }.toFloat() > 0.005f }
            val destinations = listOf(
                SankeyNode("x", "Export", flows.x, exported),
                SankeyNode("l", "Home", flows.l, home),
                SankeyNode("c", "Charge", flows.c, charged),
            ).filter { node -> links.sumOf { if (it.second == node.id) it.third.toDouble() else 0.0 }.toFloat() > 0.005f }
            if (sources.isEmpty() || destinations.isEmpty()) return@Canvas

            val gap = 8.dp.toPx()
            val inset = 2.dp.toPx()
            // Usable height is the canvas minus small top and bottom insets, never under 40 dp.
            val available = (size.height - inset - 4.dp.toPx()).coerceAtLeast(40.dp.toPx())
            val maxBar = 60.dp.toPx()
            val widestSide = maxOf(sources.size, destinations.size).coerceAtLeast(1)
            // minBar is an even share of the height for the busier column, capped at 60 dp.
            // place() raises it to at least 8 dp before barHeights uses it as the floor.
            val minBar = minOf(maxBar, (available - gap * (widestSide - 1)) / widestSide)
            // Bars double as label columns: 30% of the width, kept between 78 and 132 dp.
            val labelWidth = (size.width * 0.3f).coerceIn(78.dp.toPx(), 132.dp.toPx())
            val leftX = 0f
            // Source bars occupy the left label column and destination bars the right one. Ribbons
            // span only the space between them, from midA to midB.
            val rightX = size.width - labelWidth
            val midA = leftX + labelWidth
            val midB = rightX
            // Both bezier control points sit halfway between the two columns.
            val mid = (midA + midB) / 2f

            // The amount a node sends or receives is the sum of the bands that name it on that
            // side.
            fun sum(id: String, source: Boolean) = links.sumOf {
                if ((if (source) it.first else it.second) == id) it.third.toDouble() else 0.0
            }.toFloat()

            // Stacks one column's bars from the top inset, with gap between them. Heights come
            // from barHeights in proportion to each node's band total.
            fun place(nodes: List<SankeyNode>, x: Float, source: Boolean): List<Placed> {
                val heights = barHeights(nodes.map { sum(it.id, source) }, available, minBar.coerceAtLeast(8.dp.toPx()), gap)
                var y = inset
                return nodes.mapIndexed { i, node ->
                    val h = heights[i]
                    Placed(node, x, y, h, sum(node.id, source)).also { y += h + gap }
                }
            }

            val leftNodes = place(sources, leftX, true)
            val rightNodes = place(destinations, rightX, false)
            val left = leftNodes.associateBy { it.node.id }
            val right = rightNodes.associateBy { it.node.id }
            // Each bar has its own cursor that starts at its top. Every band takes the next slice
            // down, so bands stack without overlapping.
            val leftCursor = leftNodes.associate { it.node.id to it.y }.toMutableMap()
            val rightCursor = rightNodes.associate { it.node.id to it.y }.toMutableMap()

            val sourceOrder = mapOf("s" to 0, "b" to 1, "g" to 2)
            // First each band takes its slice of its source bar, in link order. Then the bands are
            // ordered solar, battery, bought, so each destination bar stacks incoming bands in
            // that order. Bands thinner than half a pixel at either end are dropped, but their
            // slice is still reserved.
            val ribbons = links
                .mapNotNull { (from, to, kwh) ->
                    val source = left[from] ?: return@mapNotNull null
                    if (source.flow <= 0f) return@mapNotNull null
                    // Thickness is the band's share of its bar. A solar bar 120 px tall carrying
                    // 10, with 6 going home, gives that band 72 px.
                    val t0 = source.h * kwh / source.flow
                    val y0 = leftCursor.getValue(from)
                    leftCursor[from] = y0 + t0
                    Ribbon(from, to, kwh, y0, t0, 0f, 0f)
                }
                .sortedBy { sourceOrder[it.from] }
                .mapNotNull { ribbon ->
                    val target = right[ribbon.to] ?: return@mapNotNull null
                    // A destination with no flow would divide by zero, so any band into it is
                    // skipped.
                    if (target.flow <= 0f) return@mapNotNull null
                    val t1 = target.h * ribbon.kwh / target.flow
                    val y1 = rightCursor.getValue(ribbon.to)
                    rightCursor[ribbon.to] = y1 + t1
                    ribbon.copy(y1 = y1, t1 = t1)
                }
                .filter { it.t0 > 0.5f && it.t1 > 0.5f }

            // Ribbons are drawn before the bars and labels, which are painted over their ends
            // afterwards.
            for (ribbon in ribbons) {
                val source = left[ribbon.from]?.node?.color ?: solar
                val target = right[ribbon.to]?.node?.color ?: home
                // The top edge curves from the source slice to the destination slice, with both
                // control points at mid so the band leaves and arrives horizontally. The path runs
                // down the right end, back along the bottom edge, and closes.
                val path = Path().apply {
                    moveTo(midA, ribbon.y0)
                    cubicTo(mid, ribbon.y0, mid, ribbon.y1, midB, ribbon.y1)
                    lineTo(midB, ribbon.y1 + ribbon.t1)
                    cubicTo(mid, ribbon.y1 + ribbon.t1, mid, ribbon.y0 + ribbon.t0, midA, ribbon.y0 + ribbon.t0)
                    close()
                }
                // The horizontal gradient fades from the source colour, through a half-transparent
                // blend at the middle, into the destination colour.
                drawPath(
                    path = path,
                    brush = Brush.linearGradient(
                        colorStops = arrayOf(
                            0f to source.copy(alpha = 0.92f),
                            0.5f to mixColors(source, target).copy(alpha = 0.62f),
                            1f to target.copy(alpha = 0.92f),
                        ),
                        start = Offset(midA, 0f),
                        end = Offset(midB, 0f),
                    ),
                )
            }

            // A light sheen sweeps across every band.
            val sheenStart = -80.dp.toPx() + (size.width + 160.dp.toPx()) * drift
            // The 90 dp sheen band starts 80 dp left of the canvas and, as drift goes from 0 to 1,
            // moves until it is 80 dp past the right edge. The paths are rebuilt to match the
            // ribbons exactly.
            for (ribbon in ribbons) {
                val path = Path().apply {
                    moveTo(midA, ribbon.y0)
                    cubicTo(mid, ribbon.y0, mid, ribbon.y1, midB, ribbon.y1)
                    lineTo(midB, ribbon.y1 + ribbon.t1)
                    cubicTo(mid, ribbon.y1 + ribbon.t1, mid, ribbon.y0 + ribbon.t0, midA, ribbon.y0 + ribbon.t0)
                    close()
                }
                drawPath(
                    path = path,
                    brush = Brush.linearGradient(
                        colors = listOf(Color.Transparent, Color.White.copy(alpha = 0.22f), Color.Transparent),
                        start = Offset(sheenStart, 0f),
                        end = Offset(sheenStart + 90.dp.toPx(), 0f),
                    ),
                )
            }

            // The bar shape spans the full label width. Only its outer corners are rounded, left
            // for sources and right for destinations. The corner radius is at most half the
            // height, so short bars still close properly.
            fun flowPath(placed: Placed, right: Boolean): Path {
                val radius = minOf(12.dp.toPx(), placed.h / 2f)
                return Path().apply {
                    if (!right) {
                        moveTo(placed.x + labelWidth, placed.y)
                        lineTo(placed.x + radius, placed.y)
                        quadraticBezierTo(placed.x, placed.y, placed.x, placed.y + radius)
                        lineTo(placed.x, placed.y + placed.h - radius)
                        quadraticBezierTo(placed.x, placed.y + placed.h, placed.x + radius, placed.y + placed.h)
                        lineTo(placed.x + labelWidth, placed.y + placed.h)
                    } else {
                        moveTo(placed.x, placed.y)
                        lineTo(placed.x + labelWidth - radius, placed.y)
                        quadraticBezierTo(placed.x + labelWidth, placed.y, placed.x + labelWidth, placed.y + radius)
                        lineTo(placed.x + labelWidth, placed.y + placed.h - radius)
                        quadraticBezierTo(placed.x + labelWidth, placed.y + placed.h, placed.x + labelWidth - radius, placed.y + placed.h)
                        lineTo(placed.x, placed.y + placed.h)
                    }
                    close()
                }
            }

            // Fills the bar, then stacks text lines from 8 dp below its top. A line is drawn only
            // if it fits above the bottom padding. Text is left-aligned on source bars and
            // right-aligned on destination bars.
            fun drawLabel(placed: Placed, right: Boolean) {
                val node = placed.node
                drawPath(flowPath(placed, right), node.color)
                val labelPadding = 8.dp.toPx()
                val bottomPadding = 6.dp.toPx()
                val labelLeft = if (right) placed.x + labelWidth - labelPadding else placed.x + labelPadding
                val maxLabelWidth = (labelWidth - labelPadding * 2).toInt().coerceAtLeast(1)
                var labelY = placed.y + 8.dp.toPx()
                val bottom = placed.y + placed.h - bottomPadding

                fun drawSingleLine(text: String, style: TextStyle): Boolean {
                    val layout = labelMeasurer.measure(
                        text = text,
                        style = style,
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Ellipsis,
                        constraints = Constraints(maxWidth = maxLabelWidth),
                    )
                    // A line that would cross the bar's bottom is skipped and the cursor stays
                    // put. A too-short bar therefore shows fewer lines or none.
                    if (labelY + layout.size.height > bottom) return false
                    val x = if (right) labelLeft - layout.size.width else labelLeft
                    // Right-aligned text is shifted left by its width, and the x position is never
                    // negative.
                    drawText(layout, topLeft = Offset(x.coerceAtLeast(0f), labelY))
                    labelY += layout.size.height + 1.dp.toPx()
                    return true
                }

                // If even the name does not fit, the value is not attempted.
                if (!drawSingleLine(node.label, labelTextStyle)) return
                val value = "${energyText(node.value)} kWh"
                val fullValueWidth = labelMeasurer.measure(
                    text = value,
                    style = valueTextStyle,
                    maxLines = 1,
                    softWrap = false,
                ).size.width
                // Measured unbounded, so the width is the text's own. The value and unit share a
                // line when they fit the label width. Otherwise the number and a smaller "kWh" go
                // on separate lines.
                if (fullValueWidth <= maxLabelWidth) {
                    drawSingleLine(value, valueTextStyle)
                } else {
                    drawSingleLine(energyText(node.value), valueTextStyle)
                    drawSingleLine("kWh", unitTextStyle)
                }
            }

            leftNodes.forEach { drawLabel(it, false) }
            rightNodes.forEach { drawLabel(it, true) }
    }
}

/**
 * Averages each colour channel and returns an opaque colour, used for the middle stop of a band's
 * gradient.
 */
private fun mixColors(a: Color, b: Color) = Color((a.red + b.red) / 2f, (a.green + b.green) / 2f, (a.blue + b.blue) / 2f, 1f)

/**
 * Shares the plottable height, the height minus gaps, among the bars in proportion to their
 * values, with no bar under the floor. Bars below the floor are pinned to it and the rest are
 * reshared. At most one pass more than there are values is made.
 */
private fun barHeights(values: List<Float>, available: Float, minBar: Float, gap: Float): List<Float> {
    if (values.isEmpty()) return emptyList()

    val plottable = (available - gap * (values.size - 1)).coerceAtLeast(1f)
    val floor = minOf(minBar, plottable / values.size)
    val floored = mutableSetOf<Int>()

    var heights = values.indices.map { plottable / values.size }
    // Bars that would fall under the floor are pinned to it, and the rest share what is left.
    for (pass in 0..values.size) {
        // For example, values 9 and 1 with 100 px and a floor of 30: pass one pins the second bar.
        // Pass two shares the remaining 70 px to the first bar, giving 70 and 30.
        val freeHeight = plottable - floored.size * floor
        val freeTotal = values.indices.sumOf { if (it in floored) 0.0 else values[it].toDouble() }.toFloat()
        var changed = false

        values.indices.forEach { i ->
            if (i in floored || freeTotal <= 0f) return@forEach
            // The proposal uses the height left after pinned bars and the total of the unpinned
            // values only.
            val proposed = freeHeight * (values[i] / freeTotal)
            if (proposed < floor) {
                floored += i
                changed = true
            }
        }

        heights = values.indices.map { i ->
            when {
                // When no unpinned value is positive, every bar falls back to the floor.
                i in floored || freeTotal <= 0f -> floor
                else -> freeHeight * (values[i] / freeTotal)
            }
        }

        // The loop stops as soon as a pass pins no new bar.
        if (!changed) break
    }

    val used = heights.sum()
    // If the floors make the bars overflow, every bar shrinks by the same ratio to fit the
    // plottable height.
    return if (used > plottable && used > 0f) heights.map { it * plottable / used } else heights
}

/**
 * Fewer decimals as the magnitude grows: 123.4 prints "123", 12.34 prints "12.3" and 1.234 prints
 * "1.23". Locale.US keeps a dot as the decimal mark.
 */
private fun energyText(value: Float) = String.format(Locale.US, "%.${if (abs(value) >= 100f) 0 else if (abs(value) >= 10f) 1 else 2}f", value)

/**
 * Reads the receiver as a count of quarter hours from midnight. 53 becomes 795 minutes, which is
 * "1:15 pm". 0 is "12:00 am", and hours wrap after a full day.
 */
private fun Int.clock(): String {
    val m = coerceAtLeast(0) * 15
    val h = (m / 60) % 24
    return "${(h % 12).let { if (it == 0) 12 else it }}:${(m % 60).toString().padStart(2, '0')} ${if (h < 12) "am" else "pm"}"
}

@Composable
private fun DayTicks() {
    BoxWithConstraints(Modifier.fillMaxWidth().padding(top = 2.dp)) {}
}

/**
 * Reads an entry from the payload's "has" object. When that object or the key is absent, the
 * fallback computed from the data decides.
 */
private fun JSONObject.flag(key: String, fallback: Boolean): Boolean {
    val has = obj("has") ?: return fallback
    return if (has.has(key)) has.optBoolean(key) else fallback
}
