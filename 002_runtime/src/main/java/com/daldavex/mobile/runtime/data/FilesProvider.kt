package com.daldavex.mobile.runtime.data

/**
 * The host device's file-management capability.
 * [DesktopFilesProvider] is the desktop implementation. Paths are
 * '/'-separated and relative to the machine's storage namespace;
 * "" / "." is the root.
 */
interface FilesProvider {
    /** A human-facing label for the namespace root. */
    val rootLabel: String

    /** Children of [path], directories first, then case-insensitive by name. */
    fun list(path: String): List<FileEntry>

    /** A bounded read of a text file, or null when it is missing/binary. */
    fun readText(path: String, maxBytes: Int = 64 * 1024): String?

    /** Create [path] as a directory (and parents). */
    fun mkdir(path: String): Boolean

    /** Write text to [path], creating it (and any missing parent directories)
     *  as needed. */
    fun writeText(path: String, content: String): Boolean

    /** Remove [path]; directories are removed recursively. */
    fun delete(path: String): Boolean
}
