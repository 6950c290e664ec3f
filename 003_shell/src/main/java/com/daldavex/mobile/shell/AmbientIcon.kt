/*
 * Looks up icon names in a fixed table of SVG-style path strings and turns them into Compose
 * vector path nodes on demand. A caller can use has to tell a real icon from an unknown name, then
 * ask stroked for the outline and filled for the optional solid part. The two lookups are
 * independent, so they can be called in any order. The table is built once when the object is
 * initialised and is never changed. Nothing is cached: each call parses its string again and
 * returns a new list.
 */
package com.daldavex.mobile.shell

import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.graphics.vector.PathParser

/**
 * The mobile shell's icon set: each named icon is a stroked line path, optionally
 * paired with a filled path, returned as parsed [PathNode] lists.
 */
object AmbientIcon {
    /** name → (stroked path data, optional filled path data). */
    private val paths: Map<String, Pair<String, String?>> = mapOf(
        "pc" to ("M5 4h14a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2zM8 20h8M12 16v4" to null),
        "files" to ("M3 7a2 2 0 0 1 2-2h4l2 2h8a2 2 0 0 1 2 2v9a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2z" to null),
        "folder" to ("M3 7a2 2 0 0 1 2-2h4l2 2h8a2 2 0 0 1 2 2v9a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2z" to null),
        "settings" to ("M12 2.8v2.6M12 18.6v2.6M2.8 12h2.6M18.6 12h2.6M5.5 5.5l1.9 1.9M16.6 16.6l1.9 1.9M18.5 5.5l-1.9 1.9M7.4 16.6l-1.9 1.9M15.2 12a3.2 3.2 0 1 1-6.4 0 3.2 3.2 0 0 1 6.4 0z" to null),
        "terminal" to ("M5 4h14a2 2 0 0 1 2 2v12a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2zM7 9l4 3-4 3M13 15h4" to null),
        "about" to ("M21 12a9 9 0 1 1-18 0 9 9 0 0 1 18 0zM15.4 12a3.4 3.4 0 1 1-6.8 0 3.4 3.4 0 0 1 6.8 0z" to null),
        "browser" to ("M21 12a9 9 0 1 1-18 0 9 9 0 0 1 18 0zM3 12h18M12 3c2.8 2.6 4 5.6 4 9s-1.2 6.4-4 9c-2.8-2.6-4-5.6-4-9s1.2-6.4 4-9z" to null),
        "runtime" to ("M12 2.5l9 5-9 5-9-5zM3 12l9 5 9-5M3 16.5l9 5 9-5" to null),
        "slots" to ("M8 6h8a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2H8a2 2 0 0 1-2-2V8a2 2 0 0 1 2-2zM9 2.5v3.5M12 2.5v3.5M15 2.5v3.5M9 18v3.5M12 18v3.5M15 18v3.5M2.5 9h3.5M2.5 12h3.5M2.5 15h3.5M18 9h3.5M18 12h3.5M18 15h3.5" to null),
        "store" to ("M5.1 3.5h3.8a1.6 1.6 0 0 1 1.6 1.6v3.8a1.6 1.6 0 0 1-1.6 1.6H5.1a1.6 1.6 0 0 1-1.6-1.6V5.1a1.6 1.6 0 0 1 1.6-1.6zM15.1 3.5h3.8a1.6 1.6 0 0 1 1.6 1.6v3.8a1.6 1.6 0 0 1-1.6 1.6h-3.8a1.6 1.6 0 0 1-1.6-1.6V5.1a1.6 1.6 0 0 1 1.6-1.6zM5.1 13.5h3.8a1.6 1.6 0 0 1 1.6 1.6v3.8a1.6 1.6 0 0 1-1.6 1.6H5.1a1.6 1.6 0 0 1-1.6-1.6v-3.8a1.6 1.6 0 0 1 1.6-1.6zM17 13.5v7M13.5 17h7" to null),
        "power" to ("M12 3v8M6.3 6.5a8 8 0 1 0 11.4 0" to null),
        "restart" to ("M20 12a8 8 0 1 1-2.5-5.8M20 3v4h-4" to null),
        "signout" to ("M14 4h-8a1.5 1.5 0 0 0-1.5 1.5v13A1.5 1.5 0 0 0 6 20h8M10 12h10.5M17 8.5l3.5 3.5-3.5 3.5" to null),
        "search" to ("M17 10.5a6.5 6.5 0 1 1-13 0 6.5 6.5 0 0 1 13 0zM15.5 15.5L21 21" to null),
        "wifi" to ("M2.5 9a14 14 0 0 1 19 0M5.5 12.5a9.5 9.5 0 0 1 13 0M8.6 16a5 5 0 0 1 6.8 0" to "M13.3 19.3a1.3 1.3 0 1 1-2.6 0 1.3 1.3 0 0 1 2.6 0z"),
        "user" to ("M16 8a4 4 0 1 1-8 0 4 4 0 0 1 8 0zM4.5 20.5a7.5 7.5 0 0 1 15 0" to null),
        "camera" to ("M4.5 6.5h10a2 2 0 0 1 2 2v7a2 2 0 0 1-2 2h-10a2 2 0 0 1-2-2v-7a2 2 0 0 1 2-2zM16.5 10.5l5-3v9l-5-3" to null),
        "phone" to ("M6.5 3.5c.5 0 .9.3 1 .8l.9 3.2a1 1 0 0 1-.3 1l-1.4 1.3a12 12 0 0 0 4.5 4.5l1.3-1.4a1 1 0 0 1 1-.3l3.2.9c.5.1.8.5.8 1v3.2a1 1 0 0 1-1.1 1A16 16 0 0 1 3.3 4.6 1 1 0 0 1 4.3 3.5z" to null),
        "plus" to ("M12 5v14M5 12h14" to null),
        "back" to ("M15 5l-7 7 7 7" to null),
        "home" to ("M3.5 11L12 3.5 20.5 11M6 9.5V20h12V9.5" to null),
        "check" to ("M4.5 12.5l5 5 10-11" to null),
        "nova" to ("M12 2.8l2 6 6 2-6 2-2 6-2-6-6-2 6-2zM20.4 17.5a1.4 1.4 0 1 1-2.8 0 1.4 1.4 0 0 1 2.8 0zM6.5 18.5a1 1 0 1 1-2 0 1 1 0 0 1 2 0z" to null),
        "messages" to ("M4 5h16a1 1 0 0 1 1 1v10a1 1 0 0 1-1 1H9l-4 4v-4H4a1 1 0 0 1-1-1V6a1 1 0 0 1 1-1zM8 9.5h8M8 12.5h5" to null),
        "workspace" to ("M5 4h14a2 2 0 0 1 2 2v10a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2zM3 9h18M8.5 13.5l2 2 3-3.5M9 21h6M12 18v3" to "M6.6 6.6a.6.6 0 1 1-1.2 0 .6.6 0 0 1 1.2 0z"),
        "comms" to ("M4.5 5h10a2 2 0 0 1 2 2v6.5a2 2 0 0 1-2 2h-10a2 2 0 0 1-2-2V7a2 2 0 0 1 2-2zM16.5 9l5-2.5v8L16.5 12M5 12.5c0-1 3-1 3 0" to "M7.6 9a1.1 1.1 0 1 1-2.2 0 1.1 1.1 0 0 1 2.2 0z"),
        "loop" to ("M8.5 7.5h7a4.5 4.5 0 0 1 0 9h-7a4.5 4.5 0 0 1 0-9z" to "M10.6 12a2.1 2.1 0 1 1-4.2 0 2.1 2.1 0 0 1 4.2 0zM17.6 12a2.1 2.1 0 1 1-4.2 0 2.1 2.1 0 0 1 4.2 0z"),
        "mic" to ("M12 2.5a3 3 0 0 1 3 3v5a3 3 0 0 1-6 0v-5a3 3 0 0 1 3-3zM5.5 11a6.5 6.5 0 0 0 13 0M12 17.5V21M8.5 21h7" to null),
        "bell" to ("M18 8a6 6 0 1 0-12 0c0 5-2 6.5-2 6.5h16S18 13 18 8zM13.7 19.5a2 2 0 0 1-3.4 0" to null),
        "grid" to ("M5.5 3.5h3a2 2 0 0 1 2 2v3a2 2 0 0 1-2 2h-3a2 2 0 0 1-2-2v-3a2 2 0 0 1 2-2zM15.5 3.5h3a2 2 0 0 1 2 2v3a2 2 0 0 1-2 2h-3a2 2 0 0 1-2-2v-3a2 2 0 0 1 2-2zM5.5 13.5h3a2 2 0 0 1 2 2v3a2 2 0 0 1-2 2h-3a2 2 0 0 1-2-2v-3a2 2 0 0 1 2-2zM15.5 13.5h3a2 2 0 0 1 2 2v3a2 2 0 0 1-2 2h-3a2 2 0 0 1-2-2v-3a2 2 0 0 1 2-2z" to null),
        "lock" to ("M6 10h12a2 2 0 0 1 2 2v8H4v-8a2 2 0 0 1 2-2zM8 10V7a4 4 0 0 1 8 0v3" to "M13.4 15a1.4 1.4 0 1 1-2.8 0 1.4 1.4 0 0 1 2.8 0z"),
        "bluetooth" to ("M7 7.5L17 16.5 12 21V3l5 4.5L7 16.5" to null),
        "doc" to ("M6 2.5h8l4 4V21.5H6zM14 2.5v4h4" to null),
        "send" to ("M21 3L10.5 13.5M21 3l-7 18-3.5-7.5L3 10z" to null),
        "trash" to ("M4 7h16M9.5 7V5a1.5 1.5 0 0 1 1.5-1.5h2A1.5 1.5 0 0 1 14.5 5v2M6.5 7l1 12a1.5 1.5 0 0 0 1.5 1.4h6a1.5 1.5 0 0 0 1.5-1.4l1-12M10.5 11v6M13.5 11v6" to null),
        "file" to ("M13 3H6a1 1 0 0 0-1 1v16a1 1 0 0 0 1 1h12a1 1 0 0 0 1-1V9zM13 3v6h6" to null),
        "link" to ("M9.5 14.5l5-5M8 11l-2.5 2.5a3.5 3.5 0 0 0 5 5L13 16M16 13l2.5-2.5a3.5 3.5 0 0 0-5-5L11 8" to null),
        "pause" to ("M9.5 5v14M14.5 5v14" to null),
        "speaker" to ("M4 9.5h3.5L12 5.5v13L7.5 14.5H4zM15.6 9.6a4 4 0 0 1 0 4.8M18.2 7.2a7.5 7.5 0 0 1 0 9.6" to null),
        "battery" to ("M3 8h14a2 2 0 0 1 2 2v4a2 2 0 0 1-2 2H3a2 2 0 0 1-2-2v-4a2 2 0 0 1 2-2zM21 10.5v3" to null),
    )

