package com.oblevex.justinmobile.obscured

/**
 * JustIN application identifiers (AID): [AID_PREFIX] followed by the two bytes of the stack version,
 * e.g. F04A555354494E0100 for stack 0100 (as declared in res/xml/apduservice.xml).
 */
internal object AidUtils {
    // Proprietary RID F0 followed by "JUSTIN" in ASCII
    const val AID_PREFIX = "F04A555354494E"

    // "0100" -> 01 00
    fun trailingBytes(version: String): ByteArray = HexCodec.decode(version)
}
