/*
 * Screen for choosing which users to tag, returning the chosen userIDs to the caller. It starts
 * from the list passed in, shows those users and lets a tap remove one. Typing in the search view
 * schedules a search 250 ms after the last change. That search runs an OR query on userID and
 * display name, then loads the current user's follows before showing results, where a tap toggles
 * a user's tag and colours the row. Leaving by back, by the toolbar button or by a menu item
 * returns the list, with a single empty string standing for no tags.
 */
package com.weldanix.sweat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class AddTaggedFriend extends FragmentActivity
{

	/**
	 * Rows of the initial tagged-users list. A tap removes a row from here and its userID from
	 * taggedFriendsArray; search results use a separate local list.
	 */
	public ArrayList<UserObject> searchResultsArray = new ArrayList<UserObject>();
	public ArrayList<String> userFollowingArray = new ArrayList<String>();
	/**
	 * UserIDs chosen for tagging, returned as this screen's result. It may arrive holding a single
	 * empty string, the placeholder this screen itself returns for no tags.
	 */
	public ArrayList<String> taggedFriendsArray = new ArrayList<String>();
	MyApplication myApplicationPointer;
	
	Tracker mTracker;
	
	/**
	 * Debounce state. delayRunnable searches for delaySearchString as it stands when the runnable
	 * runs, so only the latest text is searched.
	 */
	public Runnable delayRunnable;
	public Handler myHandler;
	public String delaySearchString;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_tagged_friend_layout); 
		
		MyApplication application = (MyApplication) getApplication();
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("Add Tagged Friend");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		myApplicationPointer = (MyApplication) getApplication();
		
		ImageButton backButton = (ImageButton) findViewById(R.id.main_back_toolbar);
		backButton.setImageResource(R.drawable.back_icon);
		backButton.setOnClickListener(new View.OnClickListener() 
        {
				@Override
				public void onClick(View v) 
				{
					onBackPressed();
				}
        });
		
		
		
		// An empty incoming list leaves the field's own empty list in place. Otherwise the
		// caller's list is taken and edited directly.
		if(getIntent().getStringArrayListExtra("taggedFriendsArray").size() != 0)
		{
		taggedFriendsArray = getIntent().getStringArrayListExtra("taggedFriendsArray");
		}
		
		if(taggedFriendsArray.size() != 0)
		{
			 // Users named in the list are fetched by userID, leaving out fake ones, in whatever
			 // order the server returns.
			 ParseQuery<ParseUser> queryTaggedFriends = ParseUser.getQuery();
			 queryTaggedFriends.whereContainedIn("userID", taggedFriendsArray);
			 queryTaggedFriends.whereNotEqualTo("isFake", 1);
			 queryTaggedFriends.findInBackground(new FindCallback<ParseUser>() 
                     {
                     public void done(List<ParseUser> recommendedUsersList, ParseException e) 
                     {
                    	 if (e == null) 
                    	 {
                    		 for(int i = 0; i < recommendedUsersList.size(); i++)
       		            	{

       		            		ParseObject taggedUser = recommendedUsersList.get(i);
       		            		UserObject tempUser = myApplicationPointer.getUserObjectFromParseObject(taggedUser);
       		            		
       		            		searchResultsArray.add(tempUser);
       		            	}
							
       		            ListView searchListView = (ListView) findViewById(R.id.addTaggedFriendListView);
          		        // The adapter shares searchResultsArray, so removing a row and notifying
          		        // redraws the list without that user.
          		        final UserArrayAdapter adapter = new UserArrayAdapter(AddTaggedFriend.this, "Tagged Friends",  R.layout.user_cell, searchResultsArray, userFollowingArray, (MyApplication) getApplication());
          		        searchListView.setAdapter(adapter);
          		        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    			        {
    			            @Override
    			            public void onItemClick(AdapterView<?> parent, final View view,
    			                int position, long id) 
    			            {
    			            	// The no-results row stands for no user. A row is untagged by its
    			            	// userID, as the server's order differs from taggedFriendsArray's.
    			            	if (position < searchResultsArray.size()) {
    			            		taggedFriendsArray.remove(searchResultsArray.remove(position).userID);
    			            		adapter.notifyDataSetChanged();
    			            	}
    			            }
    			        });
                    }
                    }
                     });
		}
	 
	 myHandler = new Handler();
        delayRunnable = new Runnable() {
                @Override
                public void run() {
                    searchString(delaySearchString);
                }
        };
	 
		
		
		final SearchView search = (SearchView) findViewById(R.id.addTaggedFriendSearch);
		search.setQueryHint(getString(R.string.search_for_users));
		// Returning true from onClose keeps the search view from clearing and closing itself.
		search.setOnCloseListener(new SearchView.OnCloseListener() {
				@Override
				public boolean onClose() 
				{
			        return true;
				}
        });
		search.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() 
		 {     
		     public void onFocusChange(View v, boolean hasFocus) 
		     {
		     }
		 });
        
        
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
            	 // Submitting stores the text but schedules nothing, so a submit on its own does
            	 // not search.
            	 delaySearchString = query;

                  return false;
            }
            @Override        
            public boolean onQueryTextChange(String newText) {
            	 delaySearchString = newText;
            	 // Debounce: search only once typing has paused
                    myHandler.removeCallbacks(delayRunnable);    
            myHandler.postDelayed(delayRunnable, 250); 

            return false;
            }
        });
	}
	
	
	
	
	
	
    public void searchString(String searchString)
     {
     	// An empty query does nothing and leaves the current list on screen.
     	if(!searchString.equals(""))
     	{
     		// This local list shadows the field, so the tap handler below works on search results
     		// and leaves the initial tagged rows alone.
     		final ArrayList<UserObject> searchResultsArray = new ArrayList<UserObject>();
     		 ParseQuery<ParseUser> queryUserID = ParseUser.getQuery();
            ParseQuery<ParseUser> queryUsername = ParseUser.getQuery();
     		                queryUserID.whereContains("userID", searchString);
     		                queryUsername.whereContains("userDisplayNameLowercase", searchString.toLowerCase());
               		             
               		             
               		             
               		List<ParseQuery<ParseUser>> queries = new ArrayList<ParseQuery<ParseUser>>();
              		queries.add(queryUserID);
              		queries.add(queryUsername);
              		
             		// Matches users whose userID contains the text, or whose lowercase display
             		// name contains it lowercased. The query returns at most 15 non-fake users,
             		// most-followed first; the current user is not left out here.
             		ParseQuery<ParseUser> userSearchQuery = ParseQuery.or(queries);
              		userSearchQuery.orderByDescending("followerCount");
              		userSearchQuery.setLimit(15);
              		userSearchQuery.whereNotEqualTo("isFake", 1);
              		userSearchQuery.findInBackground(new FindCallback<ParseUser>() 
              		        {
						      public void done(List<ParseUser> recommendedUsersList, ParseException e) 
						      {
               		             if (e == null) 
               		             {
               		            	for(int i = 0; i < recommendedUsersList.size(); i++)
               		            	{
											                		            		
               		            		ParseObject workoutOwner = recommendedUsersList.get(i);
               		            		UserObject tempUser = myApplicationPointer.getUserObjectFromParseObject(workoutOwner);
               		            		
               		            		
               		            		searchResultsArray.add(tempUser);
               		            	}
               		            	
               		            	
									
									
               		            	// The follow list is loaded after the search, and the results
               		            	// are shown only once it returns. Its userIDs are appended to
               		            	// the shared userFollowingArray on every search, and if this
               		            	// query fails the results are not shown.
               		            	ParseQuery<ParseObject> query = ParseQuery.getQuery("Follow");
               		         		query.whereEqualTo("from", ParseUser.getCurrentUser());
               		         		query.include("to");
               		         		query.setLimit(10000);
               		         		query.findInBackground(new FindCallback<ParseObject>() {
               		         		public void done(List<ParseObject> followingUsersList, ParseException e) {
               		         		if (e == null) 
               		         		{
               		    							
               		    			for(int i = 0; i < followingUsersList.size(); i++)
               		    			{
               		    				if(followingUsersList.get(i).get("to") != null)
               		    				{
               		    					ParseObject user = (ParseObject) followingUsersList.get(i).get("to");
               		    					
               		    					userFollowingArray.add((String) user.get("userID"));
               		    				}
               		    			}
               		    			
	               		    			
	               		    			ListView searchListView = (ListView) findViewById(R.id.addTaggedFriendListView);
	               		                final UserArrayAdapter adapter = new UserArrayAdapter(AddTaggedFriend.this, "Search",  R.layout.user_cell, searchResultsArray, userFollowingArray, (MyApplication) getApplication());
	               		                searchListView.setAdapter(adapter);
               		                searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
               			            {
								            		 			            @Override
               			            		 			            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) 
               			            		 			            {
								            		 			            		 			          	// The no-results row stands for no user.
								            		 			            		 			          	if(position >= searchResultsArray.size())
								            		 			            		 			          	{
								            		 			            		 			          		return;
								            		 			            		 			          	}
								            		 			            		 			          	// A tap toggles the user's tag: the row turns green
								            		 			            		 			          	// when tagged and white when untagged.
								            		 			            		 			          	if(taggedFriendsArray.contains(searchResultsArray.get(position).userID))
               			            		 							            		 			          	{
               			            		 							            		 			          	taggedFriendsArray.remove(searchResultsArray.get(position).userID);
               			            		 							            		 						view.setBackgroundColor(getResources().getColor(android.R.color.white));
               			            		 							            		 			          	}
               			            		 							            		 			          	else
               			            		 							            		 			          	{
               			            		 							            		 			          	taggedFriendsArray.add(searchResultsArray.get(position).userID); 
               			            		 							            		 			          	
               			            		 							            		 			          	// When the list came in as the empty-string
               			            		 							            		 			          	// placeholder, the first real tag drops it. For
               			            		 							            		 			          	// example, [""] plus "amy" becomes ["", "amy"], then
               			            		 							            		 			          	// ["amy"].
               			            		 							            		 			          	if(taggedFriendsArray.get(0).equals(""))
			 							            		 									            		 			          		{
			 							            		 									            		 			          			taggedFriendsArray.remove("");
			 							            		 									            		 			          		}
               			            		 							            		 						view.setBackgroundColor(getResources().getColor(android.R.color.holo_green_light));
               			            		 							            		 			          	}
               			            		 			            }
               			            });
               		         		}
               		         		}
               		         		});
							
               		             } 
               		            
               		            
               		            
               		            
               		             else {
               		             // Something went wrong.
               		             Log.d("score", "Error: " + e.getMessage());
               		             }
               		             }
               		              });	                		   
                		   
                	   
     	}
     }
     
     
     
 	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{ 
	    // Any menu item acts as back, so it too returns the tag list.
	    onBackPressed();
	    return true;
	}
	
	@Override
    public void onBackPressed() 
    {
			// The list always goes back non-empty, under the extra key "3": an empty list becomes
			// [""].
			Intent resultIntent = new Intent();
			
			if(taggedFriendsArray.size() == 0)
			{
				taggedFriendsArray.add("");
			}
			
			
			resultIntent.putExtra("3", taggedFriendsArray);
			
				
			setResult(RESULT_OK, resultIntent);
			finish();
    }
	
	
	
	
}
