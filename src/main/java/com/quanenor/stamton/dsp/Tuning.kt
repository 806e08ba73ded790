package com.quanenor.stamton.dsp

/** A tuning is the open-string notes, listed low → high. */
data class Tuning(val id: String, val strings: List<Int>) {
    /**
     * Recomputed on every read, in the same low-to-high order as strings.
     */
    val labels get() = strings.map(Music::label)
}
