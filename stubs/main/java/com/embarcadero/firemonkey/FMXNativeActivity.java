// Stand-in for the FireMonkey runtime's native activity (the Delphi host is not rebuilt here):
// only what the project's files use. The content view holds the form's FormView, as FireMonkey lays it out,
// and, once a text field of the form has the focus, the native EditText that FireMonkey shows for it.
package com.embarcadero.firemonkey;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.embarcadero.firemonkey.form.FormView;

public class FMXNativeActivity extends Activity {
    private FrameLayout contentView;
    private FormView formView;
    private EditText editText;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentView = new FrameLayout(this);
        formView = new FormView(this);
        contentView.addView(formView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(contentView);
    }

    public ViewGroup getContentView() {
        return contentView;
    }

    public FormView getFormView() {
        return formView;
    }

    /** The native edit of the focused text field: shown over the form on the first call, then kept. */
    public EditText getEditText() {
        if (editText == null) {
            editText = new EditText(this);
            editText.setSingleLine(true);
            contentView.addView(editText, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return editText;
    }
}
