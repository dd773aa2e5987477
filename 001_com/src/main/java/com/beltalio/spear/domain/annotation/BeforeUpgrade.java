/*
 * Method-level marker kept at run time so reflection can detect it; it declares no attributes.
 */
package com.beltalio.spear.domain.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BeforeUpgrade {}
