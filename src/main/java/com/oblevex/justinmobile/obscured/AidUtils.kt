package com.oblevex.justinmobile.obscured

/**
 * JustIN application identifiers (AID): F04A555354494E (proprietary RID F0 followed by "JUSTIN" in ASCII) then
 * the two bytes of the stack version, e.g. F04A555354494E0100 for stack 0100 (as declared in res/xml/apduservice.xml).
 */
internal object AidUtils {
    // "0100" -> 01 00
    fun trailingBytes(version: String): ByteArray = HexCodec.decode(version)
}
