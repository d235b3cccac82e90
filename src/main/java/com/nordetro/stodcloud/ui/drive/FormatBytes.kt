/*
 * Turns a byte count into a label by dividing by 1024 until the value is under 1024 or reaches GB,
 * so 1536 gives "1.5 KB".
 */
package com.nordetro.stodcloud.ui.drive

/** A size for people: bytes, KB, MB or GB (1024 each), one decimal above bytes. */
fun formatBytes(bytes: Number): String {
    var value = bytes.toDouble()
    if (value < 1024) return "${bytes.toLong()} B"
    for (unit in listOf("KB", "MB", "GB")) {
        value /= 1024
        if (value < 1024 || unit == "GB") return String.format(java.util.Locale.US, "%.1f %s", value, unit)
    }
    return "$bytes B"
}
