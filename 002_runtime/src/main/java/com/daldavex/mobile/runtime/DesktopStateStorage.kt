package com.daldavex.mobile.runtime

import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

/**
 * Local persistent storage owned by the mobile eVM.
 *
 * Files are written under [root], which defaults to `Ambient\Mobile` under %PROGRAMDATA%.
 *
 * Durable JSON state uses atomic write-temp-plus-rename so a crash mid-write cannot corrupt state.
 * The journal is append-only JSONL with a `.jsonl` extension under `journal/`.
 */
class DesktopStateStorage(root: Path? = null) : StateStorage {

    private val root: Path = root ?: defaultRoot()
    private val stateDir: Path = this.root.resolve("state")
    private val storageDir: Path = this.root.resolve("storage")
    private val logsDir: Path = this.root.resolve("logs")
    private val journalDir: Path = this.root.resolve("journal")

    init {
        // All four directories are created up front, so read, write and appendJournal never have
        // to create a parent and a missing directory fails construction instead.
        for (d in listOf(stateDir, storageDir, logsDir, journalDir)) {
            Files.createDirectories(d)
        }
    }

    override val storageRoot: String
        get() = storageDir.toAbsolutePath().toString()

    override val stateRoot: String
        get() = stateDir.toAbsolutePath().toString()

    override fun read(name: String): String? {
        val p = stateDir.resolve(name)
        return if (Files.exists(p)) Files.readString(p) else null
    }

    /**
     * Atomic JSON state write: write a temp file in the target dir, fsync, then rename over
     * `name`.
     */
    override fun write(name: String, content: String) {
        val target = stateDir.resolve(name)
        // The temp file lives in stateDir itself so the later move stays on one filesystem, which
        // ATOMIC_MOVE needs; the leading dot keeps it apart from real state names.
        val temp = Files.createTempFile(stateDir, ".${name}.", null)
        try {
            // A FileOutputStream, so its descriptor can force the data to disk before the rename.
            FileOutputStream(temp.toFile()).use { out ->
                out.write(content.toByteArray(Charsets.UTF_8))
                out.flush()
                out.fd.sync()
            }
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move the temp path no longer exists, so this only cleans up when
            // writing or moving threw.
            Files.deleteIfExists(temp)
        }
    }

    override fun appendJournal(stream: String, line: String) {
        // Only letters, digits, '-' and '_' survive, so a stream name cannot add path separators
        // or dots; "../a b" becomes "ab", and a name with nothing left goes to events.jsonl.
        val safe = stream.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
            .ifEmpty { "events" }
        val target = journalDir.resolve("$safe.jsonl")
        // Each call appends one newline-terminated line, creating the file on first use, which
        // keeps the journal one JSON value per line.
        Files.writeString(
            target,
            line + "\n",
            StandardOpenOption.CREATE,
            StandardOpenOption.APPEND,
        )
    }

    companion object {
        fun defaultRoot(): Path {
            // When PROGRAMDATA is unset the Windows default location is used.
            val programData = System.getenv("PROGRAMDATA") ?: "C:\\ProgramData"
            return Paths.get(programData, "Ambient", "Mobile")
        }
    }
}
