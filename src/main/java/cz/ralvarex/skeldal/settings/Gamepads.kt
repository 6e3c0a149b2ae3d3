package cz.ralvarex.skeldal.settings

import android.view.InputDevice

/** Připojené fyzické herní ovladače. */
object Gamepads {

    /** Names of the non-virtual input devices with a gamepad or joystick source. */
    fun connectedNames(): List<String> =
        InputDevice.getDeviceIds().toList().mapNotNull { InputDevice.getDevice(it) }
            .filter {
                !it.isVirtual && (it.supportsSource(InputDevice.SOURCE_GAMEPAD) ||
                    it.supportsSource(InputDevice.SOURCE_JOYSTICK))
            }
            .map { it.name }
}
