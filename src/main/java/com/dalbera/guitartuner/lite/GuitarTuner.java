/*
 * An activity that plays a recorded note for each of the six guitar strings and highlights the
 * chosen string on a guitar picture. Each radio button's listener calls play, which stops and
 * releases the single shared MediaPlayer in mp, creates one for that note and plays it once, then
 * hides all six string images and shows only the matching one. onPause pauses whatever mp is
 * playing, and onDestroy releases it and cancels the pending timed task. In the free build the
 * activity also shows an ad banner and an upgrade button, asks once on first run whether to
 * upgrade, and reveals a rate button one minute after onCreate. An analytics session is opened in
 * onStart and closed in onStop.
 */
package com.dalbera.guitartuner.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.admob.android.ads.SimpleAdListener;
import com.flurry.android.FlurryAgent;

import java.io.IOException;

public class GuitarTuner extends Activity {
	/**
	 * Chooses between the ad-supported layout (ad banner, upgrade button, first-run prompt, lite
	 * store page for rating) and the ad-free one; it is read in onCreate and in the rate button's
	 * listener.
	 */
	private static boolean IS_FREE_VERSION	=	true;
	
	/**
	 * Note codes passed to play, which compares them with ==, so only their distinctness matters;
	 * any other value falls back to the low E recording.
	 */
	private static int NOTE_HIGH_E	=	0;	
	private static int NOTE_A	=	1;
	private static int NOTE_B	=	2;
	private static int NOTE_D	=	3;
	private static int NOTE_G	=	4;
	private static int NOTE_LOW_E	=	5;
	
	private ImageView selected;
	private ImageView background;
	private ImageView play;
	private ImageView guitarA;
	private ImageView guitarB;
	private ImageView guitarD;
	private ImageView guitarG;
	private ImageView guitarLowE;
	private ImageView guitarHighE;
	
	private Button btnRemoveAds;
	private Button btnRateApp;
	
	private AdView ad;
	
	private RadioButton btnLowE;
	private RadioButton btnHighE;
	private RadioButton btnA;
	private RadioButton btnB;
	private RadioButton btnG;
	private RadioButton btnD;
	
	/**
	 * Whether mp is sounding as far as this activity knows: set by play and the string listeners,
	 * cleared by onPause, and flipped either way by playListener.
	 */
	private boolean isPlaying;
	/**
	 * Starts at 40 and is only read by playListener, which shows it as the centre text before
	 * starting playback.
	 */
	private int lastBtnNum;
	
	/**
	 * Given the background image in onCreate; setSelectedImage asks it for x and y positions for a
	 * bpm value.
	 */
	private ClickRegion cr;
	private TextView tvBpm;
	/**
	 * The only player the activity holds; play releases it before replacing it, so a released
	 * instance is never started again through this field.
	 */
	private MediaPlayer mp;
	
	/**
	 * Posted from onCreate with a 60000 ms delay, which is one minute; it runs on the main thread,
	 * so it may change the button's visibility, and onDestroy removes it so it cannot fire after
	 * the activity is gone.
	 */
	private Handler mRateAppHandler = new Handler();
	private Runnable mRateAppTimeTask = new Runnable(){
		public void run(){
			btnRateApp.setVisibility(View.VISIBLE);
		}
	};	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call, because those calls look views up
        // in the inflated layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        lastBtnNum	=	40;
        cr	=	new ClickRegion();
        
        tvBpm	=	(TextView)findViewById(R.id.textview);
        background	=	(ImageView)findViewById(R.id.background);
        selected	=	(ImageView)findViewById(R.id.selected);
        ad	=	(AdView)findViewById(R.id.ad);
        ad.setAdListener(new MetronomeAdListener());
        
        btnRemoveAds	=	(Button)findViewById(R.id.upgrade_btn);
        btnRemoveAds.setOnClickListener(upgradeClickListener);
        
        btnRateApp	=	(Button)findViewById(R.id.btn_rate);
        btnRateApp.setOnClickListener(btnRateAppListener);
        // Hidden at start; only mRateAppTimeTask makes it visible.
        btnRateApp.setVisibility(View.GONE);
        
        //add test device
        String device1 = "YOUR_TEST_DEVICE_ID";
    	String[] testDevices = {device1};
        // Registers the listed device ids with the ad library so those devices are served test
        // ads.
        AdManager.setTestDevices( testDevices );  
        
