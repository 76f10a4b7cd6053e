/*
 * Draws a live power-flow diagram from one JSON reading: solar, home, battery and grid nodes
 * joined by rails to a central hub, with beads moving along each rail. The sign and size of each
 * node's value set the beads' direction, size, speed and colour. One infinite animation value
 * moves the beads for every node. The Canvas draws each node's rail, beads, ring, icon and label
 * in that order, then draws the hub last. All geometry is written in a fixed 420×260 space and
 * scaled to the canvas. A tap stores the nearest node's id in remembered state, and flowStory
 * turns that id into a sentence shown under the diagram, below any per-part outputs.
 */
package au.com.dalvevel.watch.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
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

import au.com.dalvevel.watch.data.Fmt
import au.com.dalvevel.watch.data.arr
import au.com.dalvevel.watch.data.bool
import au.com.dalvevel.watch.data.dbl
import au.com.dalvevel.watch.data.objects
import au.com.dalvevel.watch.data.str

import org.json.JSONObject

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Width and height of the drawing space; every node position and size below is written in these
 * units.
 */
private const val FLOW_W = 420f
private const val FLOW_H = 260f
/**
 * The hub sits at the exact centre of the 420×260 space.
 */
private const val FLOW_HUB_X = 210f
private const val FLOW_HUB_Y = 130f

// The four nodes in the widget's 420×260 space; beside puts the label to the
// node's right instead of under it.
private val flowNodes = listOf(
    FlowNode("solar", 210f, 34f, beside = true),
    FlowNode("home", 364f, 130f, beside = false),
    FlowNode("battery", 210f, 226f, beside = true),
    FlowNode("grid", 56f, 130f, beside = false),
)

// Particle speed: quicker beads on faster (bigger) feeds.
private fun flowDuration(kw: Double): Float = max(0.6f, 2.6f - kw.toFloat() * 0.25f)

// Scale the widget's drawn geometry from its 420×260 space to the canvas.
private fun DrawScope.sx(x: Float): Float = x / FLOW_W * size.width
/**
 * Because the canvas is locked to 420:260, size.height / 260 equals size.width / 420, so sx and sy
 * share one factor and fx alone can scale radii and strokes.
 */
private fun DrawScope.sy(y: Float): Float = y / FLOW_H * size.height

/**
 * Live power-flow hub-and-spoke diagram.
 * Height follows the width (aspect-ratio locked).
 */