    /**
     * This key must exist in paths, because the non-null assertion in stroked relies on it. If it
     * named a missing icon, any unknown name passed to stroked would throw a NullPointerException
     * instead of drawing a placeholder. Its filled part is null, so an unknown name yields this
     * outline with no fill from either method.
     */
    private const val FALLBACK = "about"

    /**
     * Callers can use this to avoid stroked silently substituting the fallback. Keys must match
     * exactly and case matters: has("wifi") is true, has("Wifi") is false.
     */
    fun has(name: String): Boolean = paths.containsKey(name)

    /** Stroked path of [name], or of the fallback icon when the name is unknown. */
    internal fun stroked(name: String): List<PathNode> {
        // A fresh parser is built on every call, so calls share no parser state. The cost is that
        // the same path string is parsed again each time the icon is requested.
        val parser = PathParser()
        // A known name takes the first element of its pair, so "wifi" gives its three arcs without
        // the dot. A name such as "xyz" finds no entry, so the elvis operator falls through to the
        // fallback's stroked string. Unlike filled, which returns null for an unknown name, this
        // method always yields some outline.
        val d = paths[name]?.first ?: paths[FALLBACK]!!.first
        // parsePathString returns the parser itself, and toNodes reads out the commands it parsed
        // as PathNode values. For example, "back" ("M15 5l-7 7 7 7") becomes a move to (15, 5)
        // followed by relative line segments.
        return parser.parsePathString(d).toNodes()
    }

    /** Filled part of [name], or null when the icon has none or the name is unknown. */
    internal fun filled(name: String): List<PathNode>? =
        paths[name]?.second?.let { PathParser().parsePathString(it).toNodes() }
}
