/*
 * Reward screen after login: each start sets the title, finds the tweet view, creates a
 * main-thread Handler and a single-thread executor, and starts location updates through
 * MapUtility. It submits no request of its own; setTweet posts the message onto the main thread,
 * showing the text or hiding the view when it is empty. Because guiThread is assigned in onStart,
 * setTweet needs onStart to have run first.
 */
package com.caldetro.krungsiam.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldetro.krungsiam.MainActivity;
import com.caldetro.krungsiam.R;
import com.caldetro.krungsiam.base.BaseFragment;
import com.caldetro.krungsiam.model.Tweet;
import com.caldetro.krungsiam.util.MapUtility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class LoginRewardFragment extends BaseFragment {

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
        return inflater.inflate(R.layout.login_reward, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle("Home");
                
        tweetText = (TextView) getView().findViewById(R.id.tweet);
        
        // A TextView runs a marquee only while it is selected.
        tweetText.setSelected(true);
        
        guiThread = new Handler();
        wsExecutor = Executors.newSingleThreadExecutor();
        
        // Start getting location
        MapUtility.defaultUtility().startGettingLocation(getActivity());
    }

    private void logout() {
    	// Return to the main screen
        Intent intent = new Intent(getActivity(), MainActivity.class);
        // With CLEAR_TOP, activities above an existing MainActivity in the task are finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);      
    }
    
    public void setTweet(final Tweet tweet)
	{
		guiThread.post(new Runnable() {
    		@Override
    		public void run() {
    			// A two-character backslash-n becomes a real newline, and an empty message hides
    			// the view.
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
    public void onDestroy(){
        super.onDestroy();        
    }    
}
