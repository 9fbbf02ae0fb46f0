// Stand-in for App Inventor, the host that loads these extensions: only what they call.
package com.google.appinventor.components.runtime.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/** A list as the blocks see it. */
public class YailList extends ArrayList<Object> {
    private YailList(Collection<?> items) {
        super(items);
    }

    public static YailList makeList(Collection<?> items) {
        return new YailList(items);
    }

    public static YailList makeList(Object[] items) {
        return new YailList(Arrays.asList(items));
    }
}
