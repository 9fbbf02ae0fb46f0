// Stand-in for App Inventor, the host that loads these extensions: only what they call.
package com.google.appinventor.components.common;

public final class ComponentCategory {
    public static final String EXTENSION = "EXTENSION";

    private ComponentCategory() {
    }
}
