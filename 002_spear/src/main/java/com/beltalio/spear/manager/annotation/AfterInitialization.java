/*
 * Declares a method-only marker annotation with no elements, retained at runtime so reflection can
 * detect it.
 */
package com.beltalio.spear.manager.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterInitialization {
}
