package com.weldanix.sweat.socialui.util;

import com.weldanix.sweat.socialui.annotation.SocialActionIntDef;

 /**
 * The callback handler for handling SocialAction matches.
 *
 */
public interface SocialActionCallback {

    /**
     * matchType takes only the values listed in SocialActionIntDef, 1 to 4.
     */
    void onMatch(@SocialActionIntDef int matchType, String match);
}
