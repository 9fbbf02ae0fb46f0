// Stand-in for App Inventor, the host that loads these extensions: only what they call.
package com.google.appinventor.components.runtime;

/** The companion's screen, used while an app is being built. */
public class ReplForm extends Form {
}
