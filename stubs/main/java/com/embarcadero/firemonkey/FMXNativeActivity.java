// Stand-in for the FireMonkey runtime's native activity (the Delphi host is not rebuilt here):
// only what the project's files use. The content view holds the form's FormView, as FireMonkey lays it out.
package com.embarcadero.firemonkey;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.embarcadero.firemonkey.form.FormView;

public class FMXNativeActivity extends Activity {
    private FrameLayout contentView;
    private FormView formView;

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
}
