package cz.ralvarex.skeldal.touch

/**
 * Sjednocený vstup klávesy i myši do běžícího enginu.
 *
 * Abstrakce nad SDLActivity.onNativeKey* / onNativeMouse, aby [GestureMapper] byl čistá
 * Kotlin logika bez android.*. Produkční implementace ([SdlInputSink]) volá reálné
 * statické metody SDL Activity.
 *
 * Tlačítko id 1 = LEVÉ, id 2 = PRAVÉ.
 */
interface InputSink {
    fun keyDown(keyCode: Int)
    fun keyUp(keyCode: Int)

    /**
     * @param buttonState 0 = žádné, 1 = levé, 2 = pravé
     * @param action      0 = down, 1 = up, 2 = move
     * @param x,y         souřadnice kurzoru
     */
    fun mouse(buttonState: Int, action: Int, x: Float, y: Float)

    companion object {
        // The button values are passed as buttonState, where 0 means no button. Releases from
        // GestureMapper always pass 0, not the released button.
        const val BUTTON_LEFT = 1
        const val BUTTON_RIGHT = 2
        const val ACTION_DOWN = 0
        const val ACTION_UP = 1
        const val ACTION_MOVE = 2
    }
}
