package com.weldanix.sweat;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Lists the open source projects the app uses, started from Settings.
 */
public class Contributions extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listScreen(this, "Contributions").setAdapter(new ContributionsRecyclerAdapter(this));
    }

    /**
     * Shows follow_lists as a plain list under a title and a back button, and returns the list.
     */
    static RecyclerView listScreen(final Activity activity, String title) {
        activity.setContentView(R.layout.follow_lists);
        ImageButton backButton = (ImageButton) activity.findViewById(R.id.follow_lists_left_toolbar);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        ((TextView) activity.findViewById(R.id.follow_lists_title_text)).setText(title);
        activity.findViewById(R.id.followListsActivityIndicator).setVisibility(View.GONE);
        RecyclerView recyclerView = (RecyclerView) activity.findViewById(R.id.followListsRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        return recyclerView;
    }
}
