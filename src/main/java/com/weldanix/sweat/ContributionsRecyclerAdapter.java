/*
 * Shows one row per third-party project in a RecyclerView, with the project name, its license and
 * its author. These come from three hard-coded lists that share one index order. The getter
 * methods build the lists while the adapter's fields are initialised, and the constructor then
 * loads the two Ubuntu fonts that every view holder applies. onCreateViewHolder inflates a row and
 * wraps it in a holder, and onBindViewHolder fills that holder from the lists at the given
 * position and makes the license button open a web page in a browser.
 */
package com.weldanix.sweat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

// Displays the open source projects in use, along with their respective licenses and authors
public class ContributionsRecyclerAdapter extends RecyclerView.Adapter<ContributionsRecyclerAdapter.ContributionsViewHolder> {
    /**
     * Kept so the license click handler can start the browser activity.
     */
    private Context mContext;

    /**
     * Loaded once in the constructor and read by every view holder, so both are set before
     * RecyclerView asks for the first holder.
     */
    Typeface ubuntuRegular;
    Typeface ubuntuLight;

    /**
     * Field initialisers run before the constructor body, so the three lists are filled as soon as
     * the adapter exists; they are parallel, and entry i of each belongs to the same project.
     */
    private ArrayList<String> authors = getAuthors();
    private ArrayList<String> projects = getProjectNames();
    private ArrayList<String> licenses = getLicenses();

    public ContributionsRecyclerAdapter(Context context) {
        this.mContext = context;

        // Set up typefaces
        this.ubuntuRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-R.ttf");
        this.ubuntuLight = Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-L.ttf");
    }
    // Main view holder class ContributionsRecyclerAdapter
    class ContributionsViewHolder extends RecyclerView.ViewHolder {

        Button projectName;
        Button license;
        TextView author;

        public ContributionsViewHolder(View itemView) {
            super(itemView);
            projectName = (Button)itemView.findViewById(R.id.contributionsProject);
            license = (Button)itemView.findViewById(R.id.contributionsLicense);
            author = (TextView)itemView.findViewById(R.id.contributionsAuthor);

            projectName.setTypeface(ubuntuRegular); author.setTypeface(ubuntuLight);
            license.setTypeface(ubuntuLight);
        }
    }
    @Override
    public ContributionsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the root layout parameters from the XML are dropped; the
        // explicit parameters below make each row fill the list's width and size its height to its
        // content.
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.contributions_cell, null);

        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemView.setLayoutParams(lp);

        ContributionsViewHolder viewHolder = new ContributionsViewHolder(itemView);
        return viewHolder;
    }
    @Override
    public void onBindViewHolder(ContributionsViewHolder contributionsViewHolder, int position) {


        // Final so that the click listener below can capture it.
        final String license = licenses.get(position);
        // All three lists are read at the same position; a list shorter than projects would throw
        // IndexOutOfBoundsException for the last rows.
        String project = projects.get(position);
        String author = authors.get(position);

        contributionsViewHolder.projectName.setText(project);
        contributionsViewHolder.license.setText(license);
        contributionsViewHolder.author.setText(author);
        // Set again on every bind, so a recycled holder drops the listener from the row it showed
        // before.
        contributionsViewHolder.license.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (license == "Apache 2.0") {}
                else if (license == ("MIT")) {}
                // Whatever the license, the click opens the same fixed address in a browser
                // through an ACTION_VIEW intent.
                Uri uriUrl = Uri.parse("http://www.fitness-app.example");
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                mContext.startActivity(launchBrowser);
            }
        });
    }
    @Override
    public int getItemCount() {
        // The row count follows projects only; with 15 entries in each list this gives 15 rows.
        return (null != projects ? projects.size() : 0);
    }


    // List of open source projects used
    public ArrayList<String> getProjectNames() {
        ArrayList<String> projectsList = new ArrayList<>();

        projectsList.add("Roboto Calendar View");
        projectsList.add("Hotchemi Android-Rate");
        projectsList.add("Android-Crop");
        projectsList.add("Picasso");
        projectsList.add("Rounded Image View");
        projectsList.add("Android-Segmented-Control");
        projectsList.add("okHTTP");
        projectsList.add("Exoplayer");
        projectsList.add("Exomedia");
        projectsList.add("android Action-Sheet");
        projectsList.add("Bolts");
        projectsList.add("Parse");
        projectsList.add("Week Date Picker");
        projectsList.add("Android-Parallax-Recyclerview");
        projectsList.add("Branch");

        return projectsList;
    }
    // List of licenses used by the open source projects
    public ArrayList<String> getLicenses() {
        // Needs exactly one entry per project, in the same order as getProjectNames.
        ArrayList<String> licensesList = new ArrayList<>();

        licensesList.add("Apache 2.0");
        licensesList.add("MIT");
        licensesList.add("Apache 2.0");
        licensesList.add("Apache 2.0");
        licensesList.add("Apache 2.0");
        licensesList.add("MIT");
        licensesList.add("Apache 2.0");
        licensesList.add("Apache 2.0");
        licensesList.add("Apache 2.0");
        licensesList.add("MIT");
        licensesList.add("BSD");
        licensesList.add("BSD");
        licensesList.add("MIT");
        licensesList.add("Apache 2.0");
        licensesList.add("MIT");
        return licensesList;
    }
    // List of main project authors
    public ArrayList<String> getAuthors() {
        // Same length and order as the project list, because onBindViewHolder reads it at the
        // project's position.
        ArrayList<String> authorsList = new ArrayList<>();

        authorsList.add("Sam Rivera");
        authorsList.add("Kai Lindqvist ");
        authorsList.add("Jordan Ellis");
        authorsList.add("Robin Hale");
        authorsList.add("Casey Tran");
        authorsList.add("Morgan Pike");
        authorsList.add("Drew Calder");
        authorsList.add("");
        authorsList.add("Avery Stone");
        authorsList.add("Quinnfield");
        authorsList.add("");
        authorsList.add("");
        authorsList.add("Taylor Voss");
        authorsList.add("Riley Marsh");
        authorsList.add("Jamie Frost");
        return authorsList;
    }

}
