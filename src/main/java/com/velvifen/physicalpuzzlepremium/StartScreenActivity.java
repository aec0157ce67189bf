/*
 * Runs the start screen: a set of buttons and matching option-menu entries that launch the game or
 * settings, show a formulas list or rules text in place of a spinning logo, scroll those lists, or
 * open a share chooser. Buttons reach onClick and menu entries reach onOptionsItemSelected, and
 * both funnel into onClickAction, so each action has one code path. SetSplash is the only place
 * that switches which of the three views is visible and whether the logo spins; iRotateDirection
 * is the state it shares with the logo's touch listener. Results from launched screens return
 * through onActivityResult, which restarts the spin or closes this screen.
 */
package com.velvifen.physicalpuzzlepremium;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

public class StartScreenActivity extends Activity implements View.OnClickListener
{
	private static final String TAG = "StartActivity";
	private static final String ACTIVITY_NAME = "StartActivity";
	/**
	 * Request codes let onActivityResult tell which launched screen has returned; each needs its
	 * own value.
	 */
	private static final int ACTIVITY_REQUEST_CODE_PREFERENCES = 102;
	private static final int ACTIVITY_REQUEST_CODE_MAINACTIVITY = 101;
	/**
	 * Set in onCreate and used by onResume and every action, so it must be assigned before either
	 * of those runs.
	 */
	private Tracker mTracker;

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.v("###","onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		// The tracker is fetched first because onResume, which always follows onCreate, sends a
		// screen view through it and would fail on a null field.
		myApplication application = (myApplication)getApplication();
		mTracker=application.getDefaultTracker();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_start_screen);
		
		ImageView  imSplash = (ImageView)findViewById(R.id.sc_icon);
		
