// Stand-in for App Inventor, the host that loads these extensions: only what they call.
package com.google.appinventor.components.runtime;

/** Hands a component's event to the screen that holds it. */
public final class EventDispatcher {
    private EventDispatcher() {
    }

    public static void dispatchEvent(Component component, String eventName, Object... args) {
        ((AndroidNonvisibleComponent) component).form.dispatchEvent(component, eventName, args);
    }
}
