/*
 * Home screen: each start asks for the restaurant's tweet, starts location updates through
 * MapUtility, and wires the logout button. getTweet submits a TweetTask that is given this
 * fragment to a single-thread executor, and setTweet posts the message display onto the main
 * thread through a Handler. The Handler and executor are created in onStart, so setTweet and
 * getTweet need onStart to have run first; onStop shuts the executor down.
 */
package com.caldetro.krungsiam.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.caldetro.krungsiam.MainActivity;
import com.caldetro.krungsiam.R;
import com.caldetro.krungsiam.base.BaseFragment;
import com.caldetro.krungsiam.model.Tweet;
import com.caldetro.krungsiam.util.GeneralSettings;
import com.caldetro.krungsiam.util.MapUtility;
import com.caldetro.krungsiam.webservice.TweetTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class HomeFragment extends BaseFragment {

    private Button logoutButton;
    private TextView tweetText;
    
    private Handler guiThread;
    private ExecutorService wsExecutor;
    private Future<?> wsFutureForTweet;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_fragment, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle("Home");
                
        logoutButton = (Button) getView().findViewById(R.id.logout);
        tweetText = (TextView) getView().findViewById(R.id.tweet);
        
        // A TextView runs a marquee only while it is selected, so this lets a long tweet scroll if
        // the layout sets marquee ellipsizing.
        tweetText.setSelected(true);
        
        // Created on the main thread during onStart, this Handler runs its posted Runnables on
        // that thread, which lets setTweet touch views.
        guiThread = new Handler();
        // A new single-thread executor on each start, so requests run one at a time in order;
        // onStop shuts it down.
        wsExecutor = Executors.newSingleThreadExecutor();
        getTweet();
        
        // Start getting location
        MapUtility.defaultUtility().startGettingLocation(getActivity());
        
        logoutButton.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(View v) {
    			logout();				
    		}
    	});
    }

    private void logout() {
    	// Return to the main screen
        Intent intent = new Intent(getActivity(), MainActivity.class);
        // With CLEAR_TOP, activities above an existing MainActivity in the task are finished, so
        // logout returns to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);      
    }
    
    private void getTweet()
    {
    	// A request that is still pending is cancelled with interruption, so only the latest
    	// request is kept.
    	if (wsFutureForTweet != null)
    	{
    		wsFutureForTweet.cancel(true);
    	}
	    try
	    {
	    	TweetTask tweetTask = new TweetTask(this, GeneralSettings.RESTAURANT_ID);
		    // submit throws RejectedExecutionException once the executor is shut down; that case
		    // is only logged, and no tweet is shown.
		    wsFutureForTweet = wsExecutor.submit(tweetTask);
	    }
	    catch(RejectedExecutionException ree)
	    {
	    	Log.d("KrungSiam", "RejectedExecutionException", ree);
	    }    	
    }
    
    public void setTweet(final Tweet tweet)
	{
		guiThread.post(new Runnable() {
    		@Override
    		public void run() {
    			// A two-character backslash-n in the text becomes a real newline; an empty message
    			// hides the view instead of showing a blank line.
    			String tweetMessage = tweet.getNotification().replace("\\n", "\n");
    			if (tweetMessage.length() > 0) {
    				tweetText.setText(tweetMessage);
    				tweetText.setVisibility(View.VISIBLE);
    			}
    			else {
    				tweetText.setVisibility(View.GONE);
    			}
			}
    	});		
	}    

    @Override
    public void onStop() {
        super.onStop();
        // onStart makes the next executor; a tweet already asked for still arrives.
        wsExecutor.shutdown();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();        
    }    
}
