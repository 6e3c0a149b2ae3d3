/*
 * A plain stand-in for SDL's Java layer (org.libsdl.app.SDLActivity) and the native engine, which
 * are not part of this project. It offers only what the app calls, and logs to logcat under the
 * tag "SDL" what the engine would receive, so a run shows every event.
 */
package org.libsdl.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Arrays;

public class SDLActivity extends Activity {

    private static final String TAG = "SDL";

    /** The running activity, which the engine's text-input calls reach. */
    private static SDLActivity current;

    /** Full-screen layout; subclasses add their views over the game. */
    protected FrameLayout layout;
    /** Where SDL's game surface would sit; it holds the focus, so key events go to it. */
    protected View surface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        Log.i(TAG, "start, arguments " + Arrays.toString(getArguments()));
        surface = new View(this);
        surface.setFocusable(true);
        surface.setFocusableInTouchMode(true);
        surface.setOnKeyListener((v, keyCode, event) -> forwardKey(event));
        layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        layout.addView(surface, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(layout);
        surface.requestFocus();
    }

    @Override
    protected void onDestroy() {
        if (current == this) current = null;
        super.onDestroy();
    }

    /** Command-line arguments for the engine; none by default. */
    protected String[] getArguments() {
        return new String[0];
    }

    // Keys that reach the activity when the game view does not hold the focus.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return forwardKey(event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return forwardKey(event) || super.onKeyUp(keyCode, event);
    }

    /** Hands a key press or release to the engine; system keys (Back, volume…) stay with Android. */
    private static boolean forwardKey(KeyEvent event) {
        if (event.isSystem()) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            onNativeKeyDown(event.getKeyCode());
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            onNativeKeyUp(event.getKeyCode());
        }
        return true;
    }

    public static void onNativeKeyDown(int keyCode) {
        Log.i(TAG, "key down " + keyCode);
    }

    public static void onNativeKeyUp(int keyCode) {
        Log.i(TAG, "key up " + keyCode);
    }

    public static void onNativeMouse(int button, int action, float x, float y, boolean relative) {
        Log.i(TAG, "mouse button " + button + " action " + action + " at " + x + "," + y
                + (relative ? " relative" : ""));
    }

    /** Called by the engine when it starts (true) or ends (false) text input. */
    public static void setTextInputActive(boolean active) {
        Log.i(TAG, "text input " + (active ? "started" : "ended"));
        SDLActivity activity = current;
        if (activity != null) activity.runOnUiThread(() -> activity.onTextInputChanged(active));
    }

    /** Follows the engine's text input; subclasses override it. */
    protected void onTextInputChanged(boolean active) {
    }
}
