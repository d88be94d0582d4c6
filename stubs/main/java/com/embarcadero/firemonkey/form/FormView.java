// Stand-in for the FireMonkey runtime's form view: the SurfaceView that the Delphi form is drawn on.
package com.embarcadero.firemonkey.form;

import android.content.Context;
import android.view.SurfaceView;

public class FormView extends SurfaceView {
    public FormView(final Context context) {
        super(context);
    }
}
