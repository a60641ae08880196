package com.weldanix.sweat.socialui.util;

 /**
 * The Different SocialAction types that can be represented.
 *
 */
public interface SocialActionType {

    /**
     * Keep in step with SocialActionIntDef's list; add new values to both.
     */
    int HASH_TAG = 1;
    int MENTION = 2;
    int EMAIL = 3;
    int URL = 4;
}
