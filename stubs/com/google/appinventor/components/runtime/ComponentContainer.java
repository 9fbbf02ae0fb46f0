// Stand-in for App Inventor, the host that loads these extensions: only what they call.
package com.google.appinventor.components.runtime;

import android.app.Activity;

/** What a component is created in: the screen's activity and the screen itself. */
public interface ComponentContainer {
    Activity $context();

    Form $form();
}
