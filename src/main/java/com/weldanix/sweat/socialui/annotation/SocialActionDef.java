package com.weldanix.sweat.socialui.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

 /**
 * The base annotation definition for creating
 * action values to support social actions.
 *
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.ANNOTATION_TYPE)
public @interface SocialActionDef {

    /**
     * Allowed constants for the annotated annotation; SocialActionIntDef lists 1 to 4, mirroring
     * SocialActionType.
     */
    long[] value() default {};
}
