/*
 * Supplies the 21 cells of the sport picker grid. Each cell is a square label over a drawable
 * chosen by the sport's name. The interests list comes from the caller and is only read here: a
 * cell whose name is in it gets its label hidden when drawn, matching how the grid's click handler
 * marks a selected sport. Cell size comes from the screen width passed in, one third of it per
 * side.
 */
package com.weldanix.sweat;

import android.content.Context;
import android.media.Image;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

class ChooseSportsAdapter extends BaseAdapter
{
    private LayoutInflater inflater=null;
    private Context mContext;
    int width;
    String[] sportsNames;
    /**
     * Held by reference, not copied, so selections the caller makes after construction show up the
     * next time a cell is drawn.
     */
    ArrayList<String> interests;
    Image[] sportsImages;

    public ChooseSportsAdapter(Context context,int widthPassed,ArrayList<String> myInterests)
    {
        mContext = context;
        width = widthPassed;
        interests = myInterests;
        inflater = ( LayoutInflater )context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Array order is grid order. Each name must match a case in getImageResourceID and the
        // strings kept in interests exactly, since both are compared by text.
        sportsNames = new String[21];
        sportsNames[0] = "Track and Field";
        sportsNames[1] = "Triathlon";
        sportsNames[2] = "General Fitness";
        sportsNames[3] = "Australian Football";
        sportsNames[4] = "Basketball";
        sportsNames[5] = "Cricket";
        sportsNames[6] = "Crossfit";
        sportsNames[7] = "Cycling";
        sportsNames[8] = "Field Hockey";
        sportsNames[9] = "Fitness Modeling";
        sportsNames[10] ="Football (American)";
        sportsNames[11] ="Golf";
        sportsNames[12] ="MMA";
        sportsNames[13] ="Olympic Sports";
        sportsNames[14] ="Rugby-Rugby League";
        sportsNames[15] ="Running";
        sportsNames[16] ="Soccer (Football)";
        sportsNames[17] ="Swimming & Diving";
        sportsNames[18] ="Tennis";
        sportsNames[19] ="Weightlifting";
        sportsNames[20] ="Other";

    }
    @Override
    public int getCount() {
        // Always 21, the length of sportsNames.
        return sportsNames.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View rowView;

        // A new cell is inflated on every call and convertView is not reused, so a cell's
        // hidden-label state comes only from the interests check below.
        rowView = inflater.inflate(R.layout.choose_sport_cell, null);
        TextView sportText = (TextView) rowView.findViewById(R.id.chooseSportText);

        ImageView sportImage = (ImageView) rowView.findViewById(R.id.chooseSportImage);

        RelativeLayout.LayoutParams layoutParams;

        // width/3 uses integer division. For example, 1080 px gives rows 360 px tall and labels
        // 360 by 360 px; 1000 px gives 333.
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,width/3);

        rowView.setLayoutParams(layoutParams);
        sportText.setWidth(width/3);
        sportText.setHeight(width/3);

        sportText.setText(sportsNames[position]);
        // Only hides the label. Because each cell is freshly inflated, unselected names keep
        // whatever visibility the layout gives them.
        if(interests.contains(sportsNames[position])){
            sportText.setVisibility(View.INVISIBLE);
        }
        int resourceInt = getImageResourceID(sportsNames[position]);
        sportImage.setImageResource(resourceInt);

        return rowView;

    }

    /**
     * Maps a sport name to its drawable by exact string match. Any name not listed, including
     * "Other", falls through to R.drawable.other.
     */
    public int getImageResourceID(String sportName){
        int resourceID;
        switch(sportName){
            case "Track and Field":
                resourceID = R.drawable.track;
                break;
            case "Triathlon":
                resourceID = R.drawable.tri;
                break;
            case "General Fitness":
                resourceID = R.drawable.general;
                break;
            case "Australian Football":
                resourceID = R.drawable.afl;
                break;
            case "Basketball":
                resourceID = R.drawable.basketball;
                break;
            case "Cricket":
                resourceID = R.drawable.cricket;
                break;
            case "Crossfit":
                resourceID = R.drawable.crossfit;
                break;
            case "Cycling":
                resourceID = R.drawable.cycling;
                break;
            case "Field Hockey":
                resourceID = R.drawable.fieldhockey;
                break;
            case "Fitness Modeling":
                resourceID = R.drawable.fitnessmodel;
                break;
            case "Football (American)":
                resourceID = R.drawable.football;
                break;
            case "Golf":
                resourceID = R.drawable.golf;
                break;
            case "MMA":
                resourceID = R.drawable.mma;
                break;
            case "Olympic Sports":
                resourceID = R.drawable.olympic;
                break;
            case "Rugby-Rugby League":
                resourceID = R.drawable.rugby;
                break;
            case "Running":
                resourceID = R.drawable.running;
                break;
            case "Soccer (Football)":
                resourceID = R.drawable.soccer;
                break;
            case "Swimming & Diving":
                resourceID = R.drawable.swimming;
                break;
            case "Tennis":
                resourceID = R.drawable.tennis;
                break;
            case "Weightlifting":
                resourceID = R.drawable.lifting;
                break;
            default:
                resourceID = R.drawable.other;
                break;
        }

        return resourceID;
    }
}