@Composable
fun LiveFlow(now: JSONObject, modifier: Modifier = Modifier) {
    // Solar is clamped at zero and defaults to 0.0, so it is never null, while home, grid, battery
    // and soc stay nullable and fall through to "–" or "No … reading" text.
    val solar = dbl(now, "solar")?.coerceAtLeast(0.0) ?: 0.0
    val home = dbl(now, "home")
    val gridOff = bool(now, "gridOff")
    // With the grid off, its value is forced to 0.0, so no grid beads move and a stale grid figure
    // is never shown.
    val grid = if (gridOff) 0.0 else dbl(now, "grid")
    val battery = dbl(now, "battery")
    val soc = dbl(now, "soc")

    // Tapped node; its story is shown under the diagram. Tapping away from
    // every node clears it.
    var picked by remember { mutableStateOf<String?>(null) }

    // Theme colours resolved here (composable scope), used inside the pure
    // DrawScope below.
    val bg = MaterialTheme.colorScheme.surface
    val rail = MaterialTheme.colorScheme.surfaceVariant
    val onS = MaterialTheme.colorScheme.onSurface
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val labelFamily = MaterialTheme.typography.bodySmall.fontFamily
    val textMeasurer = rememberTextMeasurer()

    // One shared offset drives every particle's travel toward/from the hub.
    val inf = rememberInfiniteTransition(label = "flow")
    // shift climbs linearly from 0 to 1 over 26 seconds and restarts, so shift * 26 below is
    // elapsed seconds within the cycle.
    val shift by inf.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(26000, easing = LinearEasing), RepeatMode.Restart),
        label = "shift",
    )

    // The aspect-ratio box fixes the canvas to the widget's 420×260 space.
    val keys = arrayOf<Any?>(solar, home, grid, battery)
    // The canvas comes first, then any per-part lines, then the picked node's story.
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Canvas(Modifier
            .fillMaxWidth()
            .aspectRatio(FLOW_W / FLOW_H)
            // A tap picks the nearest node within 36dp, or clears the pick.
            .pointerInput(*keys) {
                // The readings are the pointerInput keys, so the tap detector restarts whenever a
                // reading changes.
                detectTapGestures { tap ->
                    val slop = 36.dp.toPx()
                    // Node centres are scaled to pixels here because the tap position is in canvas
                    // pixels.
                    fun distance(node: FlowNode) = hypot(
                        tap.x - size.width * node.x / FLOW_W,
                        tap.y - size.height * node.y / FLOW_H,
                    )
                    // The nearest node wins only if it is under 36dp away; otherwise picked
                    // becomes null and the story disappears.
                    picked = flowNodes.minByOrNull { distance(it) }?.takeIf { distance(it) < slop }?.id
                }
            }) {
            // Pixels per widget unit; for example, a 840px-wide canvas gives fx = 2, so a 25-unit
            // ring radius is 50px.
            val fx = size.width / FLOW_W
            val hubC = Offset(sx(FLOW_HUB_X), sy(FLOW_HUB_Y))

            // The readout labels are drawn into the canvas with the TextMeasurer.
            val titleStyle = TextStyle(color = onS, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = labelFamily)
            val subStyle = TextStyle(color = muted, fontSize = 11.5.sp, fontFamily = labelFamily)

            fun drawLabel(node: FlowNode, nodeC: Offset, value: Double?) {
                // soc.toInt() truncates, so 87.9% shows as 87%.
                val title = when (node.id) {
                    "solar" -> "Solar"
                    "home" -> "Home"
                    "battery" -> if (soc != null) "Battery · ${soc.toInt()}%" else "Battery"
                    else -> "Grid"
                }
                val sub = nodeFigure(node.id, value, gridOff)
                // Beside a node the text must stop at the canvas edge or it runs off
                // the widget.
                val width = if (node.beside) {
                    (size.width - (nodeC.x + 34f * fx) - 6.dp.toPx()).coerceAtLeast(48.dp.toPx())
                } else 120.dp.toPx()
                // Both lines share one width limit, and toInt drops the fraction so the limit
                // never exceeds the space computed above.
                val constraints = Constraints(maxWidth = width.toInt())
                val titleLayout = textMeasurer.measure(title, style = titleStyle, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1, constraints = constraints)
                val subLayout = textMeasurer.measure(sub, style = subStyle, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1, constraints = constraints)
                // The wider of the two lines sets both the centring offset and the clamp, so title
                // and figure stay left-aligned with each other.
                val textW = max(titleLayout.size.width, subLayout.size.width).toFloat()
                // Beside labels start at the ring's right edge, the others centre
                // under the ring. Clamp so neither runs off the widget either side.
                val anchor = if (node.beside) nodeC.x + 34f * fx else nodeC.x - textW / 2f
                // The upper bound is kept at or above 2dp, because coerceIn throws when the range
                // is inverted, which would happen on a canvas narrower than the text.
                val left = anchor.coerceIn(2.dp.toPx(), (size.width - textW - 2.dp.toPx()).coerceAtLeast(2.dp.toPx()))
                // Beside labels sit about level with the ring centre; the others start 41 units
                // below it, clear of the 25-unit ring.
                val top = if (node.beside) nodeC.y - 8.dp.toPx() else nodeC.y + 41f * fx
                drawText(titleLayout, topLeft = Offset(left, top))
                drawText(subLayout, topLeft = Offset(left, top + titleLayout.size.height))
            }

            // Each node's rail and beads are drawn before its ring, so the ring's bg fill covers
            // the bead ends under it.
            for (node in flowNodes) {
                val nodeC = Offset(sx(node.x), sy(node.y))
                val value = when (node.id) {
                    "solar" -> solar; "home" -> home; "battery" -> battery; else -> grid
                }
                // A null value counts as 0, so that node shows no beads.
                val kw = abs(value ?: 0.0)
                // Values at or below 0.02 count as idle; an off grid never animates.
                val live = kw > 0.02 && !(node.id == "grid" && gridOff)
                val color = flowColor(node.id, value, gridOff)
                // Positive direction runs from the node to the hub.
                val outward = flowDir(node.id, value) > 0
                // Faint rail from node to hub.
                drawLine(
                    color = Color(0x338C979D),
                    start = nodeC,
                    end = hubC,
                    strokeWidth = 6f * fx,
                    cap = StrokeCap.Round,
                )
                // Moving particles (quick on big feeds, slow on small, still when idle).
                if (live) {
                    // Bead diameter grows with power and is capped at 7 units; for example, 1 kW
                    // gives 0.6 + 2.5 = 3.1 and anything from about 7.5 kW upward gives 7.
                    val dot = min(7f, kw.toFloat() * 0.6f + 2.5f) * fx
                    // a is where beads start and b is where they head, so swapping the pair
                    // reverses travel.
                    val a = if (outward) nodeC else hubC
                    val b = if (outward) hubC else nodeC
                    // Rail length in widget units: solar to hub is 96, home to hub is 154.
                    val len = hypot(node.x - FLOW_HUB_X, node.y - FLOW_HUB_Y)
                    val gap = 14.1f
                    // Beads advance 28.2 units per flowDuration seconds; at 2 kW the duration is
                    // 2.1s, about 13 units per second, and the modulo keeps the first bead
                    // within one gap of the start. The trips per 26-second cycle are rounded to a
                    // whole number, so the beads don't jump back when the cycle restarts.
                    val off = (shift * (26f / flowDuration(kw)).roundToInt() * 28.2f) % gap
                    var s = off
                    // Beads are placed every 14.1 units along the rail, so the solar rail carries
                    // about seven; f turns each distance into a fraction of the pixel segment from
                    // a to b.
                    while (s < len) {
                        val f = s / len
                        drawCircle(
                            color = color, radius = dot / 2,
                            center = Offset(a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f),
                        )
                        s += gap
                    }
                }
                // Node circle.
                val r = 25f * fx
                // Filling the ring with the surface colour hides the rail and beads beneath it.
                drawCircle(color = bg, radius = r, center = nodeC)
                drawCircle(color = color, radius = r, center = nodeC, style = Stroke(width = 2.5f * fx))
                // Battery fill level.
                if (node.id == "battery" && soc != null) {
                    // For example, a 50% charge gives a bar 6.5 units tall; the bar's bottom is
                    // fixed at 8 units below centre and it grows upward.
                    val lvl = (soc / 100).coerceIn(0.0, 1.0).toFloat() * 13f * fx
                    drawRoundRect(
                        color = color.copy(alpha = 0.55f),
                        topLeft = Offset(nodeC.x - 5f * fx, nodeC.y + 8f * fx - lvl),
                        size = Size(10f * fx, lvl),
                        cornerRadius = CornerRadius(1f * fx),
                    )
                }
                // Grid off: slash through the grid node.
                if (node.id == "grid" && gridOff) {
                    // The slash runs 17 units each way from centre, inside the 25-unit ring.
                    val k = 17f * fx
                    drawLine(bad, Offset(nodeC.x - k, nodeC.y - k), Offset(nodeC.x + k, nodeC.y + k), strokeWidth = 3.2f * fx, cap = StrokeCap.Round)
                }
                drawNodeIcon(node.id, nodeC, color)
                drawLabel(node, nodeC, value)
            }
            // Central hub.
            drawCircle(color = rail, radius = 17f * fx, center = hubC)
            // The hub is drawn after every node, so it covers the inner ends of all four rails.
            drawCircle(color = Color(0x338C979D), radius = 17f * fx, center = hubC, style = Stroke(width = 2f * fx))
        }
        // Multi-part systems list each part's output.
        val parts = arr(now, "parts")?.let { objects(it) }?.takeIf { it.size > 1 }
        // parts is null when the array is missing or holds one part or none, so a single-part
        // system lists nothing here.
        parts?.let {
            for (part in it) {
                Muted(str(part, "label") + " " + Fmt.kw(dbl(part, "kw")))
            }
        }
        // Only the picked id is stored, so the story is rebuilt from the current readings on each
        // recomposition.
        picked?.let {
            Text(
                text = flowStory(it, solar, home, grid, battery, soc, gridOff),
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

// The short figure under a node's title.
private fun nodeFigure(id: String, value: Double?, off: Boolean): String {
    // The off check comes first, so an off grid shows "Off" even though its value was forced to
    // 0.0.
    if (id == "grid" && off) return "Off"
    if (value == null) return "–"
    // Solar and home always show the raw figure, even near zero.
    if (id != "battery" && id != "grid") return Fmt.kw(value)
    // The idle threshold matches the 0.02 used to stop the beads.
    if (abs(value) < 0.02) return "Idle"
    // A positive battery value means it is supplying power and a positive grid value means power
    // is bought; the figure is shown without its sign.
    val verb = if (id == "battery") {
        if (value > 0.0) "Giving" else "Charging"
    } else {
        if (value > 0.0) "Buying" else "Exporting"
    }
    return verb + " " + Fmt.kw(abs(value))
}

// 1 when particles run from the node to the hub, -1 the other way.
private fun flowDir(id: String, value: Double?): Int = when (id) {
    "solar" -> 1
    "home" -> -1
    "battery" -> if ((value ?: 0.0) > 0.0) 1 else -1
    else -> if ((value ?: 0.0) > 0.0) 1 else -1
}

/**
 * A grid that is off gets a fixed grey ahead of any sign test; for battery and grid, zero,
 * negative and null values share one colour.
 */
private fun flowColor(id: String, value: Double?, off: Boolean): Color = when (id) {
    "solar" -> solar
    "home" -> home
    "battery" -> if ((value ?: 0.0) > 0.0) discharged else charged
    else -> if (off) Color(0xFF93A0A6) else if ((value ?: 0.0) > 0.0) bought else exported
}

// The sentence shown for a tapped node.
private fun flowStory(
    id: String,
    solar: Double,
    home: Double?,
    grid: Double?,
    battery: Double?,
    soc: Double?,
    off: Boolean,
): String = when (id) {
    "solar" -> "The panels are making ${Fmt.kw(solar)}."
    "home" -> if (home == null) "Home use isn’t measured on this system." else "The home is using ${Fmt.kw(home)}."
    "battery" -> {
        // The suffix is empty when soc is missing, so the sentence still reads cleanly.
        if (battery == null) {
            "No battery reading."
        } else {
            val full = soc?.let { ", ${it.toInt()}% full" } ?: ""
            when {
                // Charging and export figures are negated so the sentence always shows a positive
                // amount.
                abs(battery) < 0.02 -> "The battery is idle$full."
                battery > 0.0 -> "The battery is running the home at ${Fmt.kw(battery)}$full."
                else -> "The battery is charging at ${Fmt.kw(-battery)}$full."
            }
        }
    }
    else -> when {
        // The off case is tested before null, because the grid value was already forced to 0.0
        // when off.
        off -> "The grid is off. The house is on the battery."
        grid == null -> "No grid reading."
        abs(grid) < 0.02 -> "The grid is idle."
        grid > 0.0 -> "Buying ${Fmt.kw(grid)} from the grid."
        else -> "Sending ${Fmt.kw(-grid)} to the grid."
    }
}

// Small line icon drawn in the middle of a node ring.
private fun DrawScope.drawNodeIcon(id: String, at: Offset, color: Color) {
    // The icon is sized in dp, not widget units, so it keeps one size whatever the canvas width.
    val s = 7.dp.toPx()
    // Only the home and pylon branches use this path; the other two draw shapes directly.
    val path = Path()
    when (id) {
        "solar" -> drawCircle(
            color = color,
            radius = s * 0.45f,
            center = at,
            style = Stroke(width = 1.6.dp.toPx()),
        )
        "home" -> {
            // Roof.
            val eave = 0.2f * s
            // The roof runs from 0.2s below centre on the left, up to an apex s above centre, then
            // down on the right.
            path.moveTo(at.x - s, at.y + eave)
            path.lineTo(at.x, at.y - s)
            path.lineTo(at.x + s, at.y + eave)
            // Walls.
            val wall = 0.7f * s
            val wallTop = 0.15f * s
            // The walls form an open-topped U from 0.15s below centre down to s, tucked under the
            // roof edges.
            path.moveTo(at.x - wall, at.y + wallTop)
            path.lineTo(at.x - wall, at.y + s)
            path.lineTo(at.x + wall, at.y + s)
            path.lineTo(at.x + wall, at.y + wallTop)
            drawPath(path, color, style = Stroke(width = 1.6.dp.toPx(), cap = StrokeCap.Round))
        }
        "battery" -> drawRoundRect(
            color = color,
            topLeft = Offset(at.x - 0.7f * s, at.y - 0.45f * s),
            size = Size(1.4f * s, s * 1.1f),
            cornerRadius = CornerRadius(2.dp.toPx()),
            style = Stroke(width = 1.6.dp.toPx()),
        )
        else -> {
            // Pylon: mast with two cross arms.
            path.moveTo(at.x, at.y - s)
            // The mast spans from s above centre to s below.
            path.lineTo(at.x, at.y + s)
            val arm = 0.7f * s
            val armY = 0.2f * s
            // The upper arm, 1.4s wide, sits 0.2s above centre.
            path.moveTo(at.x - arm, at.y - armY)
            path.lineTo(at.x + arm, at.y - armY)
            val lowArm = 0.45f * s
            val lowArmY = s * 0.35f
            // The shorter lower arm, 0.9s wide, sits 0.35s below centre.
            path.moveTo(at.x - lowArm, at.y + lowArmY)
            path.lineTo(at.x + lowArm, at.y + lowArmY)
            drawPath(path, color, style = Stroke(width = 1.6.dp.toPx(), cap = StrokeCap.Round))
        }
    }
}
