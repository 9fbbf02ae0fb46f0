// Stand-in for App Inventor, the host that loads these extensions: only what they call.
package com.google.appinventor.components.common;

public final class PropertyTypeConstants {
    public static final String PROPERTY_TYPE_ASSET = "asset";
    public static final String PROPERTY_TYPE_BOOLEAN = "boolean";
    public static final String PROPERTY_TYPE_COLOR = "color";
    public static final String PROPERTY_TYPE_INTEGER = "integer";
    public static final String PROPERTY_TYPE_STRING = "string";

    private PropertyTypeConstants() {
    }
}
