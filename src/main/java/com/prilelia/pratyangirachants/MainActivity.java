/*
 * Plays one of three chant recordings on a loop, counts each repetition on screen, and stops by
 * itself after a chosen count; it also has a bell button, a track picker and a share action.
 * onCreate wires up the views, and the play button calls playsound. playsound starts the looping
 * MediaPlayer and schedules two Runnables on the shared Handler: counterz runs a counterback task
 * that adds to times_played and reposts counterz one track length later, and loop_stopper turns
 * looping off so the current pass is the last. The replay spinner, the track dialog and the
 * phone-state listener all reset this same state (mp, times_played, chkplay and the handler
 * callbacks) before restarting or halting. onPause posts a notification that onCreate and onStop
 * cancel, and onStop ends the process while appactive is zero or less.
 */
package com.prilelia.pratyangirachants;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.ShareCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ShareActionProvider;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends Activity {
	
	/**
	 * Player for the selected chant; selecttrack replaces it on every track change and onStop
	 * releases it.
	 */
	MediaPlayer mp = null ;
	TextView tv;
	CharSequence autoOffText;
	ImageButton bv;
	ImageButton  be,st;
	MediaPlayer  conchm;
	private Vibrator myVib;
	Spinner replay;
	/**
	 * Shared by playsound, applyReplayCount, the call listener and the Runnables; every stop path
	 * removes both counterz and loop_stopper from it so no stale tick or stopper fires against a
	 * restarted or new track.
	 */
	Handler handler;
	MediaPlayer mpbell;
	NotificationManager mNotificationManager;
	/**
	 * The same id is used for notify in onPause and for cancel in onCreate and onStop, so at most
	 * one running notice exists.
	 */
	int notifyid = 12;
	/**
	 * Index into items; 0, 1 and 2 pick track1, track2 and track3 in selecttrack, and the track
	 * dialog shows it as the checked row.
	 */
	int currentselection = 0;
	/**
	 * Starts at 0, playsound sets it to 1 and the exit dialog sets it back to 0; onStop tears down
	 * and exits only while it is 0 or less.
	 */
	int appactive = 0;
	/**
	 * Displayed repeat count: playsound starts it at 1 and each counterback run adds 1 while
	 * sound_playing is true.
	 */
	int times_played = 0;
	/**
	 * sound_length holds the current track's duration in milliseconds; fromif marks that
	 * applyReplayCount interrupted playback; chkplay is 1 while the main track runs, so a track
	 * change knows to restart it.
	 */
	int sound_length,fromif = 0,chkplay = 0;
	char appname = '$';
	CharSequence ver = " v4.0";
	private ShareActionProvider mShareActionProvider;
	/**
	 * Number of passes before the automatic stop, set from the spinner; 9999 stands for
	 * effectively endless play.
	 */
	double play_times = 0f;
	boolean sound_playing = true;
	/**
	 * Order must match the cases in the dialog listener and in selecttrack.
	 */
	CharSequence[] items = {
            "#1.Om Aprajithaye Vigmahe",
            "#2.Om Pratyangira Vigmahe",
            "#3 .Pratyangira Maala Mantra"
    };
	
		@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_main);
	        
	           // ads main screen
	        	AdView adView = this.findViewById(R.id.adView);
	            AdRequest adRequest = new AdRequest.Builder().build();
	            adView.loadAd(adRequest);
	        
	       
			// Created before anything else uses it, since every stop path clears callbacks on this
			// handler.
			handler = new Handler();
	        tv = findViewById(R.id.textView1);
	        bv = findViewById(R.id.imageButton1);
	        // mp is still null here, so this only creates the player for track 0 and caches its
	        // length.
	        selecttrack();
	        mpbell = MediaPlayer.create(this, R.raw.tbfp1);
	        myVib = (Vibrator) this.getSystemService(VIBRATOR_SERVICE); 
	        be = findViewById(R.id.imageButton2);
	        st = findViewById(R.id.imageButton3);
	        replay = findViewById(R.id.spinner1);
	        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.Replay_arrays, android.R.layout.simple_spinner_item);
	        adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
	        replay.setAdapter(adapter);
	        replay.setOnItemSelectedListener(new ReplayCountListener());
	        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	        // Clears a notice left by onPause of an earlier run.
	        mNotificationManager.cancel(notifyid);
	        PhoneStateListener phoneStateListener = new PhoneStateListener() {
	            @Override
	            public void onCallStateChanged(int state, String incomingNumber) {
	                // Both a ringing and an answered call rewind the chant, drop pending ticks and
	                // the stopper, and reset the display so audio does not play over the call; the
	                // idle state changes nothing.
	                if (state == TelephonyManager.CALL_STATE_RINGING) {
	                           if (mp.isPlaying()){mp.pause();}
	                           mp.seekTo(0);
	                           handler.removeCallbacks(counterz);
	                           handler.removeCallbacks(loop_stopper);
	                           tv.setText("0");
	                   		   bv.setImageResource(R.drawable.playzz);
	                   		   chkplay = 0;
	                } else if(state == TelephonyManager.CALL_STATE_OFFHOOK){
	                	        if (mp.isPlaying()){mp.pause();}
	                		    mp.seekTo(0);
	                		    handler.removeCallbacks(counterz);
	                		    handler.removeCallbacks(loop_stopper);
	                		    tv.setText("0");
	                   		    bv.setImageResource(R.drawable.playzz);
	                   		    chkplay = 0;
	                }
	                super.onCallStateChanged(state, incomingNumber);
	            }
	        };
	        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	        if(mgr != null) {
	            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	        }
	        // select track builder
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				    builder.setTitle("Select Track");
				    builder.setIcon(R.drawable.ic_launcher);
				    builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
			        	@Override
			            public void onClick(DialogInterface dialog, int which) {
			        	 dialog.dismiss();
			        		}
			        });
				    // The initially checked row is fixed when the builder is made; the st click
				    // handler re-checks currentselection each time the dialog opens.
				    builder.setSingleChoiceItems(items, currentselection, new DialogInterface.OnClickListener() { 
				    public void onClick(DialogInterface dialog, int item) { 
				          switch(item)
				          {
				          case 0:
				               // Choosing the track already loaded only dismisses the dialog. A
				               // new choice reloads mp through selecttrack, which stops the old
				               // player, and if the old one was playing (chkplay 1) playsound
				               // starts the new one from the top.
				               if(currentselection!= 0){
				               currentselection = 0;
				               Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
				               selecttrack();
				                 if (chkplay>0){playsound();}
				               }
				        	 break;
				          case 1:
				        	   if(currentselection!= 1){
					               currentselection = 1;
					               Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
					               selecttrack();
					               if (chkplay>0){playsound();}
				               }
					           break;
					     
				          case 2:
				        	   if(currentselection!= 2){
					               currentselection = 2;
					               Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
					               selecttrack();
					               if (chkplay>0){playsound();}
				               }
					           break;

				          }
				            dialog.dismiss();
				        }
				    });
				    
				    st.setOnClickListener(new View.OnClickListener() {
				    	 
						@Override
						public void onClick(View arg0) {
			 
							AlertDialog alert = builder.create();
							alert.show();
							// Called after show(), once the dialog has built its list, so the row
							// matches the track actually loaded.
							alert.getListView().setItemChecked(currentselection, true);
						}
			     
					});
	        
					bv.setOnClickListener(new View.OnClickListener(){
		            public void onClick(View v) {
		            	
		            	// The same button toggles: playsound stops the chant if it is playing and
		            	// starts it otherwise.
		            	playsound();
		            	}
			      });
				    
	        be.setOnClickListener(new View.OnClickListener(){
	            public void onClick(View v) {
	            	
	            	playbell();
	            	}
		      });
	 
	
	}
