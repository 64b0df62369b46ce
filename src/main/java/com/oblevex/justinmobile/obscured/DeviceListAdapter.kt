/*
 * Keeps the list of scanned devices with one entry per address. A device seen again replaces its
 * earlier entry. The adapter answers queries by position and can return the device with the
 * smallest path loss.
 */
package com.oblevex.justinmobile.obscured

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.oblevex.justinmobile.sdk.common.OpenForTesting

/**
 * Stores the scanned devices
 */
@OpenForTesting
internal class DeviceListAdapter : BaseAdapter() {
    /* Data List */
    private val devices = ArrayList<ScannedDevice>()

    /**
     * A known address is overwritten in place, so its position stays the same. A new address is
     * appended at the end.
     */
    fun addOrUpdateDevice(device: ScannedDevice) {
        val existingPosition = devices.indexOfLast {
            it.getAddress() == device.getAddress()
        }

        if (existingPosition >= 0)
            devices[existingPosition] = device
        else
            devices.add(device)
    }

    override fun getCount(): Int = devices.size
    override fun getItem(position: Int): Any = devices[position]
    override fun getItemId(position: Int): Long = devices[position].pathLoss.toLong()
    override fun getView(position: Int, view: View, viewGroup: ViewGroup): View? = null
    fun getDevice(position: Int): ScannedDevice = devices[position]

    /**
     * Returns null when the list is empty. When several devices tie on path loss, the first one in
     * the list is returned.
     */
    fun getLowestDevice(): ScannedDevice? = devices.minByOrNull { it.pathLoss }

    fun clearDevices() = devices.clear()
}
