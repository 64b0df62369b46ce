package com.oblevex.justinmobile.obscured

internal fun Byte.prependByte(data: ByteArray): ByteArray = ByteUtils.prepend(this, data)

/**
 * Extract lower nibble, that means 4 bits from byte starting from the LSB, from an unsigned byte (UByte)
 * Example: 0b01110110 --> 0b00000110
 *
 * @return The resulting lower nibble from byte
 */
@Suppress("NOTHING_TO_INLINE")
internal fun Byte.lowerNibbleUnsigned(): UByte =
    (this.toInt().and(0xFF).and(0x0F)).toUByte()

/**
 * Extract upper nibble, that means 4 bits from byte, starting from the MSB, from an unsigned byte (UByte)
 * Example: 0b01110110 --> 0b00000111
 *
 * @return The resulting upper nibble from byte
 */
@Suppress("NOTHING_TO_INLINE")
internal fun Byte.upperNibbleUnsigned(): UByte =
    ((this.toInt().and(0xFF).shr(4)).and(0x0F)).toUByte()

/**
 * Extract lower nibble, that means 4 bits from byte starting from the LSB
 * Example: 0b01110110 --> 0b00000110
 *
 * @return The resulting lower nibble from byte
 */
@Suppress("NOTHING_TO_INLINE")
internal fun Byte.lowerNibble(): Byte =
    (this.toInt().and(0x0F)).toByte()

/**
 * Extract upper nibble, that means 4 bits from byte, starting from the MSB
 * Example: 0b01110110 --> 0b00000111
 *
 * @return The resulting upper nibble from byte
 */
@Suppress("NOTHING_TO_INLINE")
internal fun Byte.upperNibble(): Byte =
    ((this.toInt().shr(4)).and(0x0F)).toByte()
