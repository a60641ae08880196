package com.weldanix.sweat;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.parse.ParseUser;

import java.util.ArrayList;

/**
 * Lists the users tagged in a workout, passed in the extra "userList"; a row opens that user.
 */
public class TaggedFriendsView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.follow_lists);

        ImageButton backButton = (ImageButton) findViewById(R.id.follow_lists_left_toolbar);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.follow_lists_title_text)).setText("Tagged Friends");
        findViewById(R.id.followListsActivityIndicator).setVisibility(View.GONE);

        ArrayList<UserObject> userList = getIntent().getParcelableArrayListExtra("userList");
        // The follow buttons start from the signed-in user's stored following list.
        ArrayList<String> followingList = (ArrayList<String>) ParseUser.getCurrentUser().get("userFollowingList");
        if (followingList == null) {
            followingList = new ArrayList<String>();
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.followListsRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new UserRecyclerAdapter(this, followingList, userList,
                (MyApplication) getApplication(), "tagged"));
    }
}
