/*
 * Groups the enums for the steps and events of the BLE key protocol. ConnectionState names each
 * stage of a session, from idle through handling the protocol version, writing IDD and AT, and
 * signing the random nonce, up to success. ProtocolEvent names the events between those stages.
 */
package com.oblevex.justinmobile.obscured

class ProcessEnums {
    internal enum class ConnectionState : SspStateType {
        IDLE, CONNECTING, CONNECTED_WITH_SERVICES, WRITE_APP_PROTOCOL, READ_PROTOCOL_INFO,
        HANDLE_PROTOCOL_VERSION,
        WRITE_IDD_AND_AT, READ_RANDOM_NONCE, ENABLE_INDICATION, WRITE_SIGNED_RANDOM, PROCESS_OK;

        override fun getLabel(): String {
            return ""
        }
    }

    internal enum class ProtocolEvent : StateEvent {
        unexpectedResponse,
        connectedWithServices,
        writeAppProtocol,
        readProtocolInfo,
        receivedProtocolInfo,
        enableIndication,
        writeIddAndAt,
        writeIddAndAtAck,
        writeRandomSigned,
        writeRandomSignedAck,
        disconnect;

        override fun getLabel(): String {
            return ""
        }
    }
}
