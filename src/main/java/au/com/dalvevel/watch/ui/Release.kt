/*
 * Reads the installed package's version name and code, then looks up the matching entry in the
 * bundled changelog.json asset to build a ReleaseInfo. ReleaseLine and ReleaseNotes each build
 * that once per composition with remember and render it. ReleaseLine flags any disagreement
 * between the installed version and the version the notes declare. ReleaseNotes lists the summary
 * and changes, or says none is recorded. A missing or malformed changelog gives empty notes and a
 * notes code of 0, so the line reports a mismatch instead of failing.
 */
package au.com.dalvevel.watch.ui

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import org.json.JSONObject

/**
 * What you are running, read from the working install rather than a hardcoded
 * version, with the matching entry from changelog.json.
 */
fun Context.installedRelease(): ReleaseInfo {
    // API 33 and later use the PackageInfoFlags overload, and older releases only have the
    // int-flags form.
    val packageInfo = if (Build.VERSION.SDK_INT >= 33) {
        packageManager.getPackageInfo(
            packageName, PackageManager.PackageInfoFlags.of(0),
        )
    } else {
        packageManager.getPackageInfo(packageName, 0)
    }
    // longVersionCode exists from API 28, and before that the int versionCode is widened so both
    // paths compare against the changelog's Long values.
    val code = if (Build.VERSION.SDK_INT >= 28) {
        packageInfo.longVersionCode
    } else {
        @Suppress("DEPRECATION")
        packageInfo.versionCode.toLong()
    }
    // runCatching turns a missing asset or bad JSON into null, so every later read falls back to
    // its default.
    val root = runCatching {
        assets.open("changelog.json").bufferedReader().use { JSONObject(it.readText()) }
    }.getOrNull()
    val notesCode = root?.optLong("versionCode") ?: 0L
    val notes = root?.optJSONArray("notes")
    var summary = ""
    val changes = ArrayList<String>()
    if (notes != null) {
        for (index in 0 until notes.length()) {
            val entry = notes.optJSONObject(index) ?: continue
            // Only the first entry whose version equals the installed code is used, and optLong
            // gives 0 for a missing version, so such entries only match a build code of 0.
            if (entry.optLong("version") == code) {
                summary = entry.optString("summary")
                val list = entry.optJSONArray("changes")
                if (list != null) {
                    for (item in 0 until list.length()) changes.add(list.optString(item))
                }
                break
            }
        }
    }
    return ReleaseInfo(
        name = packageInfo.versionName.orEmpty(),
        code = code,
        summary = summary,
        changes = changes,
        notesName = root?.optString("versionName").orEmpty(),
        notesCode = notesCode,
    )
}

/**
 * The running release, with the notes' own version appended only when the
 * two disagree.
 */
@Composable
fun ReleaseLine(color: Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    val context = LocalContext.current
    val info = remember { context.installedRelease() }
    // Example: installed 2.1 (42) with notes "" (42) shows "Version 2.1 (42)", while notes for 2.0
    // (41) append "Notes are for 2.0 (41)."
    val text = if (info.notesCode == info.code &&
        (info.notesName.isBlank() || info.notesName == info.name)
    ) {
        "Version ${info.name} (${info.code})"
    } else {
        "Version ${info.name} (${info.code}). Notes are for ${info.notesName} (${info.notesCode})."
    }
    Text(
        text = text,
        color = color,
        style = MaterialTheme.typography.bodySmall,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** What this release changed, read from changelog.json. */
@Composable
fun ReleaseNotes() {
    val context = LocalContext.current
    val info = remember { context.installedRelease() }
    WatchCard {
        SectionTitle("This release")
        ReleaseLine()
        if (info.summary.isNotBlank()) {
            Text(info.summary, color = MaterialTheme.colorScheme.onSurface)
        }
        info.changes.forEach { Muted(it) }
        // This shows whenever the summary is blank, even if change items were listed above it.
        if (info.summary.isBlank()) {
            Muted("No note is recorded for build ${info.code}.")
        }
    }
}
