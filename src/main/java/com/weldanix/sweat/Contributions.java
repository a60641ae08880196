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
        setContentView(R.layout.follow_lists);

        ImageButton backButton = (ImageButton) findViewById(R.id.follow_lists_left_toolbar);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.follow_lists_title_text)).setText("Contributions");
        findViewById(R.id.followListsActivityIndicator).setVisibility(View.GONE);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.followListsRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new ContributionsRecyclerAdapter(this));
    }
}
