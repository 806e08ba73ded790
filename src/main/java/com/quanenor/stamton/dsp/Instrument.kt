/*
 * Names four instrument kinds as plain enum constants with no behaviour.
 */
package com.quanenor.stamton.dsp

enum class Instrument {
    ACOUSTIC,
    ELECTRIC,
    BASS,
    CHROMATIC,
}
