/*
 * Unit checks of the JustIN helper classes under Robolectric: a TLV round trip with a long length,
 * the tags and flags a DigitalKey keeps after the fixture key is decoded and encoded again, byte
 * helpers on order, sign and empty input, and a state machine that takes only its declared
 * transitions and reports events and state entries in a fixed order.
 */
package com.elririx.claysdk

import com.oblevex.justinmobile.obscured.AdvertisingStructure
import com.oblevex.justinmobile.obscured.ArrayUtils
import com.oblevex.justinmobile.obscured.BerTlvCodec
import com.oblevex.justinmobile.obscured.BitStream
import com.oblevex.justinmobile.obscured.ByteUtils
import com.oblevex.justinmobile.obscured.InvalidEventException
import com.oblevex.justinmobile.obscured.KeyTag
import com.oblevex.justinmobile.obscured.KeyTagId
import com.oblevex.justinmobile.obscured.KeyTagMapCodec
import com.oblevex.justinmobile.obscured.ProcessEnums.ConnectionState
import com.oblevex.justinmobile.obscured.ProcessEnums.ProtocolEvent
import com.oblevex.justinmobile.obscured.ScanSession
import com.oblevex.justinmobile.obscured.StateChangeListener
import com.oblevex.justinmobile.obscured.StateMachine
import com.oblevex.justinmobile.obscured.StateMachineBuilder
import com.oblevex.justinmobile.obscured.Tlv
import com.oblevex.justinmobile.sdk.model.DigitalKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JustinRulesTest {

    @Test
    fun tlvLengthsOfSeveralBytesSurviveEncoding() {
        // 257 bytes can't fit in one length byte, so BER needs the long form (0x82 0x01 0x01); the
        // values wrap from 255 back to 0 and 1, so a copy taken from the wrong offset would show.
        val value = ByteArray(257) { it.toByte() }
        val decoded = BerTlvCodec().parseAll(BerTlvCodec().encodeTlvs(listOf(Tlv(4L, value))))

        assertEquals(4L, decoded.single().tag)
        assertEquals(value.toList(), decoded.single().value.toList())
    }

    @Test
    fun aDigitalKeyKeepsItsTagsAndFlags() {
        // The fixture bytes go through decode and then encode, so the key below is built from the
        // codec's own hex output and the check covers both directions.
        val hex = KeyTagMapCodec.encode(ClayFixture.keyBytes().let { KeyTagMapCodec.decode(it) })
        val key = DigitalKey(hex)

        assertTrue(key.isValid)
        assertTrue(key.getKeyTag(KeyTagId(byteArrayOf(0x01)))!!.isRestricted())
        assertEquals(
            setOf(KeyTag.Flag.READABLE, KeyTag.Flag.WRITABLE),
            key.getKeyTag(KeyTagId(byteArrayOf(0x07)))!!.flags
        )
        // A map holding only tag 0x02 gives a key that is not valid, even though its one tag is
        // well formed.
        assertFalse(DigitalKey(KeyTagMapCodec.encode(mapOf(KeyTagId(byteArrayOf(0x02)).let {
            it to KeyTag(it, ClayFixture.IDENTITY, null)
        }))).isValid)
    }

    @Test
    @OptIn(ExperimentalUnsignedTypes::class)
    fun byteHelpersKeepOrderSignAndEmptyInput() {
        assertEquals(listOf(1, 2, 3), ArrayUtils.prepend(1, arrayOf(2, 3)).toList())
        // Little-endian: the low byte 0x04 of 0x01020304 comes first.
        assertEquals(listOf<Byte>(0x04, 0x03, 0x02, 0x01), ByteUtils.intToBytesLE(0x01020304).toList())
        // service data of the 16-bit UUID FEAB: bytes of 0x80 and more are unsigned
        val serviceData = AdvertisingStructure(4, AdvertisingStructure.TYPE_SERVICE_DATA, byteArrayOf(0xAB.toByte(), 0xFE.toByte(), 0x01))
        // The length 4 counts the type and three data bytes; the UUID is read little-endian from
        // AB FE, giving 0xFEAB (65195) and not a negative value from sign extension.
        assertEquals(0xFEAB, AdvertisingStructure.getServiceUuid16(serviceData))
        // the end of a bit stream is counted in bits
        assertEquals(15, BitStream(byteArrayOf(0x00, 0x01)).seek(-1, BitStream.SeekOrigin.END))
        // no TLVs and no key tags
        assertEquals(0, BerTlvCodec().encodeTlvs(emptyList()).size)
        // An empty hex string gives a key with no tags, which encodes back to the empty string and
        // hashes like any other empty key.
        val noTags = DigitalKey("")
        assertEquals("", noTags.buildHexData())
        assertEquals(DigitalKey("").hashCode(), noTags.hashCode())
    }

    @Test
    fun theStateMachineFollowsOnlyItsTransitions() {
        // Only two transitions: IDLE to ENABLE_INDICATION on enableIndication, and back to IDLE on
        // disconnect.
        val machine: StateMachine<ScanSession> = StateMachineBuilder.from(ConnectionState.IDLE)
            .withTransitions(
                StateMachineBuilder.on(ProtocolEvent.enableIndication).to(ConnectionState.ENABLE_INDICATION)
                    .then(StateMachineBuilder.on(ProtocolEvent.disconnect).to(ConnectionState.IDLE))
            ).withListener(StateChangeListener())
        val seen = mutableListOf<String>()
        // The event listener records the state the event finds, before the transition; the state
        // listener records the state just entered.
        machine.onEvent(ProtocolEvent.disconnect) { seen.add("event in ${it.getState()}") }
            .onState(ConnectionState.IDLE) { seen.add("entered ${it.getState()}") }
        val session = ScanSession()
        machine.start(true, session)

        // no transition: fire refuses it, sendEvent drops it
        assertEquals(
            InvalidEventException::class.java,
            runCatching { machine.fire(ProtocolEvent.disconnect, session) }.exceptionOrNull()?.javaClass
        )
        session.sendEvent(ProtocolEvent.disconnect)
        assertEquals(ConnectionState.IDLE, session.getState())
        // Nothing is recorded although the machine started in IDLE, so entering the start state
        // does not call the IDLE listener.
        assertTrue(seen.isEmpty())

        session.sendEvent(ProtocolEvent.enableIndication)
        session.sendEvent(ProtocolEvent.disconnect)
        // The disconnect listener sees ENABLE_INDICATION and runs before the IDLE listener, which
        // fixes the order of the two entries.
        assertEquals(listOf("event in ENABLE_INDICATION", "entered IDLE"), seen)
    }
}
