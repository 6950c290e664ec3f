package com.daldavex.mobile.runtime

/** The five device provider classes. */
enum class MscanClass { MEMORY, STORAGE, COMPUTE, ACCELERATOR, NETWORK }
