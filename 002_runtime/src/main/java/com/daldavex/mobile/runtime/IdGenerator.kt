package com.daldavex.mobile.runtime

/** 128-bit identifier source. */
fun interface IdGenerator {
    /**
     * Callers expect a UUID string; the identity mint strips its dashes and uses the first 12
     * characters.
     */
    fun uuid4(): String
}
