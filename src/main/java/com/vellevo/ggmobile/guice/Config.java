/*
 * Binding annotation that marks where the @Config-bound VellevoConfig is wanted; runtime retention
 * lets Guice read it on fields, parameters and methods.
 */
package com.vellevo.ggmobile.guice;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
@BindingAnnotation
public @interface Config {
}
