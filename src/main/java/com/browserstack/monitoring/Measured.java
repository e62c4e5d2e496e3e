/*
 * Method annotation kept at runtime so reflection can read it; it carries an event, a stage and a
 * hook type that defaults to empty.
 */
package com.browserstack.monitoring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Measured {
    Events event();

    Stage stage();

    String hookType() default "";
}
