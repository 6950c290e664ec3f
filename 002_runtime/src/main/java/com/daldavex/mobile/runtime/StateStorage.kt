package com.daldavex.mobile.runtime

/** Local storage. Everything is text; the caller owns serialisation. */
interface StateStorage {
    val storageRoot: String

    val stateRoot: String

    /**
     * SessionAuthority treats a null result as nothing stored.
     */
    fun read(name: String): String?
    fun write(name: String, content: String)
    fun appendJournal(stream: String, line: String)
}
