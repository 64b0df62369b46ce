package com.oblevex.justinmobile.obscured

/**
 * A BER-TLV element: class, encoding, tag number and value.
 */
class Tlv(
    val tlvClass: TlvClass,
    val encoding: TlvEncoding,
    val tag: Long,
    val value: ByteArray
) {
    // A universal, primitive tlv
    constructor(tag: Long, value: ByteArray) : this(TlvClass.Universal, TlvEncoding.Primitive, tag, value)

    val length: Int
        get() = value.size
}

// Tlv class, bits 7-6 of the first tag byte
enum class TlvClass(val bitValue: Int) {
    Universal(0), Application(1), ContextSpecific(2), Private(3)
}

// Tlv encoding, bit 5 of the first tag byte
enum class TlvEncoding(val bitValue: Int) {
    Primitive(0), Constructed(1)
}
