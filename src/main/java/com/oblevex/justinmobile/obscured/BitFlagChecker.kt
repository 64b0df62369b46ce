package com.oblevex.justinmobile.obscured

object BitFlagChecker {
    // True if [bit] (0 = least significant) of [value] is set
    fun isBitSet(value: Byte, bit: Int): Boolean = (value.toInt() shr bit) and 1 == 1
}
