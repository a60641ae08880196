/*
 * Checks that the application's converters turn Parse rows into the app's workout, comment and
 * user objects. The test writes a user, a workout and a comment to the local server. It reads each
 * row back with a Parse query, hands it to the matching converter on the running application, and
 * compares fields. Owner pointers are fetched with include so that the attached user objects can
 * be filled.
 */
package com.weldanix.sweat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class MyApplicationTest extends AppTest {

    @Test
    public void rowsOnTheServerComeBackAsTheAppsObjects() throws Exception {
        // The running Robolectric application is the app's own MyApplication, so the converters
        // can be called on it directly.
        MyApplication application = (MyApplication) RuntimeEnvironment.getApplication();
        JSONObject owner = LocalServer.createUser("anna", "secret1", "Anna Smith");
        LocalServer.create("Workout", new JSONObject().put("workoutID", "w1").put("workoutTitle", "Hill run")
                .put("workoutDescription", "Ten hills").put("workoutOwnerID", "anna").put("workoutPrivacy", "0")
                .put("workoutDate", "1700000000").put("workoutUploadDate", "1700000100").put("workoutLocation", "Park")
                .put("workoutMediaURL", "0").put("viewCount", 3).put("commentCount", 1)
                .put("workoutTaggedFriends", new org.json.JSONArray(Arrays.asList("ben")))
                .put("workoutOwner", LocalServer.pointer("_User", owner.getString("objectId"))));
        LocalServer.create("Comment", new JSONObject().put("commentID", "c1").put("commentText", "Nice")
                .put("commentOwnerID", "anna").put("commentWorkoutID", "w1").put("commentDate", "1700000200")
                .put("commentOwner", LocalServer.pointer("_User", owner.getString("objectId"))));

        // include fetches the pointed-to owner in the same query, and the attached user's fields
        // checked below depend on that fetched row.
        ParseObject workout = ParseQuery.getQuery("Workout").include("workoutOwner").getFirst();
        WorkoutObject workoutObject = application.getWorkoutObjectFromParseObject(workout);
        assertEquals("Hill run", workoutObject.workoutTitle);
        assertEquals("Park", workoutObject.workoutLocation);
        assertEquals(3, workoutObject.workoutViewCount);
        assertEquals(Arrays.asList("ben"), workoutObject.workoutTaggedFriends);
        // The attached user's username carries the display name given to createUser, not the login
        // ID.
        assertEquals("Anna Smith", workoutObject.attachedUserObject.username);

        ParseObject comment = ParseQuery.getQuery("Comment").include("commentOwner").getFirst();
        CommentObject commentObject = application.getCommentObjectFromParseObject(comment);
        assertEquals("Nice", commentObject.commentText);
        assertEquals("w1", commentObject.commentWorkoutID);
        assertEquals("anna", commentObject.attachedUserObject.userID);

        // This test sets no location or picture, so both expected values come from the user row
        // that createUser stores.
        UserObject userObject = application.getUserObjectFromParseObject(ParseUser.getQuery().getFirst());
        assertEquals("Town of Anna Smith", userObject.userLocation);
        assertTrue(userObject.userImageURL.startsWith("http"));
    }
}