        btnLowE	=	(RadioButton)findViewById(R.id.radio_e_low);
        btnHighE	=	(RadioButton)findViewById(R.id.radio_e_high);
        btnA	=	(RadioButton)findViewById(R.id.radio_a);
        btnB	=	(RadioButton)findViewById(R.id.radio_b);
        btnG	=	(RadioButton)findViewById(R.id.radio_g);
        btnD	=	(RadioButton)findViewById(R.id.radio_d);
        
        
        
        btnLowE.setOnClickListener(lowEListener);
        btnA.setOnClickListener(aListener);
        btnB.setOnClickListener(bListener);
        btnG.setOnClickListener(gListener);
        btnD.setOnClickListener(dListener);
        btnHighE.setOnClickListener(highEListener);
        
        guitarA	=	(ImageView)findViewById(R.id.guitar_a);
        guitarB	=	(ImageView)findViewById(R.id.guitar_b);
        guitarD	=	(ImageView)findViewById(R.id.guitar_d);
        guitarG	=	(ImageView)findViewById(R.id.guitar_g);
        guitarLowE	=	(ImageView)findViewById(R.id.guitar_e_low);
        guitarHighE	=	(ImageView)findViewById(R.id.guitar_e_high);
        
        // All string highlights start hidden, so none shows until a string is chosen.
        hideGuitarImages();
        
        cr.setImageView(background);
        
        // Creating a player here means mp is never null when the first play call stops and
        // releases it.
        mp	=	MediaPlayer.create(this, R.raw.beat_low_40bpm);
		// Asks the player to hold a screen-dim wake lock while it plays; Android requires the
		// WAKE_LOCK permission for this.
		mp.setWakeMode(this, PowerManager.SCREEN_DIM_WAKE_LOCK);
		isPlaying	=	false;
		
		if(IS_FREE_VERSION){
			ad.setVisibility(View.VISIBLE);
			btnRemoveAds.setVisibility(View.VISIBLE);
		}else{
			ad.setVisibility(View.GONE);
			btnRemoveAds.setVisibility(View.GONE);
		}
		
		//--alert about upgrading to ad free version
		if(isFirstRun() && IS_FREE_VERSION ){
			wantToUpgradeAlert();
		}
		//--------------------------------------------
		mRateAppHandler.postDelayed(mRateAppTimeTask, 60000);
        
