/*
 * Marks a type, method or field with an integer version value; the annotation is kept in class
 * files but is not available through reflection at run time.
 */
package com.torbedor.iReader.reject;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解工具-版本号
 */
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.CLASS)
@Documented
public @interface VersionCode {

    int value() default 72603;

}
