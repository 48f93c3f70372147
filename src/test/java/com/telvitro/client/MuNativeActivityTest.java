/*
 * Robolectric tests for the chat bar of MuNativeActivity, each starting from a fresh launch
 * through Start.launch. Tests drive the activity's public keyboard and restart methods and read
 * the results through Robolectric shadows. The bar is taken to be the latest shown Dialog, and its
 * field is found through the "Listo" view, so the tests depend on that layout. What reaches the
 * game is checked only through messages logged under the tag TelviTro.
 */
package com.telvitro.client;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MuNativeActivityTest {

    private MuNativeActivity activity;

    @Before
    public void setUp() {
        // Robolectric resets shadow state between tests, so bar() and log() see only what this
        // launch produced.
        activity = Start.launch();
    }

    @Test
    public void startLoadsGameBuildsHiddenBarKeepsScreenOnAndGivesVolumeToMusic() throws Exception {
        // Reads the process memory map, so this holds only when the native library is really
        // mapped into the test JVM.
        assertTrue(new String(Files.readAllBytes(Paths.get("/proc/self/maps"))).contains("libtelvitro.so"));
        assertTrue(log().contains("Custom Chat Overlay UI created"));
        // The bar has been built, as the log shows, but no dialog may be shown until showKeyboard
        // is called.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
    }

    @Test
    public void showKeyboardOpensBarWithTextCaretAtEndAndFocusWithoutEcho() {
        activity.showKeyboard("hola");
        EditText field = field();
        assertTrue(bar().isShowing());
        assertTrue(keyboardShown());
        assertEquals("hola", field.getText().toString());
        assertTrue(field.isFocused());

        // A second call must reuse the open bar rather than show another dialog, and must replace
        // its text.
        activity.showKeyboard("hola mundo");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("hola mundo", field.getText().toString());
        // 10 is the length of "hola mundo", so the caret sits after the last character.
        assertEquals(10, field.getSelectionStart());

        activity.showKeyboard(null);
        assertEquals("", field.getText().toString());
        // toString() joins all messages, so this fails if any entry contains "game:": text set
        // from code must not be echoed back to the game.
        assertFalse(log().toString().contains("game:"));

        Dialog shown = bar();
        activity.recreate();
        // Idling runs the posted recreate work, after which the old activity's bar must have been
        // dismissed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown.isShowing());
    }

    @Test
    public void syncKeyboardTextReplacesTextKeepsBarClosedWithoutEcho() {
        activity.showKeyboard("");
        activity.hideKeyboard();
        activity.syncKeyboardText("hola");
        assertFalse(bar().isShowing());
        assertEquals("hola", field().getText().toString());
        assertFalse(log().toString().contains("game:"));
    }

    @Test
    public void typingSendsWholeTextOnEachEdit() {
        activity.showKeyboard("");
        field().append("h");
        field().append("i");
        assertTrue(log().containsAll(Arrays.asList("game: chat line 'h'", "game: chat line 'hi'")));
    }

    @Test
    public void enterKeyListoAndImeDoneNextGoSendEnterAndCloseBar() {
        activity.showKeyboard("");
        EditorInfo info = new EditorInfo();
        field().onCreateInputConnection(info);
        // Exact equality, so any extra IME option or flag also fails the test.
        assertEquals(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI, info.imeOptions);

        field().append("a");
        // A single Enter ACTION_DOWN, with no matching up event, must already send and close.
        field().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertSentAndClosed("a");

        activity.showKeyboard("");
        field().append("b");
        listo().performClick();
        assertSentAndClosed("b");

        int[] actions = {EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_GO};
        for (int action : actions) {
            activity.showKeyboard("");
            field().append("ime" + action);
            field().onEditorAction(action);
            assertSentAndClosed("ime" + action);
        }

        activity.showKeyboard("");
        // SEARCH is not a submit action: the bar stays open and the empty text is not sent.
        field().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(bar().isShowing());
        assertFalse(log().contains("game: sent ''"));
    }

    @Test
    public void backUpBeforeImeClosesBarButBackDownIsNotConsumed() {
        activity.showKeyboard("");
        // The back down event must return false (not consumed) and leave the bar open; only the up
        // event closes it.
        assertFalse(field().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(bar().isShowing());
        assertTrue(field().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(bar().isShowing());
    }

    @Test
    public void tapOutsideBarClosesItButTapOnBarDoesNot() {
        activity.showKeyboard("");
        // Lets layout run, so that getLocationInWindow returns the bar's real position.
        shadowOf(Looper.getMainLooper()).idle();
        View whiteBar = (View) listo().getParent();
        int[] at = new int[2];
        whiteBar.getLocationInWindow(at);
        // One pixel inside the white bar's top-left corner.
        tap(at[0] + 1, at[1] + 1);
        assertTrue(bar().isShowing());
        // Relies on point (1,1) of the dialog window lying outside the white bar.
        tap(1, 1);
        assertFalse(bar().isShowing());
        assertFalse(keyboardShown());
    }

    @Test
    public void hideKeyboardClosesBarAndIsHarmlessWhenClosed() {
        activity.showKeyboard("");
        activity.hideKeyboard();
        assertFalse(bar().isShowing());
        assertFalse(keyboardShown());
        // A second hideKeyboard on a closed bar must log no exception.
        activity.hideKeyboard();
        assertFalse(bar().isShowing());
        assertFalse(log().toString().contains("Exception"));
    }

    @Test
    public void restartAppRelaunchesLauncherIntentAndAsksToExit() {
        // Turns System.exit into a SecurityException so the JVM survives. The empty
        // checkPermission lets every other check pass, including the later removal of this
        // manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.restartApp();
        } finally {
            // Removed in finally so that later tests run without it.
            System.setSecurityManager(null);
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(MuNativeActivity.class.getName(), next.getComponent().getClassName());
        // Masks only these three flags, so the intent may carry other flags as well.
        assertEquals(flags, next.getFlags() & flags);
        // This message shows that exit was requested with status 0 and that restartApp caught the
        // resulting exception and logged it.
        assertTrue(log().contains("Exception in restartApp: exit 0"));
    }

    private void assertSentAndClosed(String line) {
        assertTrue(log().contains("game: sent '" + line + "'"));
        assertFalse(bar().isShowing());
    }

    /**
     * Coordinates are in the dialog window. Down and up share one timestamp, forming a tap, and
     * the idle runs any dismissal the tap posted.
     */
    private void tap(float x, float y) {
        View root = bar().getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean keyboardShown() {
        return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
    }

    private Dialog bar() {
        // Assumes the chat bar is the most recently shown dialog.
        return ShadowDialog.getLatestDialog();
    }

    private View listo() {
        ArrayList<View> found = new ArrayList<>();
        // Throws IndexOutOfBoundsException from get(0) if no view with this text is found.
        bar().getWindow().getDecorView().findViewsWithText(found, "Listo", View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private EditText field() {
        // The field is taken to be child 0 of the same parent as the "Listo" button.
        return (EditText) ((ViewGroup) listo().getParent()).getChildAt(0);
    }

    /**
     * Returns the bare messages of the TelviTro tag. contains() then needs an exact message, while
     * toString().contains() matches any substring.
     */
    private List<String> log() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TelviTro")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