        // Returning true from this listener marks every touch on the background as handled.
        background.setOnTouchListener(backgroundImgListener);
    }
	
	/**
	 * Yes opens the paid app's store page through dialogClickListener; Cancel and back only close
	 * the dialog.
	 */
	private void wantToUpgradeAlert(){
		new AlertDialog.Builder(this)
    	.setMessage("Would you like to remove the ads by upgrading to the ad free version of this app?")
    	.setPositiveButton("Yes, Upgrade", dialogClickListener)
    	.setNegativeButton("Cancel", null)
    	.setOnCancelListener(null)
    	.show();
	}
	
	/**
	 * Returns true only the first time it is called for this install: it reads a boolean from
	 * private preferences with false as the default, and when the flag is unset it writes true
	 * with commit before returning true. Every later call returns false. If getPackageInfo throws
	 * NameNotFoundException, nothing is written and false is returned.
	 */
	private boolean isFirstRun() 
	{
	        boolean isFirstRun = false;
	        try 
	        {
	            getPackageManager().getPackageInfo(getPackageName(), 0);
	            String has_run_key	=	"has_run_before";  
	            SharedPreferences settings = getSharedPreferences("guitar_tuner_preferences", Context.MODE_PRIVATE);
	            boolean hasRun = settings.getBoolean(has_run_key, false);
	            if (!hasRun) 
	            {
	                SharedPreferences.Editor editor = settings.edit();
	                editor.putBoolean(has_run_key, true);
	                editor.commit();
	                isFirstRun = true;
	            }
	        }
	        catch (PackageManager.NameNotFoundException e) 
	        {}
	        return isFirstRun;
	}
	
	private void hideGuitarImages(){
		guitarA.setVisibility(View.GONE);
		guitarB.setVisibility(View.GONE);
		guitarD.setVisibility(View.GONE);
		guitarG.setVisibility(View.GONE);
		guitarLowE.setVisibility(View.GONE);
		guitarHighE.setVisibility(View.GONE);
	}
	/**
	 * Only a player that is actually playing is paused; mp stays allocated so the next play call
	 * can release it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(mp != null && mp.isPlaying()){
			mp.pause();
			isPlaying	=	false;
		}
	}
	
	/**
	 * Releasing the old player before the new one is assigned frees it; once mp is overwritten
	 * there is no reference left to release. For example, tapping A and then D releases A's player
	 * and creates D's. An unknown note code gets the low E recording.
	 */
	private void play(int note){
		
		mp.stop();
		mp.release();
		try {
			Thread.sleep(0);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if(note == NOTE_LOW_E){
			mp	=	MediaPlayer.create(this, R.raw.note_e_low);
		}else if(note == NOTE_A){
			mp	=	MediaPlayer.create(this, R.raw.note_a);
		}else if(note == NOTE_B){
			mp	=	MediaPlayer.create(this, R.raw.note_b);
		}else if(note == NOTE_D){
			mp	=	MediaPlayer.create(this, R.raw.note_d);
		}else if(note == NOTE_G){
			mp	=	MediaPlayer.create(this, R.raw.note_g);
		}else if(note == NOTE_HIGH_E){
			mp	=	MediaPlayer.create(this, R.raw.note_e_high);
		}else{
			mp	=	MediaPlayer.create(this, R.raw.note_e_low);
		}		
		// Wake mode is set on every new player, since the released one's setting does not carry
		// over.
		mp.setWakeMode(this, PowerManager.SCREEN_DIM_WAKE_LOCK);
		
		if(mp != null){
			// Either exception from prepare is only printed; looping and start still run
			// afterwards.
			try{
				mp.prepare();
			}catch(IllegalStateException e){
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// With looping off, each tap sounds the note once.
			mp.setLooping(false);
			mp.start();
			isPlaying	=	true;
		}
	}
	
	/**
	 * Each string listener follows the same order: play the note, hide all six images, then show
	 * one, so exactly one highlight is visible afterwards.
	 */
	private View.OnClickListener lowEListener = new View.OnClickListener() {
        public void onClick(View v) {
        	play(NOTE_LOW_E);	
        	isPlaying	=	true;
        	
        	hideGuitarImages();
        	guitarLowE.setVisibility(View.VISIBLE);
        }
    };
    
    private View.OnClickListener aListener = new View.OnClickListener() {
        public void onClick(View v) {
        	play(NOTE_A);
        	isPlaying	=	true;
        	
        	hideGuitarImages();
        	guitarA.setVisibility(View.VISIBLE);
        }
    };
    
    private View.OnClickListener dListener = new View.OnClickListener() {
        public void onClick(View v) {
        	play(NOTE_D);
        	isPlaying	=	true;
        	
        	hideGuitarImages();
        	guitarD.setVisibility(View.VISIBLE);
        }
    };
    
    private View.OnClickListener gListener = new View.OnClickListener() {
        public void onClick(View v) {
        	play(NOTE_G);
        	isPlaying	=	true;
        	
        	hideGuitarImages();
        	guitarG.setVisibility(View.VISIBLE);
        }
    };
    
    private View.OnClickListener bListener = new View.OnClickListener() {
        public void onClick(View v) {
        	play(NOTE_B);
        	isPlaying	=	true;
        	
        	hideGuitarImages();
        	guitarB.setVisibility(View.VISIBLE);
        }
    };
    
    private View.OnClickListener highEListener = new View.OnClickListener() {
        public void onClick(View v) {
        	play(NOTE_HIGH_E);
        	isPlaying	=	true;
        	
        	hideGuitarImages();
        	guitarHighE.setVisibility(View.VISIBLE);
        }
    };  
    
    /**
     * A toggle: pausing keeps the position, while starting first writes lastBtnNum into the centre
     * text and then loops the current player until it is paused again.
     */
    private View.OnClickListener playListener = new View.OnClickListener() {
        public void onClick(View v) {
        	if(isPlaying){	//pause
				mp.pause();
				isPlaying	=	false;
			}else{	//play       	
				setCenterTextView(Integer.toString(lastBtnNum));
				mp.setLooping(true);
				mp.start();
				isPlaying	=	true;
			}
        }
    };  
        
    // consumes all touches on the background image
    private View.OnTouchListener backgroundImgListener	=	new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			return true;			
		}
    };
	
    /**
     * Moves the marker image by setting its left and top padding to cr's coordinates minus 2
     * pixels; the int cast drops the fraction, so an x of 50.7 gives a padding of 48.
     */
    private void setSelectedImage(int bpm){
    	int selectedPadX = (int)cr.xFromBpm(bpm) - 2;
    	int selectedPadY = (int)cr.yFromBpm(bpm) - 2;
		selected.setPadding(selectedPadX, selectedPadY, 0, 0);
    }
	
	/**
	 * Sizes and places the text relative to the background. For a 300x200 background, the text
	 * size is 40, the left padding is 150 - 54 = 96 (or 150 - 81 = 69 for three-character text),
	 * and the top padding is 100 - 44 = 56. Before layout, getWidth and getHeight return 0, which
	 * gives a size of 0 and zero padding.
	 */
	private void setCenterTextView(String text){
		tvBpm.setText(text);
		
		int bckWidth = background.getWidth();
		int bckHeight = background.getHeight();
		
		tvBpm.setTextSize( bckHeight*0.2f );
		
		int widthPad = (int) ((bckWidth/2) - (bckWidth*0.18f));
		if(text.length() == 3) widthPad = (int) ((bckWidth/2) - (bckWidth*0.27f));
		int heightPad = (int) ((bckHeight/2) - (bckHeight*0.22f) );
		
		if(tvBpm.getVisibility() != 1) tvBpm.setVisibility(1);
		// Raises the text view above its siblings, so it draws on top of the background image.
		tvBpm.bringToFront();
		tvBpm.setPadding(widthPad, heightPad, 0, 0);
	}
	/**
	 * Maps an exact bpm to its beat recording: 40 to 60 in steps of 2, 63 to 72 in steps of 3, 76
	 * to 120 in steps of 4, 126 to 144 in steps of 6, 152 to 208 in steps of 8, plus 440 for the
	 * a_440 resource. Any other value returns null, so callers must check the result.
	 */
	private MediaPlayer mediaPlayerByBpm(int bpm){
		return (bpm == 40) ? MediaPlayer.create(this, R.raw.beat_low_40bpm)
				: (bpm == 42) ? MediaPlayer.create(this, R.raw.beat_low_42bpm)
				: (bpm == 44) ? MediaPlayer.create(this, R.raw.beat_low_44bpm)
				: (bpm == 46) ? MediaPlayer.create(this, R.raw.beat_low_46bpm)
				: (bpm == 48) ? MediaPlayer.create(this, R.raw.beat_low_48bpm)
				: (bpm == 50) ? MediaPlayer.create(this, R.raw.beat_low_50bpm)
				: (bpm == 52) ? MediaPlayer.create(this, R.raw.beat_low_52bpm)
				: (bpm == 54) ? MediaPlayer.create(this, R.raw.beat_low_54bpm)
				: (bpm == 56) ? MediaPlayer.create(this, R.raw.beat_low_56bpm)
				: (bpm == 58) ? MediaPlayer.create(this, R.raw.beat_low_58bpm)
				: (bpm == 60) ? MediaPlayer.create(this, R.raw.beat_low_60bpm)
				: (bpm == 63) ? MediaPlayer.create(this, R.raw.beat_low_63bpm)
				: (bpm == 66) ? MediaPlayer.create(this, R.raw.beat_low_66bpm)
				: (bpm == 69) ? MediaPlayer.create(this, R.raw.beat_low_69bpm)
				: (bpm == 72) ? MediaPlayer.create(this, R.raw.beat_low_72bpm)
				: (bpm == 76) ? MediaPlayer.create(this, R.raw.beat_low_76bpm)
				: (bpm == 80) ? MediaPlayer.create(this, R.raw.beat_low_80bpm)
				: (bpm == 84) ? MediaPlayer.create(this, R.raw.beat_low_84bpm)
				: (bpm == 88) ? MediaPlayer.create(this, R.raw.beat_low_88bpm)
				: (bpm == 92) ? MediaPlayer.create(this, R.raw.beat_low_92bpm)
				: (bpm == 96) ? MediaPlayer.create(this, R.raw.beat_low_96bpm)
				: (bpm == 100) ? MediaPlayer.create(this, R.raw.beat_low_100bpm)
				: (bpm == 104) ? MediaPlayer.create(this, R.raw.beat_low_104bpm)
				: (bpm == 108) ? MediaPlayer.create(this, R.raw.beat_low_108bpm)
				: (bpm == 112) ? MediaPlayer.create(this, R.raw.beat_low_112bpm)
				: (bpm == 116) ? MediaPlayer.create(this, R.raw.beat_low_116bpm)
				: (bpm == 120) ? MediaPlayer.create(this, R.raw.beat_low_120bpm)
				: (bpm == 126) ? MediaPlayer.create(this, R.raw.beat_low_126bpm)
				: (bpm == 132) ? MediaPlayer.create(this, R.raw.beat_low_132bpm)
				: (bpm == 138) ? MediaPlayer.create(this, R.raw.beat_low_138bpm)
				: (bpm == 144) ? MediaPlayer.create(this, R.raw.beat_low_144bpm)
				: (bpm == 152) ? MediaPlayer.create(this, R.raw.beat_low_152bpm)
				: (bpm == 160) ? MediaPlayer.create(this, R.raw.beat_low_160bpm)
				: (bpm == 168) ? MediaPlayer.create(this, R.raw.beat_low_168bpm)
				: (bpm == 176) ? MediaPlayer.create(this, R.raw.beat_low_176bpm)
				: (bpm == 184) ? MediaPlayer.create(this, R.raw.beat_low_184bpm)
				: (bpm == 192) ? MediaPlayer.create(this, R.raw.beat_low_192bpm)
				: (bpm == 200) ? MediaPlayer.create(this, R.raw.beat_low_200bpm)
				: (bpm == 208) ? MediaPlayer.create(this, R.raw.beat_low_208bpm)
				: (bpm == 440) ? MediaPlayer.create(this, R.raw.a_440)
				: null;
	}
    	
	/**
	 * Shared by both alerts' Yes buttons: it sends an ACTION_VIEW intent with a market URI for the
	 * paid package, which the store app handles.
	 */
	private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            Intent goToMarket = new Intent(Intent.ACTION_VIEW)
            	.setData(Uri.parse("market://details?id=com.dalbera.guitartuner"));
            		startActivity(goToMarket);
        }
    };
    
    /**
     * The upgrade button only shows the confirmation alert; leaving for the store happens only if
     * the user confirms.
     */
    private View.OnClickListener upgradeClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	paidFeatureAlert();
        }
    };
    
    private void paidFeatureAlert(){
    	new AlertDialog.Builder(GuitarTuner.this)
    	.setMessage("This feature is only available in the paid version, want to upgrade?")
    	.setPositiveButton("Yes, Upgrade", dialogClickListener)
    	.setNegativeButton("Cancel", null)
    	.setOnCancelListener(null)
    	.show();
    }
    /**
     * Opens the store page of whichever package matches IS_FREE_VERSION, so the rating goes to the
     * build that is running.
     */
    private View.OnClickListener btnRateAppListener = new View.OnClickListener() {
        public void onClick(View v) {
        	if(IS_FREE_VERSION){
        		Intent goToMarket = new Intent(Intent.ACTION_VIEW)
				.setData(Uri.parse("market://details?id=com.dalbera.guitartuner.lite"));
				startActivity(goToMarket);
        	}else{
        		Intent goToMarket = new Intent(Intent.ACTION_VIEW)
				.setData(Uri.parse("market://details?id=com.dalbera.guitartuner"));
				startActivity(goToMarket);
        	}
        	 
        }
    };
    
    /**
     * Each override only forwards to SimpleAdListener, so ad load results cause no app-specific
     * behaviour.
     */
    private class MetronomeAdListener extends SimpleAdListener{
		@Override
		public void onFailedToReceiveAd(AdView adView) {
			super.onFailedToReceiveAd(adView);
		}
		@Override
		public void onFailedToReceiveRefreshedAd(AdView adView) {
			super.onFailedToReceiveRefreshedAd(adView);
		}
		@Override
		public void onReceiveAd(AdView adView) {
			super.onReceiveAd(adView);
		}
		@Override
		public void onReceiveRefreshedAd(AdView adView) {
			super.onReceiveRefreshedAd(adView);
		}   	
		
    }
    
    /**
     * Paired with onEndSession in onStop, so each visible period of the activity counts as one
     * analytics session.
     */
    @Override
	public void onStart() {
    	super.onStart();
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * The pending rate task is removed first, so it cannot touch a destroyed view; mp is then
	 * released if present.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mRateAppHandler.removeCallbacks(mRateAppTimeTask);
		if(mp != null){
			mp.release();
		}
	}
}
