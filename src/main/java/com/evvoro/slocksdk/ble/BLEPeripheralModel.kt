package com.evvoro.slocksdk.ble

import android.bluetooth.BluetoothDevice

import com.evvoro.slocksdk.model.DeviceKey

/**
 * Pairs a scanned Bluetooth device with its RSSI and a DeviceKey.
 */
class BLEPeripheralModel (val blePeripheral: BluetoothDevice, val rssi: Int, val deviceKey: DeviceKey)
