package com.elririx.claysdk.example

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.util.Base64
import com.elririx.claysdk.ClayFixture
import com.elririx.claysdk.api.ClayResult
import com.elririx.claysdk.api.ClaySDK
import com.elririx.claysdk.api.IDigitalKeyCallback
import com.elririx.claysdk.api.error.ClayException
import com.elririx.claysdk.stubs.AndroidKeyStoreStandIn
import com.elririx.claysdk.stubs.LockStandIn
import com.elririx.claysdk.stubs.NfcReaderStandIn
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.hce.JustinHceService
import com.virgilsecurity.sdk.crypto.KeyPairType
import com.virgilsecurity.sdk.crypto.VirgilCrypto
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * What an app does with ClaySDK, run on Robolectric as the Android host: init, getPublicKey, sendDigitalKey to
 * the lock stand-in and initializeHCEService with the NFC reader stand-in, printing what each call gives back.
 * The Clay API's part (its key pair, a digital key issued for this device) is played with Virgil's crypto, as
 * ClaySDK.init uses it: Virgil's native library needs x86-64 Linux.
 */
@RunWith(RobolectricTestRunner::class)
class ClaySdkExample {
    private val app = RuntimeEnvironment.getApplication()

    private class PrintingCallback(private val call: String) : IDigitalKeyCallback {
        override fun onLockFound() = println("$call: lock found")

        override fun onSuccess(result: ClayResult, message: String) = println("$call: $result, audit trail $message")

        override fun onFailure(exception: ClayException) = println("$call: failed with ${exception.errorCode}")
    }

    @Test
    fun run() {
        // The Android host's part: Bluetooth on, permissions granted, the BLE service bound, HCE present
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val bleService = Robolectric.buildService(JustinBleService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, JustinBleService::class.java), bleService.onBind(Intent())
        )
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        AndroidKeyStoreStandIn.install()

        // The Clay API's part: its key pair
        val virgil = VirgilCrypto(KeyPairType.SECP256R1, true)
        val api = virgil.generateKeyPair()
        val apiKey = Base64.encodeToString(virgil.exportPublicKey(api.publicKey), Base64.DEFAULT)

        val sdk = ClaySDK.init(app, apiKey, "example-installation")
        println("init: ${if (sdk != null) "an IClaySDK" else "null"}")
        if (sdk == null) return
        val publicKey = sdk.getPublicKey()
        println("getPublicKey: ${publicKey.replace("\n", "")}")

        // The Clay API issues a digital key for this device: encrypted for it, signed by the API key
        val encrypted = virgil.encrypt(
            ClayFixture.keyBytes(), virgil.importPublicKey(Base64.decode(publicKey, Base64.DEFAULT))
        )
        val signature = virgil.generateSignature(encrypted, api.privateKey)
        val digitalKey = Base64.encodeToString(signature + VirgilCrypto.CUSTOM_PARAM_SIGNATURE + encrypted, Base64.NO_WRAP)

        LockStandIn(app, ClayFixture.AES_KEY).advertise()
        sdk.sendDigitalKey(digitalKey, PrintingCallback("sendDigitalKey"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        sdk.initializeHCEService(digitalKey, PrintingCallback("initializeHCEService"))
        val hceService = Robolectric.buildService(JustinHceService::class.java).create().get()
        NfcReaderStandIn(hceService, ClayFixture.IDENTITY).unlock()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
