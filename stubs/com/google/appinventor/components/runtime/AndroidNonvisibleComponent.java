// Stand-in for App Inventor, the host that loads these extensions: only what they call.
package com.google.appinventor.components.runtime;

/** A component that has no view of its own. */
public abstract class AndroidNonvisibleComponent implements Component {
    protected final Form form;

    protected AndroidNonvisibleComponent(Form form) {
        this.form = form;
    }
}
