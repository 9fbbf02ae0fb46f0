// Stand-in for App Inventor, the host that loads these extensions: only what they call.
package com.google.appinventor.components.runtime;

import android.app.Activity;

/**
 * A screen: an activity that holds its components and receives each event they dispatch. An app's
 * screen overrides dispatchEvent to run its event blocks.
 */
public class Form extends Activity implements ComponentContainer {
    @Override
    public Activity $context() {
        return this;
    }

    @Override
    public Form $form() {
        return this;
    }

    public void dispatchEvent(Component component, String eventName, Object... args) {
    }
}
