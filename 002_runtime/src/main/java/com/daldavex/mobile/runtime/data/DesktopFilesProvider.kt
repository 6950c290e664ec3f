package com.daldavex.mobile.runtime.data

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Instant
import java.util.Comparator

/**
 * Files on the host device for the desktop: a dedicated directory that
 * serves as the storage namespace. Every path is resolved under it, and
 * anything that would escape it is refused.
 */
class DesktopFilesProvider(storageRoot: String) : FilesProvider {

    /**
     * The root is made absolute and normalized once, so the startsWith containment check in
     * inside() compares like with like.
     */
    private val root: Path = Paths.get(storageRoot).toAbsolutePath().normalize().also {
        Files.createDirectories(it)
    }

    override val rootLabel: String get() = root.toString()

    /** Resolve under the namespace root, refusing anything that escapes it. */
    private fun inside(path: String): Path {
        val parts = requireInsideNamespace(path)  // shared guard
        var p = root
        parts.forEach { p = p.resolve(it) }
        val resolved = p.toAbsolutePath().normalize()
        // Second line of defense: resolve symlinks and re-check containment. A path that does not
        // exist yet is resolved through its nearest existing ancestor, so a linked folder above a
        // new file counts; a link that leads nowhere cannot be resolved and is refused.
        var existing = resolved
        while (!Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) existing = existing.parent
        val real = runCatching { existing.toRealPath().resolve(existing.relativize(resolved)) }.getOrNull()
        val realRoot = runCatching { root.toRealPath() }.getOrDefault(root)
        // Containment is checked on the real path, but the unresolved path is returned.
        require(real != null && real.startsWith(realRoot)) { "path escapes the machine's storage namespace: $path" }
        return resolved
    }

    private fun relative(p: Path): String =
        root.relativize(p).toString().replace('\\', '/')

    override fun list(path: String): List<FileEntry> {
        val dir = inside(path)
        // A missing path or a plain file lists as empty rather than failing.
        if (!Files.isDirectory(dir)) return emptyList()
        return Files.list(dir).use { stream ->
            stream.toList().map { p ->
                val isDir = Files.isDirectory(p)
                FileEntry(
                    path = relative(p),
                    name = p.fileName.toString(),
                    isDirectory = isDir,
                    sizeBytes = if (isDir) 0L else runCatching { Files.size(p) }.getOrDefault(0L),
                    modifiedIso = runCatching {
                        Instant.ofEpochMilli(Files.getLastModifiedTime(p).toMillis()).toString()
                    }.getOrNull(),
                )
            }.sortedWith(compareByDescending<FileEntry> { it.isDirectory }.thenBy { it.name.lowercase() })
        }
    }

    /**
     * At most maxBytes are read, so a longer file comes back truncated and may end mid-way through
     * a UTF-8 character.
     */
    override fun readText(path: String, maxBytes: Int): String? {
        val file = inside(path)
        if (!Files.isRegularFile(file)) return null
        val bytes = runCatching {
            Files.newInputStream(file).use { it.readNBytes(maxBytes) }
        }.getOrNull() ?: return null
        // Refuse obvious binary (NUL bytes) — the reader is for text.
        if (bytes.any { it == 0.toByte() }) return null
        return String(bytes, Charsets.UTF_8)
    }

    override fun mkdir(path: String): Boolean = runCatching {
        Files.createDirectories(inside(path))
        true
    }.getOrDefault(false)

    override fun writeText(path: String, content: String): Boolean = runCatching {
        val file = inside(path)
        // The parent may be null only when the file path has no parent component.
        file.parent?.let(Files::createDirectories)  // create missing parent directories
        Files.writeString(file, content)
        true
    }.getOrDefault(false)

    override fun delete(path: String): Boolean = runCatching {
        val target = inside(path)
        // "" and "." both resolve to the root, so this keeps a blank path from wiping the whole
        // namespace.
        require(target != root) { "the namespace root is not deletable" }
        if (Files.isDirectory(target)) {
            // Reverse order sorts children before their parent, so each directory is already empty
            // when it is deleted.
            Files.walk(target).use { s -> s.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
        } else {
            Files.delete(target)
        }
        true
    }.getOrDefault(false)
}
