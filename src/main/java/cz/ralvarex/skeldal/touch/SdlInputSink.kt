/*
 * Forwards InputSink key and mouse calls unchanged to SDLActivity's static native input methods,
 * so events from GestureMapper reach the running engine.
 */
package cz.ralvarex.skeldal.touch

import org.libsdl.app.SDLActivity

/** Produkční sink volající reálné SDL vstupní funkce. */
object SdlInputSink : InputSink {
    override fun keyDown(keyCode: Int) = SDLActivity.onNativeKeyDown(keyCode)
    override fun keyUp(keyCode: Int) = SDLActivity.onNativeKeyUp(keyCode)
    override fun mouse(buttonState: Int, action: Int, x: Float, y: Float) {
        SDLActivity.onNativeMouse(buttonState, action, x, y, false)
    }
}
