// Stand-in for App Inventor, the host that loads these extensions: only what they call.
package com.google.appinventor.components.runtime;

/** A block-programmable part of a screen. */
public interface Component {
}
