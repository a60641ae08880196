package com.weldanix.sweat;

import android.app.Activity;
import android.os.Bundle;

import com.parse.ParseUser;

import java.util.ArrayList;

/**
 * Lists the users tagged in a workout, passed in the extra "userList"; a row opens that user.
 */
public class TaggedFriendsView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<UserObject> userList = getIntent().getParcelableArrayListExtra("userList");
        // The follow buttons start from the signed-in user's stored following list.
        ArrayList<String> followingList = (ArrayList<String>) ParseUser.getCurrentUser().get("userFollowingList");
        if (followingList == null) {
            followingList = new ArrayList<String>();
        }
        Contributions.listScreen(this, "Tagged Friends").setAdapter(new UserRecyclerAdapter(this, followingList, userList,
                (MyApplication) getApplication(), "tagged"));
    }
}
