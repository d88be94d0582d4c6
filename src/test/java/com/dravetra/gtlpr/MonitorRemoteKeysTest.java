package com.dravetra.gtlpr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonitorRemoteKeysTest {
    private GTLprSplashActivity activity;
    private EditText edit;

    @Before
    public void focusTheFormsEditText() {
        activity = Host.launch();
        Host.advance(5000);
        MonitorBridge.initialize(activity);
        edit = activity.getEditText();
        edit.requestFocus();
        shadowOf(activity).setCurrentFocus(edit);
    }

    @After
    public void shutdown() {
        MonitorBridge.shutdown();
    }

    private void key(final String name) {
        activity.sendBroadcast(new Intent(MonitorBridge.ACTION_REMOTE_KEY).putExtra("keyName", name));
        Host.advance(1);
    }

    private void type(final String text) {
        activity.sendBroadcast(new Intent(MonitorBridge.ACTION_REMOTE_TEXT).putExtra("textValue", text));
        Host.advance(1);
    }

    private void assertEdit(final String text, final int start, final int end) {
        assertEquals(text, edit.getText().toString());
        assertEquals(start + "-" + end, edit.getSelectionStart() + "-" + edit.getSelectionEnd());
        assertEquals(start + "-" + end,
                MonitorBridge.getRemoteSelectionStart() + "-" + MonitorBridge.getRemoteSelectionEnd());
    }

    @Test
    public void keysMoveAndDeleteWholeCodePointsAndCollapseASelection() {
        edit.setText("a\uD83D\uDE00b");
        edit.setSelection(3);
        key("Backspace");
        assertEdit("ab", 1, 1);
        type("\uD83D\uDE00");
        key("ArrowLeft");
        assertEdit("a\uD83D\uDE00b", 1, 1);
        key("Delete");
        assertEdit("ab", 1, 1);
        key("SelectAll");
        assertEdit("ab", 0, 2);
        key("ArrowRight");
        assertEdit("ab", 2, 2);
        key("SelectAll");
        key("ArrowLeft");
        assertEdit("ab", 0, 0);
        key("End");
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
        key("ArrowLeft");
        assertEdit("1234", 3, 3);
        edit.setText("abcdef");
        edit.setSelection(1);
        key("ArrowRight");
        assertEdit("abcdef", 2, 2);
    }

    @Test
    public void withNoEditTextFocusedKeysAndTextAreQueuedAsMemoCommands() {
        edit.setVisibility(View.GONE);
        shadowOf(activity).setCurrentFocus(null);
        key("Delete");
        key("PageUp");
        type("x");
        assertEquals("K|Delete", MonitorBridge.pollRemoteMemoCommand());
        assertEquals("T|x", MonitorBridge.pollRemoteMemoCommand());
        assertEquals("", MonitorBridge.pollRemoteMemoCommand());
    }
}
