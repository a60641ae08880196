package com.weldanix.sweat.socialui.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

 /**
 * The list of exposed int/long constants for social action types.
 *
 */
@SocialActionDef({1L, 2L, 3L, 4L})
@Retention(RetentionPolicy.SOURCE)
public @interface SocialActionIntDef {}
