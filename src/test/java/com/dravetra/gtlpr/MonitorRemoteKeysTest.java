/*
 * Sends remote key and text broadcasts as the agent and checks their effect on the form's focused
 * EditText, with MonitorBridge's tracked selection kept equal to the widget's. Keys move and
 * delete whole code points, and arrows collapse a select-all. Text edited outside the remote keys
 * is taken with its own selection. A sender without the permission changes nothing. A focused view
 * that is not an EditText gets select-all as Ctrl+A. With nothing editable focused, keys and text
 * are queued as memo commands.
 */
package com.dravetra.gtlpr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import host.Host;
import host.RemoteAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonitorRemoteKeysTest {
    private GTLprSplashActivity activity;
    private EditText edit;
    private RemoteAgent agent;

    @Before
    public void focusTheFormsEditText() throws Exception {
        activity = Host.launch();
        Host.advance(5000);
        agent = RemoteAgent.install(activity.getApplication(), 0);
        MonitorBridge.initialize(activity);
        edit = activity.getEditText();
        edit.requestFocus();
        shadowOf(activity).setCurrentFocus(edit);
    }

    @After
    public void shutdown() {
        MonitorBridge.shutdown();
        agent.close();
    }

    private void key(final String name) {
        RemoteAgent.sender(activity).sendBroadcast(
                new Intent(MonitorBridge.ACTION_REMOTE_KEY).putExtra("keyName", name));
        // Advancing 1 ms lets the broadcast be delivered before the caller asserts.
        Host.advance(1);
    }

    private void type(final String text) {
        type(RemoteAgent.sender(activity), text);
    }

    private static void type(final Context sender, final String text) {
        sender.sendBroadcast(new Intent(MonitorBridge.ACTION_REMOTE_TEXT).putExtra("textValue", text));
        Host.advance(1);
    }

    /**
     * Checks the widget's text and selection, and that the bridge's own selection record agrees
     * with it.
     */
    private void assertEdit(final String text, final int start, final int end) {
        assertEquals(text, edit.getText().toString());
        assertEquals(start + "-" + end, edit.getSelectionStart() + "-" + edit.getSelectionEnd());
        assertEquals(start + "-" + end,
                MonitorBridge.getRemoteSelectionStart() + "-" + MonitorBridge.getRemoteSelectionEnd());
    }

    @Test
    public void keysMoveAndDeleteWholeCodePointsAndCollapseASelection() {
        // The middle is one code point stored as a surrogate pair, so offset 3 is just after it
        // and Backspace must remove both chars, leaving "ab" with the caret at 1.
        edit.setText("a\uD83D\uDE00b");
        edit.setSelection(3);
        key("Backspace");
        assertEdit("ab", 1, 1);
        type("\uD83D\uDE00");
        // Typing the pair back puts the caret at 3, and ArrowLeft then steps over both chars to 1.
        key("ArrowLeft");
        assertEdit("a\uD83D\uDE00b", 1, 1);
        key("Delete");
        assertEdit("ab", 1, 1);
        key("SelectAll");
        assertEdit("ab", 0, 2);
        // With a selection, ArrowRight collapses it to its end, ArrowLeft to its start, and
        // Backspace deletes it.
        key("ArrowRight");
        assertEdit("ab", 2, 2);
        key("SelectAll");
        key("ArrowLeft");
        assertEdit("ab", 0, 0);
        key("End");
        // Delete at the end of the text changes nothing.
        key("Delete");
        assertEdit("ab", 2, 2);
        key("SelectAll");
        key("Backspace");
        assertEdit("", 0, 0);
    }

    @Test
    public void aTextChangedOutsideTheRemoteKeysIsTakenWithItsOwnSelection() {
        edit.setText("1234");
        edit.setSelection(4);
        // The caret set directly at 4 is used as the starting point; after the text is replaced,
        // the new caret at 1 moves right to 2.
        key("ArrowLeft");
        assertEdit("1234", 3, 3);
        edit.setText("abcdef");
        edit.setSelection(1);
        key("ArrowRight");
        assertEdit("abcdef", 2, 2);
    }

    @Test
    public void anotherAppWithoutThePermissionTypesNothing() throws Exception {
        final PackageInfo other = new PackageInfo();
        other.packageName = "com.example.viewer";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(activity.getPackageManager()).installPackage(other);
        edit.setText("ab");
        edit.setSelection(2);
        // A context for another installed package sends the same broadcast but lacks the
        // permission, so "ab" stays, whereas the agent's own sender appends the x.
        type(activity.createPackageContext(other.packageName, 0), "x");
        assertEquals("ab", edit.getText().toString());
        type("x");
        assertEdit("abx", 3, 3);
    }

    @Test
    public void selectAllReachesAFocusedViewThatIsNoEditTextAsCtrlA() {
        final View view = new View(activity);
        view.setFocusable(true);
        final StringBuilder got = new StringBuilder();
        view.setOnKeyListener((source, keyCode, event) -> {
            got.append(event.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ")
                    .append(keyCode).append(event.isCtrlPressed() ? "+ctrl " : " ");
            return true;
        });
        activity.getContentView().addView(view, 10, 10);
        view.requestFocus();
        shadowOf(activity).setCurrentFocus(view);
        key("SelectAll");
        // Select-all arrives as a key down and a key up of A, both with Ctrl held, and queues no
        // memo command.
        assertEquals("down " + KeyEvent.KEYCODE_A + "+ctrl up " + KeyEvent.KEYCODE_A + "+ctrl ", got.toString());
        assertEquals("", MonitorBridge.pollRemoteMemoCommand());
    }

    @Test
    public void withNoEditTextFocusedKeysAndTextAreQueuedAsMemoCommands() {
        // Hiding the EditText and clearing focus leaves no editable target.
        edit.setVisibility(View.GONE);
        shadowOf(activity).setCurrentFocus(null);
        key("Delete");
        key("PageUp");
        type("x");
        // Commands come out in order as "K|" plus the key name and "T|" plus the text. PageUp is
        // not queued, and an empty string means the queue is empty.
        assertEquals("K|Delete", MonitorBridge.pollRemoteMemoCommand());
        assertEquals("T|x", MonitorBridge.pollRemoteMemoCommand());
        assertEquals("", MonitorBridge.pollRemoteMemoCommand());
    }
}
