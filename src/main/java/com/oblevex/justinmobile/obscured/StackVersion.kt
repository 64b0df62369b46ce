package com.oblevex.justinmobile.obscured

/**
 * JustIN Mobile Protocol stack versions an NFC reader can select; [version] is the end of the selected AID.
 */
internal enum class StackVersion(val version: String) {
    STACK_0100("0100"),
    STACK_0200("0200"),
    STACK_UNKNOWN("")
}
