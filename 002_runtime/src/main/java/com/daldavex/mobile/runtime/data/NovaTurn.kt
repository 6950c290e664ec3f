package com.daldavex.mobile.runtime.data

/** A single turn in Nova's conversation. */
data class NovaTurn(
    val id: String,
    val fromPerson: Boolean,
    val text: String,
    val source: NovaSource,
    /** What this turn caused Nova to *do*. Defaults to nothing. */
    val action: NovaAction = NovaAction.None,
    val atIso: String,
)
