package com.daldavex.mobile.runtime

/** Tri-state grant. */
enum class GrantState { UNSET, GRANTED, DENIED }
