// Stand-in for App Inventor, the host that loads these extensions: only what they call.
package com.google.appinventor.components.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DesignerComponent {
    int version();

    String description() default "";

    String category();

    boolean nonVisible() default false;

    String helpUrl() default "";

    String iconName() default "";
}
