// Stand-in for App Inventor, the host that loads these extensions: only what they call.
package com.google.appinventor.components.runtime;

import android.view.View;

/** A component shown on the screen through its view, such as an arrangement. */
public abstract class AndroidViewComponent implements Component {
    public abstract View getView();
}
