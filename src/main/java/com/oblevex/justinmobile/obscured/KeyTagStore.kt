/*
 * Holds key tags in a mutable map keyed by tag id, built by decoding a hex string to bytes and
 * then to the map, where invalid hex becomes JustinException 402. Callers look tags up, add or
 * replace them, check validity, and encode the map back with buildHexData.
 */
package com.oblevex.justinmobile.obscured

import android.text.TextUtils
import com.oblevex.justinmobile.sdk.common.OpenForTesting
import com.oblevex.justinmobile.sdk.exceptions.JustinException

@OpenForTesting
abstract class KeyTagStore @Throws(JustinException::class) constructor(hexData: String) {

    private val AUTHENTICATION_LENGTH = 32

    /**
     * tags and tagSet return this map and its key view directly, not copies.
     */
    internal val keyTags: MutableMap<KeyTagId, KeyTag>

    init {
        val bytes = try {
            HexCodec.decode(hexData)
        } catch (e: IllegalArgumentException) {
            throw JustinException(402)
        }

        keyTags = KeyTagMapCodec.decode(bytes).toMutableMap()
    }

    fun buildHexData(): String {
        return KeyTagMapCodec.encode(keyTags)
    }

    internal fun containsKeyTag(tagId: KeyTagId): Boolean {
        return keyTags.containsKey(tagId)
    }

    /**
     * Two stores of the same class are equal when they hold the same tag ids; tag values are not
     * compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val considered = other as KeyTagStore
        return keyTags.keys == considered.keyTags.keys
    }

    internal fun getKeyTag(tagId: KeyTagId): KeyTag? {
        return keyTags[tagId]
    }

    internal val tags: Map<KeyTagId, KeyTag>
        get() = keyTags

    internal val tagSet: Set<KeyTagId>
        get() = keyTags.keys

    override fun hashCode(): Int {
        // Uses only tag ids, as equals does; key hashes 3 then 5 give (0*17+3)*17+5 = 56.
        return keyTags.keys.map { it.hashCode() }.fold(0) { code, hash -> code * 17 + hash }
    }

    /**
     * Valid only if the primary tag is non-empty hex of exactly AUTHENTICATION_LENGTH characters
     * and the secondary tag is non-empty hex of any length.
     */
    val isValid: Boolean
        get() {
            val primaryTagId = KeyTagId(KeyTagIds.primaryId)
            val secondaryTagId = KeyTagId(KeyTagIds.secondaryId)

            return keyTags.containsKey(primaryTagId)
                && !TextUtils.isEmpty(keyTags[primaryTagId]!!.value)
                && HexCodec.isHex(keyTags[primaryTagId]!!.value)
                && keyTags[primaryTagId]!!.value.length == AUTHENTICATION_LENGTH
                && keyTags.containsKey(secondaryTagId)
                && !TextUtils.isEmpty(keyTags[secondaryTagId]!!.value)
                && HexCodec.isHex(keyTags[secondaryTagId]!!.value)
        }

    /**
     * Replaces any existing tag with the same id.
     */
    internal fun updateKeyTag(tag: KeyTag) {
        keyTags[tag.tagId] = tag
    }
}
