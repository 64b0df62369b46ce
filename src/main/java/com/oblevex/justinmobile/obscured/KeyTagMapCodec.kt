package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.common.UnlockingMode
import com.oblevex.justinmobile.sdk.model.DigitalKey

/**
 * Converts a digital key's binary form to its tag map and back.
 *
 * The binary form is a list of BER-TLVs, one per tag: tag number = tag id,
 * value = [flags byte] + tag data. Flags byte: bit0 READABLE, bit1 READ_WITHOUT_SECURITY,
 * bit2 WRITABLE, bit3 WRITE_WITHOUT_SECURITY, bit7 restricted (no flags).
 */
object KeyTagMapCodec {
    private const val RESTRICTED_BIT = 7

    // Flag of each flags byte bit
    private val FLAG_BITS = listOf(
        KeyTag.Flag.READABLE,
        KeyTag.Flag.READ_WITHOUT_SECURITY,
        KeyTag.Flag.WRITABLE,
        KeyTag.Flag.WRITE_WITHOUT_SECURITY
    )

    // Decodes the key bytes into its tags, keeping their order
    fun decode(bytes: ByteArray): Map<KeyTagId, KeyTag> {
        // LinkedHashMap keeps the TLV order; a repeated tag id replaces the earlier tag but keeps
        // the earlier position.
        val keyTags = LinkedHashMap<KeyTagId, KeyTag>()
        BerTlvCodec().parseAll(bytes).forEach { tlv ->
            require(tlv.length > 0) { "Missing flags of tag ${tlv.tag}" }
            val flagsByte = tlv.value[0]
            // Bit 7 overrides the rest: when it is set, bits 0..3 are ignored and the flags are
            // null.
            val flags = if (BitFlagChecker.isBitSet(flagsByte, RESTRICTED_BIT)) null
            else FLAG_BITS.filterIndexed { bit, _ -> BitFlagChecker.isBitSet(flagsByte, bit) }.toSet()
            // The id keeps only the significant bytes of the tag number, so it matches ids built
            // like UNLOCKING_MODE_TAG_ID, [06].
            val tagId = KeyTagId(ByteUtils.stripLeadingZeros(ByteUtils.longToBytes(tlv.tag)))
            keyTags[tagId] = KeyTag(tagId, tlv.value.copyOfRange(1, tlv.length), flags)
        }
        return keyTags
    }

    // Encodes the tags into the key's binary form, as upper case hex
    fun encode(keyTags: Map<KeyTagId, KeyTag>): String {
        // An empty map yields an empty string without going through the TLV encoder.
        if (keyTags.isEmpty()) return ""
        val tlvs = keyTags.values.map { tag ->
            var flagsByte = 0
            // Restricted writes only 0x80; READABLE and WRITABLE give 0x01 | 0x04 = 0x05.
            if (tag.flags == null) flagsByte = 1 shl RESTRICTED_BIT
            else FLAG_BITS.forEachIndexed { bit, flag -> if (flag in tag.flags) flagsByte = flagsByte or (1 shl bit) }
            Tlv(ByteUtils.bytesToLong(tag.tagId.bytes), flagsByte.toByte().prependByte(tag.data))
        }
        return BerTlvCodec().encodeTlvs(tlvs).bytesToHex()
    }

    object KeyUpdateHelper {
        // Tag holding the unlocking mode (1 byte, UnlockingMode.type)
        private val UNLOCKING_MODE_TAG_ID = KeyTagId(byteArrayOf(0x06))

        // Records [unlockingMode] in the key, if the key holds an unlocking mode tag
        fun update(refDigitalKey: DigitalKey, unlockingMode: UnlockingMode = UnlockingMode.STANDARD_MODE) {
            val tag = refDigitalKey.getKeyTag(UNLOCKING_MODE_TAG_ID) ?: return
            // The tag is changed in place and then written back; a key without tag 06 is left
            // untouched.
            tag.data = byteArrayOf(unlockingMode.type)
            refDigitalKey.updateKeyTag(tag)
        }
    }
}