// actioncreate menu items 
		@Override
		public boolean onCreateOptionsMenu( Menu menu) {
			
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.main, menu);
			
			// find the share menu item
	        MenuItem item = menu.findItem(R.id.menu_item_share);
	      
	        // fetch reference to the share action provider
	        mShareActionProvider = (ShareActionProvider) item.getActionProvider();
	         
	        // Return true to display menu
	        
	        setShareIntent(createShareIntent());
	        return true;
	    }
		
		 // Call to update the share intent
		private void setShareIntent(Intent shareIntent) {
			// The provider is null when the share item supplies no action provider; the intent is
			// then skipped.
			if (mShareActionProvider != null) {
				mShareActionProvider.setShareIntent(shareIntent);
			}
	      }
			 
	      private Intent createShareIntent() {
			 // The store link is built from the running package name, so it follows the installed
			 // app id.
			 String playStoreLink = "https://play.google.com/store/apps/details?id=" + getPackageName();
			 final String yourShareText = "Love this app please try "+playStoreLink;
			       Intent shareIntent = ShareCompat.IntentBuilder.from(this)
			        .setType("text/plain").setText(yourShareText).getIntent();  
				       mShareActionProvider.setShareIntent(shareIntent);
				       return shareIntent;
		}
		
		// select track function
	        
	        protected void selecttrack() {
				
	        	// Stops and frees the old player and clears its schedule before the next one is
	        	// created; the counter display goes back to 0.
	        	if(mp != null)
	    		{
	    			mp.stop();
	    		    mp.release();
	    		    mp = null;
	    		    handler.removeCallbacks(counterz);
	    		    handler.removeCallbacks(loop_stopper);
	    		    tv.setText("0");
	    		}
			if (this.currentselection == 0) {
			    mp = MediaPlayer.create(this, R.raw.track1);
			    // The duration in milliseconds is cached because playsound and counterback use it
			    // as the tick interval.
			    sound_length = mp.getDuration();

			}
			else if (this.currentselection == 1) {

			    mp = MediaPlayer.create(this, R.raw.track2);
			    sound_length = mp.getDuration();
			}
			 else if (this.currentselection == 2) {
				    mp = MediaPlayer.create(this, R.raw.track3);
				    sound_length = mp.getDuration();
			 }
			}
	        
	        // conch button function
	       public void playconchb() {
	       	    myVib.vibrate(150);
	       	  if(conchm.isPlaying()){
	       		conchm.seekTo(0);  
	         	conchm.start();
	         	}
	       	  else{
	       		conchm.start();
	       	  }
	    }
	        
	// play bell sound for bell button
	     public void playbell() {
	      	    // Vibrates for 150 ms as feedback; if the bell is still ringing it is rewound, so
	      	    // every tap restarts it instead of being ignored.
	      	    myVib.vibrate(150);
	      	  if(mpbell.isPlaying()){
	      		  mpbell.seekTo(0);  
		      	  mpbell.start();
	      	  	}
	      	  else{
	      		mpbell.start();
	      	  	}
	     }
	        
	// play sound for main play button
	        
	  public void playsound(){
		  appactive = 1;
		    if (mp.isPlaying())
		      {
			        // Pause plus seekTo(0) keeps mp prepared, so the next tap can start it again
			        // without reloading.
			        mp.pause();
			        mp.seekTo(0);
			        handler.removeCallbacks(counterz);
				    handler.removeCallbacks(loop_stopper);
				    tv.setText("0");
		    		bv.setImageResource(R.drawable.playzz);
		    		chkplay=0;
		        }
		        else {
		        	       sound_playing = true;
			               times_played = 1;
			               tv.setText("" + times_played);
		            	   bv.setImageResource(R.drawable.stopzz);
		            	   mp.seekTo(0);
		            	   mp.start();
		            	   mp.setLooping(true);
		            	   // The first tick lands one track length in, when pass 2 begins,
		            	   // matching times_played going from 1 to 2.
		            	   handler.postDelayed(counterz,sound_length);
		            	   // The stopper fires during the last pass. With a 60000 ms track and 11
		            	   // counts the delay is 60000 × 10.8 = 648000 ms, 12 s into pass 11, so
		            	   // looping ends after that pass. With 9999 counts it is 599928000 ms,
		            	   // which still fits an int.
		            	   handler.postDelayed(loop_stopper,(int)(sound_length * (play_times - .2 )));
		            	   chkplay=1;
		        }
	        	
	        	}	
	  // exit button show rate us dialog on exit
	        
	   @Override
	    public  void onBackPressed() {
	            // Both buttons set appactive to 0 and call onStop directly, which releases the
	            // players and ends the process. RATE NOW first tries to open the store page and
	            // carries on if no app handles the link. Cancelling the dialog leaves the app
	            // running.
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setMessage("Do you like to rate this app?")
	                   .setCancelable(true)
	                   .setPositiveButton("RATE NOW", new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int id) {
	                                dialog.cancel();
	                                try {
	                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
	                                } catch (ActivityNotFoundException e) {
	                                	// No store app: leave all the same.
	                                }
	                                appactive = 0;
	                				onStop();
	                                }
	                    })
	                   .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int id) {
	                    	   
	                    	    appactive = 0;
	                   			onStop();
	                            }
	                    });
	            builder.show();
	    }  

	   public class ReplayCountListener implements AdapterView.OnItemSelectedListener  {

		   /**
		    * Spinner positions 0 to 5 map to endless, 11, 21, 28, 51 and 108 passes. Position 0
		    * only stores the value, with no toast or restart, so a schedule already running keeps
		    * its old stopper.
		    */
		   public void onItemSelected(AdapterView<?> parent, View arg1, int pos,
				long id){
		    
		    switch (pos) {
		        case 0:
		              play_times = 9999f;
			       break;

			    case 1:
		        	  play_times = 11f;
			          autoOffText = "Auto off music after 11 counts";
			          applyReplayCount();

			       break;

			    case 2:
		        	  play_times = 21f;
			          autoOffText = "Auto off music after 21 counts";
			          applyReplayCount();
			       break;

			    case 3:
		        	  play_times = 28f;
		        	  autoOffText = "Auto off music after 28 counts";
		        	  applyReplayCount();

			       break;

			    case 4:
		        	  play_times = 51f;
		        	  autoOffText = "Auto off music after 51 counts";
		        	  applyReplayCount();

			       break;

			    case 5:
		        	  play_times = 108f; 
		        	  autoOffText = "Auto off music after 108 counts";
		        	  applyReplayCount();
			       break;
			    }
		
		}

		    
		  public void onNothingSelected(AdapterView<?> arg0) {

			  }
		  
		  public void applyReplayCount(){
	        	
	        	// Shows the chosen limit. If the chant is playing, its schedule is cancelled and
	        	// it restarts from the beginning, so the new stopper delay counts from pass 1.
	        	// When idle, only the value changes, and it takes effect on the next play.
	        	Toast toast = Toast.makeText(getApplicationContext(),autoOffText, Toast.LENGTH_SHORT);
	                 toast.setGravity(Gravity.CENTER, 0, 0);
	                 toast.show();

	                 if (mp.isPlaying()){
	       			      	            	 	      	 	   
	        				mp.setLooping(false);
	        				handler.removeCallbacks(counterz);
			        		handler.removeCallbacks(loop_stopper);
			        		times_played = 1;
			        		tv.setText("0");
			        		// Marks the restart below; it is cleared again after playsound.
			        		fromif = 1;
	        	
	        	} 
	                 if (fromif>=1){
	        	 	     mp.pause();
	        		     mp.seekTo(0);
	        		     // mp is paused here, so playsound takes its start branch and posts a
	        		     // fresh counterz and loop_stopper using the new play_times.
	        		     playsound();
	        		     fromif = 0;
	                 	}
	     }
	  }
	   
		public void onStart() {
		    super.onStart();
		    // Paired with activityStop in onStop for analytics session tracking.
		    EasyTracker.getInstance().activityStart(this);
		  }
		
		public void onStop() {
		    super.onStop();
		    // appactive is 0 until play is first pressed and again after an exit button. In that
		    // state the players are released, the notice is removed and System.exit ends the
		    // process. Otherwise the activity stops normally and the chant keeps playing in the
		    // background.
		    if(appactive<=0){
		    EasyTracker.getInstance().activityStop(this);
	 		 handler.removeCallbacks(counterz);
			 handler.removeCallbacks(loop_stopper);
			 mp.release(); 
			 mp = null;
			 mpbell.release(); 
			 mpbell = null;
			 if (mNotificationManager != null) {
			        mNotificationManager.cancel(notifyid);
			    }
			  System.exit(0);
		    }
		  }
	
		public void onPause(){
			 super.onPause();
			 // Posted on every pause under notifyid, replacing any earlier notice, so a
			 // backgrounded chant offers a way back; onStop and the next onCreate remove it.
			 NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(this);
			 mBuilder.setContentTitle(getString(R.string.app_name))
			         .setContentText("is running")
			         .setSmallIcon(R.drawable.ic_launcher);
			         
			 Intent notificationIntent = new Intent(this, MainActivity.class);
			 
			// Bring the existing activity back to the front instead of starting a new one
			 notificationIntent.setAction(Intent.ACTION_MAIN);
			 notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			 notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
			            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, 0));
			    Notification notification = mBuilder.build();
			    mNotificationManager.notify(notifyid, notification);
			 
		}

		// show counting through in thread execute
	   	 public class counterback extends AsyncTask<Integer,Integer,Integer>
			    {

				// Do the long-running work in here
			    protected Integer doInBackground(Integer... arg0) {
			        
			    	// Runs on a worker thread and adds a count only while sound_playing is true,
			    	// which the stop-on-completion handler clears.
			    	if(sound_playing == true){
			    	times_played++;
			    	
			        }
			    	return null;
			        }
				// Called on the UI thread once doInBackground has finished
			    protected void onPostExecute(Integer result) {
			    	
			        tv.setText(""+times_played);  
			        // Reposting here chains the ticks: another counterback runs one pass length
			        // later, until a stop path removes counterz.
			        handler.postDelayed(counterz,sound_length);
			        super.onPostExecute(result);
			        }
			    }
       // stop repeat auto after selected big listed 
		 public Runnable loop_stopper = new Runnable() 
			{
			    public void run()
			    {
			    	// Turning looping off lets the current pass finish. The completion listener
			    	// then rewinds, shows 0, clears both callbacks and announces the stop.
			    	mp.setLooping(false);  
			    	mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
			    	mp.pause();
					mp.seekTo(0);
					mp.setLooping(false);
					// Keeps a tick that is already running from adding another count after the
					// stop.
					sound_playing = false;
					chkplay = 0;
					tv.setText("0");
					times_played =1;
					bv.setImageResource(R.drawable.playzz);
					handler.removeCallbacks(counterz);
		            handler.removeCallbacks(loop_stopper);
					Toast toast = Toast.makeText(getApplicationContext(),"Repeat completed & Audio stopped" ,    Toast.LENGTH_SHORT);
	                 toast.setGravity(Gravity.CENTER, 0, 0);
	                 toast.show();
			    	 	}
			          });
			  	   }
				};
				
		// counter for user output visual		
		 public Runnable counterz = new Runnable() 
			{
			    public void run()
			    {
			       // Counting is handed to counterback, so the display update and the next post
			       // happen in onPostExecute on the UI thread.
			       new counterback().execute(times_played);

			    }
			};
		
}
