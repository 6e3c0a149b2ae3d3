package cz.ralvarex.skeldal

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (`mvn -q test -Dtest=LauncherStart`): launches MainActivity in
 * Robolectric, the app's host here, and prints the launcher screen. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class LauncherStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("== ${activity.getString(R.string.app_name)} ==")
        println(activity.findViewById<TextView>(R.id.status).text)
        print(activity.window.decorView)
    }

    private fun print(view: View) {
        if (view is Button && view.visibility == View.VISIBLE) {
            println("[${view.text}]" + if (view.isEnabled) "" else " (disabled)")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }
}
