/*
 * Defines a Spring qualifier annotation for fields and parameters, kept at runtime, that selects
 * the bean qualified as flowBuilderBase.
 */
package com.beltalio.spear.businesslogic.flow.qualifiers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.beans.factory.annotation.Qualifier;

@Qualifier("flowBuilderBase")
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface Base {
}
