/*
 * Screen for writing a comment on a workout, with the workout's existing comments shown above the
 * input. While the user types, a text watcher tracks an '@' mention in progress and runs a user
 * search on Parse, showing matches in a list that is hidden again once the mention ends. The
 * upload button looks up the workout on Parse, then saves a Comment object holding the text, the
 * tagged userIDs and an access list for the author and the workout owner. After the save it pushes
 * notifications to tagged users and to the owner, and a confirmation dialog returns RESULT_OK with
 * the launching intent and closes the screen.
 */
package com.weldanix.sweat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddComment extends FragmentActivity
{
	
	/**
	 * Workout being commented on, read from the launching intent. Its workoutID links the comment
	 * and its pushes, and its workoutOwnerID and its attached user's userID decide who is
	 * notified.
	 */
	WorkoutObject passedWorkoutObject;
	Tracker mTracker;
	MyApplication myApplicationPointer;
	/**
	 * UserIDs the current user follows, filled asynchronously by the Follow query in onCreate and
	 * handed to each search adapter. A search that runs before that query returns sees this list
	 * partly or wholly empty.
	 */
	public ArrayList<String> userFollowingArray = new ArrayList<String>();
	
	
	ArrayList<UserObject> searchResultsArray;
	RecyclerView searchListView;
	
	/**
	 * Mention state kept across onTextChanged calls. isSearching is true while an '@' word is
	 * being typed, searchStartIndex is the text position where that word began, and stringIndex is
	 * the start of the word that ends the text.
	 */
	boolean isSearching;
	int searchStartIndex;
	int stringIndex;
	
	EditText commentText;
	RecyclerView commentRecyclerView;
	CommentRecyclerAdapter cAdapter;
	ArrayList<CommentObject> commentList;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_comment_fragment);
		
		MyApplication application = (MyApplication) getApplication();
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("Create Comment");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		
		passedWorkoutObject = getIntent().getParcelableExtra("passedWorkoutObject");
		myApplicationPointer = (MyApplication) getApplication();
		
		
		
		// Loads every Follow row whose 'from' is the current user, newest first, with the 'to'
		// user included so its userID can be read without another fetch. The skip equals the list
		// size, which is zero here because the list starts empty.
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Follow");
		query.whereEqualTo("from", ParseUser.getCurrentUser());
		query.include("to");
		query.setLimit(10000);
		query.setSkip(userFollowingArray.size());
		query.orderByDescending("followSinceDate");
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> followingUsersList, ParseException e) {
				if (e == null) 
				{
					for(int i = 0; i < followingUsersList.size(); i++)
					{
						// Rows whose followed user is missing are passed over.
						if(followingUsersList.get(i).get("to") != null)
						{
							ParseObject user = (ParseObject) followingUsersList.get(i).get("to");
							
							userFollowingArray.add((String) user.get("userID"));
						}
					}
				}
			}
		});
		
		
		
		 searchResultsArray = new ArrayList<UserObject>();
		 
		 ImageButton backButton = (ImageButton) ((Toolbar)findViewById(R.id.toolbar_add_comment)).findViewById(R.id.main_back_toolbar);
		 backButton.setImageResource(R.drawable.back_icon);
    		backButton.setOnClickListener(new View.OnClickListener() 
            {
					@Override
					public void onClick(View v) 
					{
						finish();
					}
            });
		 
		 
		 searchListView = (RecyclerView) findViewById(R.id.addCommentSearchListView);
		 searchListView.setLayoutManager(new LinearLayoutManager(this));
		 
		 searchListView.hasFixedSize();
		 
		 
		 // Existing comments are passed in by the caller and only displayed; the new comment is
		 // not added to this list here.
		 commentList = getIntent().getParcelableArrayListExtra("commentList");
		 commentRecyclerView = (RecyclerView) findViewById(R.id.addCommentRecyclerView);
		 commentRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		 commentRecyclerView.hasFixedSize();
		cAdapter = new CommentRecyclerAdapter(this, commentList);
		commentRecyclerView.setAdapter(cAdapter);
		
		 
		 
		commentText = (EditText) findViewById(R.id.addCommentText);
		Typeface ubuntuRegular = Typeface.createFromAsset(getAssets(),"fonts/Ubuntu-R.ttf");
		commentText.setTypeface(ubuntuRegular);
		
		
		
		commentText.addTextChangedListener(new TextWatcher() 
        {
               @Override
               public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            	   
               }

               @Override
               public void onTextChanged(CharSequence s, int start, int before, int count) 
               {
                   if(s.toString().length() > 0)
                   {
                	   boolean hasFound = false;
                	   // Walks back from the last character. Example: for "hi @jo" the walk starts
                	   // at index 5 ('o'), steps to 4 ('j') and stops at 3 on '@', so the word is
                	   // "@jo". Index 0 always stops the loop.
                	   stringIndex = s.toString().length()-1;
                	   // Walk back to the start of the current word (an '@', a space or the beginning)
                	   do
                	   {
                		   if(s.toString().charAt(stringIndex) == "@".charAt(0))
                		   {
                			   hasFound = true;
                		   }
                		   
                		   else if(s.toString().charAt(stringIndex) == " ".charAt(0))
                		   {
                			   hasFound = true;
                		   }
                		   
                		   else if(stringIndex == 0)
                		   {
                			   hasFound = true;
                		   }
                		   
                		   else
                		   {
                			   stringIndex--;
                		   }
                		   
                	   } while (hasFound == false);
                	   
                	   // A word without '@' is no mention, so searching stops and the list is
                	   // hidden. A word found by stopping on a space never holds '@', so the check
                	   // below ends the search too.
                	   if(!s.toString().substring(stringIndex).contains("@"))
                	   {

                		   isSearching = false;
               			searchListView.setVisibility(View.INVISIBLE);
                	   }
                	   
                	   if(s.toString().substring(stringIndex).contains(" "))
                	   {
                		   isSearching = false;
             			   searchListView.setVisibility(View.INVISIBLE);
                	   }
                	   

                	   
                	   
                	   
                	   // start is where the change began, so text longer than start means
                	   // characters were inserted there. Deleting the final character therefore
                	   // neither starts nor refreshes a search.
                	   if(s.length() > start)
                	   {

                		   if(s.toString().substring(stringIndex).contains("@") && !isSearching)
                		   {
                			   // Records the position where the '@' was typed. The search term is
                			   // everything after it to the end of the text, so for "hi @jo" with
                			   // the '@' typed at 3 the term is "jo". Typing the '@' only shows
                			   // the list; the first query runs on the next character.
                			   searchStartIndex = start;
                			   isSearching = true;
                			   
                			   searchListView.setVisibility(View.VISIBLE);
                		   }
                		   else if(isSearching)
                		   {
                  			 // Matches users whose userID contains the term, or whose lowercase
                  			 // display name contains the lowercased term, leaving out the current
                  			 // user in each branch. The combined query returns at most 15 non-fake
                  			 // users, most-followed first.
                  			 ParseQuery<ParseUser> queryUserID = ParseUser.getQuery();
          		                queryUserID.whereContains("userID", s.toString().substring(searchStartIndex+1));
          		                queryUserID.whereNotEqualTo("userID", ParseUser.getCurrentUser().get("userID"));

          		             
               		             ParseQuery<ParseUser> queryUsername = ParseUser.getQuery();

          		                queryUsername.whereNotEqualTo("userDisplayNameLowercase", ParseUser.getCurrentUser().get("userDisplayNameLowercase"));
          		                queryUsername.whereContains("userDisplayNameLowercase", s.toString().substring(searchStartIndex+1).toLowerCase());

               		             
               		             
               		             
               		             List<ParseQuery<ParseUser>> queries = new ArrayList<ParseQuery<ParseUser>>();
               		             queries.add(queryUserID);
               		             queries.add(queryUsername);
               		             
               		             ParseQuery<ParseUser> userSearchQuery = ParseQuery.or(queries);
               		             userSearchQuery.orderByDescending("followerCount");
               		             userSearchQuery.setLimit(15);
               		             userSearchQuery.whereNotEqualTo("isFake", 1);
               		             userSearchQuery.findInBackground(new FindCallback<ParseUser>() {
               		             public void done(List<ParseUser> recommendedUsersList, ParseException e) {
               		             // Each response replaces the previous matches in the shared list.
               		             searchResultsArray.clear();
               		             if (e == null) 
               		             {
               		            	 
               		            	for(int i = 0; i < recommendedUsersList.size(); i++)
               		            	{

               		            		ParseObject user = recommendedUsersList.get(i);
               		            		UserObject tempUser = myApplicationPointer.getUserObjectFromParseObject(user);
               		            		
               		            		
               		            		searchResultsArray.add(tempUser);
               		            	}

               		            	
               		            	// A new adapter is built for each successful response, in "add
               		            	// comment" mode, and is given the followed userIDs.
               		            	UserRecyclerAdapter rAdapter = new UserRecyclerAdapter(AddComment.this, userFollowingArray, searchResultsArray, myApplicationPointer, "add comment");
               		        		searchListView.setAdapter(rAdapter);

               		             } else {
               		             // Something went wrong.
               		             Log.d("score", "Error: " + e.getMessage());
               		             }
               		             }
               		              });	                		   
                		   }
                	   }

                   }
                   else
                   {
	                		 // Clearing the field ends any mention and hides the search list.
	                		 isSearching = false;
	                		 searchListView.setVisibility(View.INVISIBLE);
                   }
               }

               @Override
               public void afterTextChanged(final Editable s) 
               {
            	   
               }
        });
		
		
		
		final ImageView commentButton = (ImageView) findViewById(R.id.addCommentUpload);
		commentButton.setOnClickListener(new View.OnClickListener() 
        {
				@Override
				public void onClick(View v) 
				{
					
					// Spaces, newlines and tabs are stripped only for this test; the text is saved
					// as typed.
					if(!(commentText.getText().toString().replace(" ", "").replace("\n", "").replace("\t","").equals("")))
					{
						// The non-cancellable dialog and the disabled button stop a second post
						// while this one is in flight. Both are restored in the callbacks below.
						final ProgressDialog mDialog;
						mDialog = new ProgressDialog(AddComment.this);
						mDialog.setMessage("Posting comment...");
						mDialog.setCancelable(false);
						mDialog.show();
						commentButton.setEnabled(false);
		
						// The Workout row is fetched with its owner included. The owner is needed
						// for write access on the comment, and the row itself is stored as
						// commentWorkout.
						ParseQuery<ParseObject> query = ParseQuery.getQuery("Workout");
						query.whereEqualTo("workoutID", passedWorkoutObject.workoutID);
						query.include("workoutOwner");
						query.findInBackground(new FindCallback<ParseObject>() {
							public void done(List<ParseObject> userToFollowList, ParseException e) {
							if (e == null) 
							{
								if(userToFollowList.get(0).get("workoutOwner") != null)
								{
									final ParseObject comment = new ParseObject("Comment");
									
									// Anyone may read the comment; only its author and the workout
									// owner have write access.
									ParseACL acl = new ParseACL();
									
									acl.setPublicReadAccess(true);
									acl.setPublicWriteAccess(false);
									acl.setWriteAccess(ParseUser.getCurrentUser(), true);
									acl.setWriteAccess((ParseUser) userToFollowList.get(0).get("workoutOwner"), true);

									comment.setACL(acl);
									
									
									// commentID is the SHA-256 hex of the workout's attached
									// userID followed by the current time in milliseconds. For
									// example, userID "amy" at time 123 hashes "amy123" into a
									// 64-character uppercase hex string.
									String userIDAndTimestamp = String.format("%s%s", passedWorkoutObject.attachedUserObject.userID,String.valueOf(System.currentTimeMillis()));
				
									comment.put("commentID", getHash(userIDAndTimestamp));
									comment.put("commentOwnerID", ParseUser.getCurrentUser().get("userID"));
									
									comment.put("commentText", commentText.getText().toString());
									comment.put("commentWorkoutID", passedWorkoutObject.workoutID);
									comment.put("commentOwner", ParseUser.getCurrentUser());
									comment.put("commentWorkout", userToFollowList.get(0));
									// The date is stored as whole seconds in a string, unlike the
									// millisecond value used in the ID.
									comment.put("commentDate", String.valueOf(System.currentTimeMillis()/1000));
									
									String s = commentText.getText().toString();
									final ArrayList<String> taggedUsers = new ArrayList<String>();
									// Tags are the words, split on single spaces, that start with
									// '@', stored without the '@'. "nice @amy @bob!" gives ["amy",
									// "bob!"]: punctuation stays, and words separated only by
									// newlines are not split apart.
									for(String st: s.split(" "))
									{
									    if(st.startsWith("@"))
									    {
									    	taggedUsers.add(st.substring(1));
									    }
									}		
		
									comment.put("taggedUsers", taggedUsers);

									
									comment.saveInBackground(new SaveCallback() 
									{
										@Override
										public void done(ParseException e) 
										{
											// Runs on success and failure alike. On failure
											// nothing more happens, so the user can post again.
											commentButton.setEnabled(true);
											
											mDialog.hide();
											if(e == null)
											{
												
												
												
												// Tagged users are reached through installations
												// whose userID is in the tag list. The payload
												// carries the alert text, a badge increment, a sound
												// and the workoutID.
												String displayname = (String) ParseUser.getCurrentUser().get("userDisplayName");
												final ParseQuery<ParseInstallation> pushQueryTagged = ParseInstallation.getQuery();
												pushQueryTagged.whereContainedIn("userID", taggedUsers);
												ParsePush pushTagged = new ParsePush();
												pushTagged.setQuery(pushQueryTagged); // Set our Installation query
												
												
												JSONObject data;
												try 
												{
													data = new JSONObject();
													data.put("alert", displayname + " tagged you in a comment!");
													data.put("badge", "Increment");
													data.put("sound", "sweat_drop.caf");
													data.put("workoutID", passedWorkoutObject.workoutID);
													pushTagged.setData(data);							 
													pushTagged.sendInBackground();
												} catch (JSONException e1) 
												{
													e1.printStackTrace();
												}
												
												
												
												final ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
												pushQuery.whereEqualTo("userID", passedWorkoutObject.workoutOwnerID);
												
												
												// The owner is not notified when the commenter is
												// the workout's attached user.
												if(!((String)ParseUser.getCurrentUser().get("userID")).equals(passedWorkoutObject.attachedUserObject.userID))
												{
													ParsePush push = new ParsePush();
													push.setQuery(pushQuery); // Set our Installation query
													
													
													JSONObject data2;
													try 
													{
														data2 = new JSONObject();
														data2.put("alert", displayname + " commented on your workout!");
														data2.put("badge", "Increment");
														data2.put("sound", "sweat_drop.caf");
														data2.put("workoutID", passedWorkoutObject.workoutID);
														push.setData(data2);							 
														push.sendInBackground();
													} catch (JSONException e1) 
													{
														e1.printStackTrace();
													}
												}

												
												// The keyboard is hidden from the focused view
												// before the confirmation dialog appears.
												InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
												inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
												

												 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddComment.this);

										         alertDialogBuilder.setMessage("Comment Posted!");
										         alertDialogBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() 
										         {
										                 @Override
										                 public void onClick(DialogInterface arg0, int arg1) 
										                 {
										                		// The launching intent is sent back as the result,
										                		// so the caller sees RESULT_OK.
										                		Intent returnIntent = getIntent();
										                		setResult(RESULT_OK, returnIntent);
																finish();
										                 }
										         });

										         
										         AlertDialog alertDialog = alertDialogBuilder.create();
										         alertDialog.show();
												
												
												
											}
										}
									});
								}
								else
								{
									// When the workout has no owner, the comment is not saved and
									// the upload button stays disabled.
									mDialog.hide();
								}
							} 
							else 
							{
								commentButton.setEnabled(true);
								mDialog.hide();
							}
							}
						});
						
					}
					else
					{
						Toast.makeText(AddComment.this, "Comment can not be blank!", Toast.LENGTH_SHORT).show();
					}
					
				}
        });
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{ 
	    // Every menu item, the toolbar home button included, acts as back.
	    onBackPressed();
	    return true;
	}
	
	@Override
    public void onBackPressed() 
    {
		// Finishing without setResult leaves the caller with RESULT_CANCELED.
		finish();
    }
	
	/**
	 * Hashes the string's bytes, in the platform charset, with SHA-256 and formats the digest as
	 * uppercase hex, zero-padded to two digits per byte. 32 bytes give the pattern "%064X", so
	 * leading zero bytes are kept, and the BigInteger is built as positive so no minus sign
	 * appears.
	 */
	public String getHash(String password) 
	{
	    MessageDigest digest = null;
		try 
		{
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e1) 
		{
			e1.printStackTrace();
		}
	    digest.reset();
	    return String.format("%0" + (digest.digest(password.getBytes()).length*2) + "X", new BigInteger(1, digest.digest(password.getBytes())));
	}
}
