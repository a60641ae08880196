package com.weldanix.sweat.socialui.util;

 /**
 * The SocialActionHandler interface is to be used by objects that wish to be able to handle
 * the different actions provided.
 *
 */
public interface SocialActionHandler {

    /**
     * One method per SocialActionType value; a new type needs one here.
     */
    void handleHashtag(String hashtag);

    void handleMention(String mention);

    void handleEmail(String email);

    void handleUrl(String url);

}
