package com.daldavex.mobile.runtime.data

/** One file or directory inside the machine's storage namespace. */
data class FileEntry(
    val path: String,            // relative to the namespace root, '/'-separated
    val name: String,
    val isDirectory: Boolean,
    val sizeBytes: Long,
    val modifiedIso: String?,
) {
    /**
     * For "Notes.TXT" this gives "txt"; a name with no dot, or a directory, gives "".
     */
    val extension: String get() = if (isDirectory) "" else name.substringAfterLast('.', "").lowercase()
}