		//Set touch actions for icon logo: stop rotation on press, reverse and restart on release
		View.OnTouchListener onSplashTouch = new View.OnTouchListener()
		{
			// bClick blocks repeated DOWN events from stopping the spin again until an UP arrives.
			private float startX;
			private float startY;
			boolean bClick = false;
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
			    boolean bConsumes = true;
                // Only DOWN and UP are consumed; returning false for other actions leaves them to
                // default handling.
                switch(event.getAction()){
				    case MotionEvent.ACTION_DOWN:
				        if(!bClick)
				        {
				            bClick = true;
				            SetSplash(0,false);
				        }
				        break;
				    case MotionEvent.ACTION_UP:
				        bClick = false;
				        // Each release flips the sign, so the next spin runs the other way: 1
				        // becomes -1, which SetSplash turns into a 360 to 0 rotation.
				        iRotateDirection = -iRotateDirection;
				        SetSplash(0,true);
				        break;
				    default:
				        bConsumes = false;
				        break;
				}
				return bConsumes;
			}
			
		};
			
		imSplash.setOnTouchListener(onSplashTouch);
		Button btn = null;
		
		btn = (Button)findViewById(R.id.sc_btn_Start);
		btn.setOnClickListener(this);

		btn = (Button)findViewById(R.id.sc_btn_Settings);
		btn.setOnClickListener(this);

		btn = (Button)findViewById(R.id.sc_btn_Formulas);
		btn.setOnClickListener(this);

		btn = (Button)findViewById(R.id.sc_btn_Rules);
		btn.setOnClickListener(this);

		ImageButton ib = (ImageButton)findViewById(R.id.sc_btn_Shareit);
		ib.setOnClickListener(this);
		
		ib = (ImageButton)findViewById(R.id.sc_btnListuppdnUp);
		ib.setOnClickListener(this);

		ib = (ImageButton)findViewById(R.id.sc_btnListuppdnDn);
		ib.setOnClickListener(this);
		
		ib = (ImageButton)findViewById(R.id.sc_rules_btnListuppdnDn);
		ib.setOnClickListener(this);

		ib = (ImageButton)findViewById(R.id.sc_rules_btnListuppdnUp);
		ib.setOnClickListener(this);
		
		// The same local is reused for the logo, which is a click target rather than a touch
		// target.
		imSplash = (ImageView)findViewById(R.id.sc_logo);
		imSplash.setOnClickListener(this);
		
		// Instantiate the SoundPool.
	    soundPool = new SoundPool(7, AudioManager.STREAM_MUSIC, 100);
	     
	    // Create a HashMap object to store the sound streams.
	    soundPoolMap = new HashMap<Integer, Integer>();  

	    // Set the HashMap.
	    soundPoolMap.put(soundBtnClick , soundPool.load(this, R.raw.btnclick, 1));
	    // Keys 1 to 7 are the sound constants declared further down, each mapped to the value
	    // returned by SoundPool.load for its raw resource.
	    soundPoolMap.put(soundWelcome , soundPool.load(this, R.raw.welcome, 1));
	    soundPoolMap.put(soundGoodbye , soundPool.load(this, R.raw.goodbye, 1));
	    soundPoolMap.put(soundGameover , soundPool.load(this, R.raw.gameover, 1));
	    soundPoolMap.put(soundWin , soundPool.load(this, R.raw.win, 1));
	    soundPoolMap.put(soundLost , soundPool.load(this, R.raw.lost, 1));
	    soundPoolMap.put(soundLostGame , soundPool.load(this, R.raw.lostgame, 1));

		// Starts the logo spinning and hides the formulas and rules views on first display.
		SetSplash(0,true);

		//Read promocode status and set some settings
		long promocode = ReadPreferencesLongKey("promocodedate",0);
		// A stored value of 0 is the default for a missing key, so MainActivity.bFreeBuild is left
		// untouched when no promocode date was saved.
		if(promocode != 0)
		{
			Date d = new Date(promocode);
			Date now = new Date();
			// A stored date still in the future sets bFreeBuild to 0 and shows the date in a long
			// toast; a date now past sets it to 1 and shows nothing.
			if (now.before(d))
			{
				Toast.makeText(this,getString(R.string.promocode_exists)+ " "+DateFormat.getDateInstance().format(d),Toast.LENGTH_LONG).show();
				MainActivity.bFreeBuild = 0;
			}
			else
				MainActivity.bFreeBuild = 1;
		}


		
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.i(TAG, "OnResume: "+ACTIVITY_NAME);
		mTracker.setScreenName("OnResume~"+ACTIVITY_NAME);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onDestroy()
	{
		soundPool.release();
		super.onDestroy();
	}

	/**
	 * Reads from the app's default shared preferences, returning defvalue when the key is absent.
	 */
	private long ReadPreferencesLongKey(String key, long defvalue)
	{
		return PreferenceManager.getDefaultSharedPreferences(this).getLong(key,defvalue);
	}

	//---- PlayMusic
	SoundPool soundPool;
	HashMap<Integer, Integer> soundPoolMap;
	final int soundBtnClick = 1;
	final int soundWelcome = 2;
	final int soundGoodbye = 3;
	final int soundGameover = 4;
	final int soundWin = 5;
	final int soundLost = 6;
	final int soundLostGame = 7;

	/**
	 * Only its sign is used: positive spins 0 to 360 degrees, anything else 360 to 0.
	 */
	private int iRotateDirection = 1;

	public void PlayMP3(String asSound)
	{
	    float leftVolume = 1;
	    float rightVolume = 1;
	    int priority = 1;
	    int no_loop = 0;
	    float normal_playback_rate = 1;
	    // The value -1 marks an unknown name; it survives the chain below only when no string
	    // matches exactly, and then nothing is played.
	    int iSnd = -1;
	    if(asSound.compareTo("btnclick") == 0)
	    	iSnd = soundBtnClick;
	    else if(asSound.compareTo("welcome") == 0)
	    	iSnd = soundWelcome;
	    else if(asSound.compareTo("goodbye") == 0)
	    	iSnd = soundGoodbye;
	    else if(asSound.compareTo("gameover") == 0)
	    	iSnd = soundGameover;
	    else if(asSound.compareTo("win") == 0)
	    	iSnd = soundWin;
	    else if(asSound.compareTo("lost") == 0)
	    	iSnd = soundLost;
	    else if(asSound.compareTo("lostgame") == 0)
	    	iSnd = soundLostGame;
	    if(iSnd >= 0)
	    {
		    // Plays once at full volume on both channels with no loop and a rate of 1.
		    soundPool.play(iSnd, 
		    		leftVolume, rightVolume, priority, no_loop, normal_playback_rate);
	    }
	}

	private void SetSplash(int iMode,boolean bAnimate)
	{
		// Modes 0, 1 and 2 each show exactly one of the logo, formulas list and rules text; any
		// other value changes nothing.
		switch(iMode)
		{
		case 0://hide rules, show splash
			ImageView  splash = (ImageView)findViewById(R.id.sc_icon);
			findViewById(R.id.sc_formulas_list).setVisibility(View.INVISIBLE);
			findViewById(R.id.sc_rules_text).setVisibility(View.INVISIBLE);
			splash.setVisibility(View.VISIBLE);
			if(bAnimate)
			{
				// Pivots at the view's centre; with iRotateDirection -1 this animates from 360 to
				// 0, so the logo turns the opposite way.
				RotateAnimation anim = new RotateAnimation(iRotateDirection > 0 ? 0f : 360f, iRotateDirection > 0 ? 360f : 0f, Animation.RELATIVE_TO_SELF,
		                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		        anim.setInterpolator(new LinearInterpolator());
		        anim.setRepeatCount(Animation.INFINITE);
		        // One full turn every 1500 ms, repeating until the animation is cleared.
		        anim.setDuration(1500);
		        splash.startAnimation(anim);
			}
			else
				splash.setAnimation(null);
			break;
		case 1://hide splash and rules, show formulas
			splash = (ImageView)findViewById(R.id.sc_icon);
			// The animation is cleared before hiding so the hidden logo does not keep spinning.
			splash.setAnimation(null);
			splash.setVisibility(View.INVISIBLE);
			findViewById(R.id.sc_rules_text).setVisibility(View.INVISIBLE);
			findViewById(R.id.sc_formulas_list).setVisibility(View.VISIBLE);
			break;
		case 2://hide splash, show rules
			splash = (ImageView)findViewById(R.id.sc_icon);
			splash.setAnimation(null);
			splash.setVisibility(View.INVISIBLE);
			findViewById(R.id.sc_formulas_list).setVisibility(View.INVISIBLE);
			findViewById(R.id.sc_rules_text).setVisibility(View.VISIBLE);
			break;
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		// Item ids 1 to 6 are the keys that onOptionsItemSelected switches on; changing one here
		// needs the matching change there.
		menu.add(0,1,0,getString(R.string.menu_playgame));
		menu.add(0,2,0,getString(R.string.menu_rules));
		menu.add(0,3,0,getString(R.string.menu_formulas));
		menu.add(0,4,0,getString(R.string.menu_settings));
		menu.add(0,5,0,getString(R.string.menu_sharevia));
		menu.add(0,6,0,getString(R.string.menu_exit));
		
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Menu ids are translated into button ids so onClickAction handles menu and button input
		// alike; -1 means nothing to dispatch, which covers Exit and unknown ids.
		int iDoAction = -1;
		switch(item.getItemId())
		{
		case 1: 
			iDoAction = R.id.sc_btn_Start;
			break;
		case 2: 
			iDoAction = R.id.sc_btn_Rules;
			break;
		case 3: 
			iDoAction = R.id.sc_btn_Formulas;
			break;
		case 4: 
			iDoAction = R.id.sc_btn_Settings;
			break;
		case 5: 
			iDoAction = R.id.sc_btn_Shareit;
			break;
		case 6: 
			finish();
			break;
		default:
		}
		if(iDoAction >= 0)
			onClickAction(iDoAction);
		// Always reports the item as handled, even for ids not listed.
		return true;
	}
	private void onClickAction(int id)
	{
		switch(id)
		{
        case R.id.sc_btn_Start:
        	PlayMP3("btnclick");
    		// Stops the spin before leaving; onActivityResult restarts it when the game screen
    		// returns.
    		SetSplash(0,false);
    		mTracker.send(new HitBuilders.EventBuilder()
    		.setCategory("Action")
    		.setAction(ACTIVITY_NAME+"_Start")
    		.build());
        	
        	// Reset before the game screen starts.
        	MainActivity.bNeedActivityRestart = false;
			Intent launchIntent = new Intent().setClass(this, MainActivity.class);
			// Started for a result so the game screen's result code can close this screen as well.
			startActivityForResult(launchIntent, ACTIVITY_REQUEST_CODE_MAINACTIVITY);
			break;
        case R.id.sc_btn_Settings:
        	PlayMP3("btnclick");
    		SetSplash(0,false);
    		mTracker.send(new HitBuilders.EventBuilder()
    		.setCategory("Action")
    		.setAction(ACTIVITY_NAME+"_Settings")
    		.build());
        	launchIntent = new Intent().setClass(this, Preferences.class);
			// The settings screen's return is handled by onActivityResult, which restarts the
			// spin.
			startActivityForResult(launchIntent, ACTIVITY_REQUEST_CODE_PREFERENCES);
			
			break;
        case R.id.sc_btn_Formulas:
        	PlayMP3("btnclick");
    		// Mode 1 hides the logo and rules text and shows the formulas list.
    		SetSplash(1,false);
    		mTracker.send(new HitBuilders.EventBuilder()
    		.setCategory("Action")
    		.setAction(ACTIVITY_NAME+"_Formulas")
    		.build());
        	break;
        case R.id.sc_btn_Rules:
        	PlayMP3("btnclick");
        	// Mode 2 hides the logo and formulas list and shows the rules text.
        	SetSplash(2,false);
    		mTracker.send(new HitBuilders.EventBuilder()
    		.setCategory("Action")
    		.setAction(ACTIVITY_NAME+"_Rules")
    		.build());
        	break;
        case R.id.sc_btn_Shareit:
        	PlayMP3("btnclick");
    		SetSplash(0,false);
    		mTracker.send(new HitBuilders.EventBuilder()
    		.setCategory("Action")
    		.setAction(ACTIVITY_NAME+"_Shareit")
    		.build());
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = getString(R.string.share_via_text);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            // A chooser lists every app that accepts plain text, with the app name as subject and
            // the share string as body.
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_via_title)));
        	break;
        case R.id.sc_btnListuppdnUp:
        	PlayMP3("btnclick");
        	ScrollView _scr = (ScrollView)findViewById(R.id.sc_svValuesList);
        	// Smoothly scrolls the formulas list to its top.
        	_scr.smoothScrollTo(0, 0);
        	break;
        case R.id.sc_btnListuppdnDn:
        	PlayMP3("btnclick");
        	_scr = (ScrollView)findViewById(R.id.sc_svValuesList);
        	// Jumps the formulas list to its bottom.
        	_scr.fullScroll(ScrollView.FOCUS_DOWN);
        	break;
        	
        case R.id.sc_rules_btnListuppdnUp:
        	PlayMP3("btnclick");
        	// The rules view has its own scroll view and its own pair of buttons.
        	_scr = (ScrollView)findViewById(R.id.sc_rules_svValuesList);
        	_scr.smoothScrollTo(0, 0);
        	break;
        case R.id.sc_rules_btnListuppdnDn:
        	PlayMP3("btnclick");
        	_scr = (ScrollView)findViewById(R.id.sc_rules_svValuesList);
        	_scr.fullScroll(ScrollView.FOCUS_DOWN);
        	break;
        case R.id.sc_logo:
        	PlayMP3("btnclick");
    		// Tapping the logo shows it again and restarts the spin in the current direction,
    		// without flipping it.
    		SetSplash(0,true);
    		mTracker.send(new HitBuilders.EventBuilder()
    		.setCategory("Action")
    		.setAction(ACTIVITY_NAME+"_Logo")
    		.build());
        	break;
        default:
        	break;
		}
	}
	
	@Override
	public void onClick(final View v)
	{
		// Dispatches on the view's id, so any view registered in onCreate needs a case in
		// onClickAction.
		onClickAction(v.getId());
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		case ACTIVITY_REQUEST_CODE_PREFERENCES:
			//Action if Preferences is called
			SetSplash(0,true);
			break;
		case ACTIVITY_REQUEST_CODE_MAINACTIVITY:
			//action to run on exit from game screen
			if(resultCode == 100)
			{
		       finish();
		       return;
			}
			// Any other result from the game screen, including a cancel, brings back the spinning
			// logo.
			SetSplash(0,true);
			break;
		default:
			break;
		}
	}
	
}
