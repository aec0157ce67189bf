package com.velvifen.physicalpuzzlepremium;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class MainActivity extends Activity
	implements View.OnClickListener
{
	/**
	 * Screen name sent with each analytics screen view in onResume and written to the resume log
	 * line.
	 */
	private static final String ACTIVITY_NAME = "MainActivity";	
	/**
	 * Taken from the application object at the start of onCreate; onClick and onResume send hits
	 * through it, so it must be set before any click can arrive.
	 */
	private Tracker mTracker;  // analytics statistics
	private static final String TAG = "MainActivity";
				
	static boolean bOnPauseStatic;
	
	/**
	 * Licence level shared by every instance: onCreate sets 0 while a saved promo expiry is still
	 * ahead and 1 once it has passed, and leaves the initial 1 when nothing is saved. Any value
	 * above 0 shows the buy dialogs in place of the star and library features and starts the
	 * run-counting offer; ReadPreferences also maps 2 to its own default group set.
	 */
	public static int bFreeBuild = 1;

	/**
	 * Read in onResume, where true forces restartActivity, and in onActivityResult, where true
	 * skips reloading settings; restartActivity clears it before relaunching.
	 */
	public static boolean bNeedActivityRestart = false;

	/**
	 * Static, so it outlives a single activity instance: Exit sets it, and the next onCreate
	 * clears it, setting bProgramStart on the first such pass.
	 */
	static boolean bProgramClose = true;
	static boolean bProgramStart = false;
	
	boolean bOnPause;
	boolean bGenerateFormula;
	boolean bReGenerateFormula;
	boolean bUseStepHint;
	boolean bSwitchPlayMusic;
	/**
	 * Static switch for audio routing: true means the looping player is stopped and short sounds
	 * go to the SoundPool, while false means music is looping and the nso_ commands in PlayMP3
	 * change its volume. Only onCreate and PlayMP3(String, boolean) assign it.
	 */
	static boolean bLockPlayMP3;
	boolean bSwitchSoundEffects;
	/**
	 * Static looping player for background music; PlayMP3(String, boolean) releases and recreates
	 * it, and onPause, Exit and focus changes pause, stop or restart it.
	 */
	static MediaPlayer mPlayerLong;
	SoundPool soundPool;
	/**
	 * Keys are the sound constants below and values are the ids returned by SoundPool.load in
	 * onCreate.
	 */
	HashMap<Integer, Integer> soundPoolMap;
	
	/**
	 * Sound constants; PlaySoundEffect maps the names btnclick through lostgame onto these seven
	 * values, in the same order in which onCreate loads their raw resources.
	 */
	final int soundBtnClick = 1;
	final int soundWelcome = 2;
	final int soundGoodbye = 3;
	final int soundGameover = 4;

	final int soundWin = 5;
	final int soundLost = 6;
	final int soundLostGame = 7;
	
	/**
	 * Timer thread running GameTimerRunner; SetGameTimerAndScore interrupts and replaces it, and a
	 * win, a loss or onPause interrupts it to freeze the clock.
	 */
	Thread myThread = null;
	
	/**
	 * Focus flags that mute the welcome and goodbye sounds when focus moves to this screen's own
	 * dialogs or to the settings screen: onWindowFocusChanged consumes bCallPreferencesActivity on
	 * focus loss and bReturnPreferencesActivity on focus gain.
	 */
	boolean bCallPreferencesActivity = false;	
	boolean bReturnPreferencesActivity = false;
	
	/**
	 * Number of distinct values; it matches the 13 characters of the value lookup string in
	 * onCreate and the cases 0 to 12 in AddFormulaItem, and game mode 1 lists every one of them.
	 */
	final int iValuesDefinitionCount = 13;
	
	/**
	 * One value's appearance in one formula, taken from a line of the formulas resource. Items
	 * with equal FormulaID make up one formula, and Direct tells which side the value sits on;
	 * Check is scratch state for matching, StepRow the row (1 or 2) chosen during generation, and
	 * iStep the chain depth shown as a hint.
	 */
	class FormulaItem 
	{
		public int ValueID;
		public int FormulaID;
		public boolean Direct;
		public boolean Check;
		public int StepRow;
		public int iStep;
	}
	/**
	 * Holds only entries whose group is selected; onCreate sizes it exactly to that count, and all
	 * item lookups index into it.
	 */
	private FormulaItem FormulaArray[];
	
	/**
	 * Elapsed play time, advanced only on the UI thread by doWork and reset when a new puzzle is
	 * built.
	 */
	int gameTimerMin;
	int gameTimerSec;
	/**
	 * Current score, and the best score saved under maxgameScore; WinMessage updates the record.
	 */
	int gameScore;
	int maxgameScore;
	

	/**
	 * Formula IDs already placed in the current puzzle, filled from index 0 up to
	 * FormulaUsedCount; GetNextFormulaItem skips any item whose formula appears here, so a puzzle
	 * uses each formula at most once.
	 */
	private int FormulaUsed[];
	private int FormulaUsedCount;
	/**
	 * Capacity of FormulaUsed and limit on chain length: the complexity level itself, or 99 for
	 * levels 0 and 7.
	 */
	private int MaxFormulaUsedCountAllow;	
	
	/**
	 * Up to ten recent puzzles, compared by CheckSessionsHistory so that a newly built puzzle does
	 * not repeat one of them.
	 */
	List<SessionItem> sessionHistory;
	
	int  GameSettings_GameMode = 1;  		// 0 - Current game, 1 - All values
	boolean GameSettings_WithoutAnimation;	// 1 - Disable
	boolean GameSettings_ShuffleValuesList  	= true;  	// 1 - Shuffle
	boolean GameSettings_FormulasInValuesList 	= false;  	// 1 - Enable	
	/**
	 * ReadPreferences also accepts 7, which GenerateFormula reads as at least seven chained
	 * formulas instead of exactly the level.
	 */
	int  GameSettings_ComplexityLevel 	= 3;  	// 0 - Infinity, 1-6 - Count
	boolean GameSettings_ShowStepHiddenValues;
	
	/**
	 * Transparency settings in percent, 0 opaque to 100 invisible, turned into alpha values by
	 * SetBackgroundsTransparency and AddFormulaItem.
	 */
	int  GameSettings_MenusTransparency 	= 0;	
	int  GameSettings_SystemButtonsTransparency	= 50;	
	int  GameSettings_MenusButtonsTransparency	= 20;
	int  GameSettings_FormulaButtonsTransparency = 20;
	int  GameSettings_ValuesButtonsTransparency	 = 20;
	/**
	 * Selected groups joined by bars on both sides, as in |0|2|, so a search for |id| matches a
	 * whole id and never part of a longer one.
	 */
	String  GameSettings_SelectedGroups = "|0|2|";	
	/**
	 * Stars earned by wins; premium players spend one to clear a matching pair through
	 * RemoveSelectedIdenticalItems.
	 */
	int  GameSettings_Stars = 0;	
	
	/**
	 * Applies the five transparency settings to the backgrounds of panels and buttons. Each
	 * percentage p becomes alpha 255 * (100 - p) / 100, truncated: 20 gives 204 and 50 gives 127.
	 * Only children present at the call are touched, so buttons added later get their alpha from
	 * AddFormulaItem.
	 */
	private void SetBackgroundsTransparency ( )
	{
		int iAlphaValue;
		
		iAlphaValue = (int)(255.0f * (100 - GameSettings_MenusTransparency) / 100.0f);
		
		findViewById(R.id.menuButtonMenu).getBackground().setAlpha(iAlphaValue);
		findViewById(R.id.menuFormulaView).getBackground().setAlpha(iAlphaValue);
		findViewById(R.id.menuValuesList).getBackground().setAlpha(iAlphaValue);
		findViewById(R.id.tvScore).getBackground().setAlpha(iAlphaValue);
		findViewById(R.id.tvTimer).getBackground().setAlpha(iAlphaValue);

		// The system buttons and list arrows call mutate first, so the alpha change stays on this
		// view's drawable instead of on state it may share with other drawables from the same
		// resource.
		iAlphaValue = (int)(255.0f * (100 - GameSettings_SystemButtonsTransparency) / 100.0f);
		
		findViewById(R.id.btnSettings).getBackground().mutate().setAlpha(iAlphaValue);
		findViewById(R.id.btnExit).getBackground().mutate().setAlpha(iAlphaValue);
		findViewById(R.id.btnSelectLibrary).getBackground().mutate().setAlpha(iAlphaValue);
		findViewById(R.id.btnInfo).getBackground().mutate().setAlpha(iAlphaValue);
		
		iAlphaValue = (int)(255.0f * (100 - GameSettings_MenusButtonsTransparency) / 100.0f);
		
		findViewById(R.id.btnStart).getBackground().setAlpha(iAlphaValue);
		findViewById(R.id.btnSoundEffects).getBackground().setAlpha(iAlphaValue);
		findViewById(R.id.btnMusic).getBackground().setAlpha(iAlphaValue);
		findViewById(R.id.btnHint).getBackground().setAlpha(iAlphaValue);
		findViewById(R.id.btnStar).getBackground().setAlpha(iAlphaValue);
		
		iAlphaValue = (int)(255.0f * (100 - GameSettings_FormulaButtonsTransparency) / 100.0f);

		// Row buttons present now take the formula setting; buttons added later get the same value
		// in AddFormulaItem.
		int childcount = llFormula1.getChildCount();
		for ( int i = 0; i < childcount; i++ )
			llFormula1.getChildAt(i).getBackground().setAlpha(iAlphaValue);
		
		childcount = llFormula2.getChildCount();
		for ( int i = 0; i < childcount; i++ )
			llFormula2.getChildAt(i).getBackground().setAlpha(iAlphaValue);
		// The four row scroll arrows always keep a fully transparent background, whatever the
		// settings.
		findViewById(R.id.btnFormula1Left).getBackground().setAlpha(0);
		findViewById(R.id.btnFormula2Left).getBackground().setAlpha(0);
		findViewById(R.id.btnFormula1Right).getBackground().setAlpha(0);
		findViewById(R.id.btnFormula2Right).getBackground().setAlpha(0);
		
		iAlphaValue = (int)(255.0f * (100 - GameSettings_ValuesButtonsTransparency) / 100.0f);
		
		findViewById(R.id.btnListuppdnDn).getBackground().mutate().setAlpha(iAlphaValue);
		findViewById(R.id.btnListuppdnUp).getBackground().mutate().setAlpha(iAlphaValue);
		
		childcount = llList.getChildCount();
		for ( int i = 0; i < childcount; i++ )
			llList.getChildAt(i).getBackground().setAlpha(iAlphaValue);
	}	

	
	
	/**
	 * Only logs and passes the change on; no view or puzzle state is rebuilt here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		Log.v("###", "onConfigurationChanged");
	    super.onConfigurationChanged(newConfig);
	}	
	
	/**
	 * Reads a string from the default shared preferences, returning defvalue when the key is
	 * absent.
	 */
	private String ReadPreferencesStringKey(String key, String defvalue )
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		return sharedPreferences.getString(key, defvalue);
	}	
	
	/**
	 * Same for a long; getPromocode stores the promo expiry in milliseconds under promocodedate,
	 * and onCreate reads it here with 0 meaning none.
	 */
	private long ReadPreferencesLongKey(String key, long defvalue )
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		return sharedPreferences.getLong(key, defvalue);
	}		

	/**
	 * Turns a typed promo code into an expiry date, or null when any check fails. The code is a
	 * leading character 1 followed by Base64 text that must decode to digits only; those digits
	 * split into a leading number and a tail whose digit sum must equal that number.
	 */
	private Date decodePromocode (String code) 
	{
		Date retval = null;
		
		if( code.equals(null) )
		{
			return retval;
		}
		
		// Needs the leading 1 plus at least one more character.
		if( code.length() < 2 ) return retval;
		
		if( !String.valueOf(1).equals(String.valueOf(code.charAt(0))) ) return retval;
		
		// Everything after the leading 1 is the encoded part.
		String value = code.substring(1);
		
		
		
		String decodedValue = new String(Base64.decode(value, Base64.NO_PADDING | Base64.NO_WRAP));    
		
		
		if( !TextUtils.isDigitsOnly(decodedValue) )
		{
			return retval;
		}

		// Decoded lengths up to 3, exactly 6, or 10 and above reach neither branch below and yield
		// null.
		int decodedLength = decodedValue.length();
		
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		
		// Four or five digits: the last three form the tail and the first one or two the expected
		// sum; for instance 5123 fails, because 1 + 2 + 3 is 6. A pass grants fourteen days from
		// now.
		if( decodedLength > 3 && decodedLength < 6 )
		{
			String sumString = decodedValue.substring(0, decodedLength - 3);
			String codeString = decodedValue.substring(decodedLength - 3);
			
			
			
			int sumCode = 0;
			for (char c : codeString.toCharArray()) 
			{
				sumCode += c - '0';
			}
			
			if( sumCode != Integer.valueOf(sumString) )
			{
				return retval;
			}
			
			// The expiry is counted from the current clock, so a short code grants fourteen days
			// from whenever it is entered; getPromocode blocks only re-entering the last accepted
			// code.
			Calendar cdt = Calendar.getInstance();		
			cdt.setTime(new Date());
			cdt.add(Calendar.DATE, 14);			
			
			retval = new Date (cdt.getTimeInMillis());
			
	
	
			return retval;
		}
		else
		if( decodedLength > 6 && decodedLength < 10 )
		{
			String sumString = decodedValue.substring(0, decodedLength - 6);
			
			String codeString = decodedValue.substring(decodedLength - 6);
			
			int sumCode = 0;
			for (char c : codeString.toCharArray()) 
			{
				sumCode += c - '0';
			}
			
			if( sumCode != Integer.valueOf(sumString) )
			{
				return retval;
			}
			
			DateValidator dateValidator = new DateValidator();
			
			// Prefixing 20 makes an eight-digit yyyyMMdd string; strict parsing rejects impossible
			// days such as a thirteenth month.
			retval = dateValidator.getDate("20"+codeString, "yyyyMMdd");
			
			Date current = new Date();
			
			// The parsed date is midnight at the start of that day, so a code naming today already
			// lies before now and is rejected, as is any earlier date.
			if( retval == null || retval.before(current) ) retval = null;
			
			return retval;
		}
			
		return retval;
	}
	
	/**
	 * Shows a text field for a promo code. On OK it rejects the code stored as last accepted, then
	 * validates with decodePromocode; a valid code saves the code and its expiry, shows the date
	 * and restarts the app so onCreate recomputes bFreeBuild.
	 */
	private void getPromocode()	
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	
		alertDialog.setTitle(getString(R.string.promocode_dialog_title));

		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		alertDialog.setView(input);
		alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.cancel();
				String mPromocode = input.getText().toString();				
				
				String mOldPromocode = ReadPreferencesStringKey("enteredpromocode", "");
				
				// Only the most recently accepted code is remembered, so an older accepted code
				// goes through validation again.
				if( mPromocode.equals(mOldPromocode) )
				{
					Toast toast = Toast.makeText(MainActivity.this, getString(R.string.promocode_already_used),Toast.LENGTH_LONG);
					toast.show();
				}
				else
				{
					Date date = decodePromocode(mPromocode);
					if( date == null )
					{
						Toast toast = Toast.makeText(MainActivity.this, getString(R.string.promocode_is_invalid),Toast.LENGTH_LONG);
						toast.show();							
					}
					else
					{
						SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
						SharedPreferences.Editor editor = sharedPreferences.edit();
						
						editor.putString("enteredpromocode", mPromocode);
						editor.putLong("promocodedate", date.getTime());
						// commit writes synchronously, which matters because restartActivity kills
						// the process right after; an asynchronous write could be lost.
						editor.commit();		
						
						
						Toast toast = Toast.makeText(MainActivity.this, getString(R.string.promocode_dialog_result) + " " + DateFormat.getDateInstance().format(date),Toast.LENGTH_LONG);
						toast.show();		
						
						restartActivity();
					}						
				}
			}
		});

		alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
			    dialog.cancel();
			}
		});

		alertDialog.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The cast requires the running Application object to be myApplication; otherwise it
		// throws ClassCastException.
		myApplication application = (myApplication) getApplication(); 
		mTracker = application.getDefaultTracker();		
		
		// Premium is decided before anything reads bFreeBuild: a future saved expiry gives 0, a
		// past one gives 1, and 0 (nothing saved) leaves the static value as it was.
		long promocode = ReadPreferencesLongKey("promocodedate", 0L);
		
		
		if( promocode != 0 )
		{
			Date date = new Date(promocode);
			if( new Date().before(date) )
				bFreeBuild = 0;
			else
				bFreeBuild = 1;
		}

		bOnPause = false;
		bGenerateFormula = false;
		bReGenerateFormula = false;
		bUseStepHint = false;

		// Window flags are set before setContentView, so the layout is measured full screen from
		// the start.
		getWindow().addFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags (WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		
		// super.onCreate runs after the preference and window work above; the views must exist
		// before ReadPreferences, which sets the selection of the music and sound buttons.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		((CenterHorizontalScrollView)findViewById(R.id.svFormula1)).btnLeft = (ImageButton)findViewById(R.id.btnFormula1Left);
		((CenterHorizontalScrollView)findViewById(R.id.svFormula1)).btnRight = (ImageButton)findViewById(R.id.btnFormula1Right);

		((CenterHorizontalScrollView)findViewById(R.id.svFormula2)).btnLeft = (ImageButton)findViewById(R.id.btnFormula2Left);
		((CenterHorizontalScrollView)findViewById(R.id.svFormula2)).btnRight = (ImageButton)findViewById(R.id.btnFormula2Right);
		
		// History lives in this instance only, so a restart through restartActivity starts with no
		// remembered puzzles.
		sessionHistory = new ArrayList<SessionItem>();
		
		// Forcing the lock on makes the later PlayMusic call start the looping music even when a
		// previous instance left the static flag off.
		bLockPlayMP3 = true;
        
		// Settings, groups and chain limit must be loaded before the formula list is parsed,
		// because SelectedGroups filters its lines.
		ReadPreferences();
    
		llList = (LinearLayout)findViewById(R.id.scrlItemList);
        
		llFormula1 = (LinearLayout)findViewById(R.id.itemformula1);
		llFormula2 = (LinearLayout)findViewById(R.id.itemformula2);
		
		menuValuesList = (LinearLayout)findViewById(R.id.menuValuesList);
		
		btnListuppdnDn = (ImageButton)findViewById(R.id.btnListuppdnDn);
		btnListuppdnUp = (ImageButton)findViewById(R.id.btnListuppdnUp);
		
		// Each non-empty line holds four space-separated tokens: formula id, value letter, side
		// marker and group id. Such a line needs at least three spaces, or substring receives -1
		// and throws.
		String[] FormulaList = readRawTextFile(this, "formulas");
		
		FormulaItem FormulaArrayTemp[] = new FormulaItem[FormulaList.length];
		int j = 0;
		for( int i = 0; i < FormulaList.length; i++ )
		{
			String astmp = FormulaList[i];
			
			if( astmp.length() > 0 )
			{
				String asFID = astmp.substring(0, astmp.indexOf(" ")).trim();
				astmp = astmp.substring(astmp.indexOf(" ") + 1).trim();
				String asVID = astmp.substring(0, astmp.indexOf(" ")).trim();
				astmp = astmp.substring(astmp.indexOf(" ") + 1).trim();
				String asD = astmp.substring(0, astmp.indexOf(" ")).trim();
				astmp = astmp.substring(astmp.indexOf(" ") + 1).trim();
				String asSet = astmp;
				
				int iVID;
				// The value token's position in this 13-character string becomes ValueID, so V
				// gives 0 and R gives 12; tokens not found are dropped.
				if( (iVID = "VthEmaFp\u03c1NUIR".indexOf(asVID)) >= 0 )
				{
					// Lines whose group is not among the selected ones are skipped, which is why
					// changing groups needs a restart.
					if( GameSettings_SelectedGroups.indexOf("|" + asSet + "|") >= 0 )
					{
						// An asterisk marks Direct; any other marker means the opposite side.
						boolean bD = asD.equalsIgnoreCase("*");
						int iFID = Integer.valueOf(asFID);
						FormulaArrayTemp[j] = new FormulaItem();
						FormulaArrayTemp[j].ValueID = iVID;
						FormulaArrayTemp[j].FormulaID = iFID;
						FormulaArrayTemp[j].Direct = bD;
						j++;
					}
				}
			}			
		}
		
		// Copies into an array sized to the kept count. At least one entry must survive, since
		// GenerateFormula draws an index with Random.nextInt on its length, which rejects zero.
		FormulaArray = new FormulaItem[j];
		
		for( int i = 0; i < j; i++ )
		{			
			FormulaArray[i] = new FormulaItem();
			FormulaArray[i].ValueID = FormulaArrayTemp[i].ValueID;
			FormulaArray[i].FormulaID = FormulaArrayTemp[i].FormulaID;
			FormulaArray[i].Direct = FormulaArrayTemp[i].Direct;
		}
		
		// Every button turns off the platform click sound because clicks play their own effect
		// through PlayMP3, and onClick is the single listener for all of them.
		Button KeyStart = (Button)findViewById(R.id.btnStart);
        KeyStart.setOnClickListener(this);
        KeyStart.setSoundEffectsEnabled(false);
        KeyStart.setCompoundDrawablesWithIntrinsicBounds(R.drawable.action_start, 0, 0, 0);
    	KeyStart.setBackgroundResource(R.drawable.pp_button);
    	
    	Button KeySettings = (Button)findViewById(R.id.btnSettings);
    	KeySettings.setSoundEffectsEnabled(false);
        KeySettings.setOnClickListener(this);
    	KeySettings.setCompoundDrawablesWithIntrinsicBounds(R.drawable.action_settings, 0, 0, 0);
    	KeySettings.setBackgroundResource(R.drawable.pp_button);
    	
    	Button KeySelectLibrary = (Button)findViewById(R.id.btnSelectLibrary);
    	KeySelectLibrary.setSoundEffectsEnabled(false);
        KeySelectLibrary.setOnClickListener(this);
    	KeySelectLibrary.setCompoundDrawablesWithIntrinsicBounds(R.drawable.action_select, 0, 0, 0);
    	KeySelectLibrary.setBackgroundResource(R.drawable.pp_button);

    	Button KeyInfo = (Button)findViewById(R.id.btnInfo);
    	KeyInfo.setSoundEffectsEnabled(false);
        KeyInfo.setOnClickListener(this);
    	KeyInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.action_info, 0, 0, 0);
    	KeyInfo.setBackgroundResource(R.drawable.pp_button);    	
    	
    	Button KeyExit = (Button)findViewById(R.id.btnExit);
    	KeyExit.setSoundEffectsEnabled(false);
        KeyExit.setOnClickListener(this);
        KeyExit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.action_exit, 0, 0, 0);
        KeyExit.setBackgroundResource(R.drawable.pp_button);
        
    	Button KeyHINT = (Button)findViewById(R.id.btnHint);
    	KeyHINT.setSoundEffectsEnabled(false);
    	KeyHINT.setOnClickListener(this);
    	KeyHINT.setBackgroundResource(R.drawable.pp_button);
    	KeyHINT.setCompoundDrawablesWithIntrinsicBounds(R.drawable.switch_hints2, 0, 0, 0);
    	
    	Button KeySTAR = (Button)findViewById(R.id.btnStar);
    	KeySTAR.setSoundEffectsEnabled(false);
    	KeySTAR.setOnClickListener(this);
    	KeySTAR.setBackgroundResource(R.drawable.pp_button);
    	KeySTAR.setCompoundDrawablesWithIntrinsicBounds(R.drawable.action_star, 0, 0, 0);    	    	
    	
    	// Negative padding pulls the star count back over its own icon: 72 dp on screens whose
    	// smallest width is at least 720 dp, else 32 dp, scaled by density, so at density 2 the
    	// small case gives -64 px.
    	DisplayMetrics metrics = getResources().getDisplayMetrics();
 		int textDrawablePadding;
 		
		Configuration config = getResources().getConfiguration();
		
		if (config.smallestScreenWidthDp >= 720) 
		{
			textDrawablePadding = -(int) (72 * metrics.density);
		} 
		else
		{
			textDrawablePadding = -(int) (32 * metrics.density);
		}
    	
    	KeySTAR.setCompoundDrawablePadding(textDrawablePadding);
    	
    	KeySTAR.setTextColor(Color.WHITE);
		KeySTAR.setTypeface(null, Typeface.BOLD);
		KeySTAR.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		KeySTAR.setShadowLayer(1, 1, 1, Color.BLACK);
		KeySTAR.setGravity(Gravity.CENTER);
    	
		// With no stars the button keeps empty text, so only the icon shows.
		if( GameSettings_Stars > 0 )
			KeySTAR.setText(String.valueOf(GameSettings_Stars));
		
		// Pulses the star count forever: the colour fades from white to transparent and back while
		// the size swings between 15 and 24, each half-cycle lasting one second. ArgbEvaluator
		// makes the colour blend channel by channel instead of interpolating the raw int.
		ObjectAnimator fadeIn = ObjectAnimator.ofInt(KeySTAR, "textColor", Color.WHITE, Color.TRANSPARENT);
		fadeIn.setDuration(1000);
		fadeIn.setEvaluator(new ArgbEvaluator());
		fadeIn.setRepeatCount(ObjectAnimator.INFINITE);
		fadeIn.setRepeatMode(ObjectAnimator.REVERSE);
    	
		ObjectAnimator textSizeAnimator = ObjectAnimator.ofFloat(KeySTAR, "textSize", 15,24);
		textSizeAnimator.setDuration(1000);
		textSizeAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		textSizeAnimator.setRepeatMode(ObjectAnimator.REVERSE);		
		
		
		List<Animator> animations = new ArrayList<Animator>();
		animations.add(fadeIn);
		animations.add(textSizeAnimator);

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(animations);

		animatorSet.start();
		
    	
    	Button KeySounds = (Button)findViewById(R.id.btnSoundEffects);
    	KeySounds.setSoundEffectsEnabled(false);
    	KeySounds.setOnClickListener(this);
    	KeySounds.setBackgroundResource(R.drawable.pp_button);
    	KeySounds.setCompoundDrawablesWithIntrinsicBounds(R.drawable.switch_soundeffects, 0, 0, 0);
    	
    	Button KeyMusic = (Button)findViewById(R.id.btnMusic);
    	KeyMusic.setSoundEffectsEnabled(false);
    	KeyMusic.setOnClickListener(this);
    	KeyMusic.setBackgroundResource(R.drawable.pp_button);
    	KeyMusic.setCompoundDrawablesWithIntrinsicBounds(R.drawable.switch_music, 0, 0, 0);
    	
    	ImageButton KeyU = (ImageButton)findViewById(R.id.btnListuppdnUp);
    	KeyU.setSoundEffectsEnabled(false);
    	KeyU.setOnClickListener(this);
    	KeyU.setBackgroundResource(R.drawable.pp_listupdn);
    	
    	ImageButton KeyD = (ImageButton)findViewById(R.id.btnListuppdnDn);
    	KeyD.setSoundEffectsEnabled(false);
    	KeyD.setOnClickListener(this);
    	KeyD.setBackgroundResource(R.drawable.pp_listupdn);

    	
    	ImageButton KeyL1 = (ImageButton)findViewById(R.id.btnFormula1Left);
    	KeyL1.setSoundEffectsEnabled(false);
    	KeyL1.setOnClickListener(this);
    	KeyL1.setBackgroundResource(R.drawable.pp_listupdn);
    	
    	ImageButton KeyR1 = (ImageButton)findViewById(R.id.btnFormula1Right);
    	KeyR1.setSoundEffectsEnabled(false);
    	KeyR1.setOnClickListener(this);
    	KeyR1.setBackgroundResource(R.drawable.pp_listupdn);    	

    	ImageButton KeyL2 = (ImageButton)findViewById(R.id.btnFormula2Left);
    	KeyL2.setSoundEffectsEnabled(false);
    	KeyL2.setOnClickListener(this);
    	KeyL2.setBackgroundResource(R.drawable.pp_listupdn);
    	
    	ImageButton KeyR2 = (ImageButton)findViewById(R.id.btnFormula2Right);
    	KeyR2.setSoundEffectsEnabled(false);
    	KeyR2.setOnClickListener(this);
    	KeyR2.setBackgroundResource(R.drawable.pp_listupdn);

    	
    	SetBackgroundsTransparency();
    	
    	// Up to seven simultaneous streams, one per loaded effect, on the music stream, so the
    	// media volume controls them.
    	soundPool = new SoundPool(7, AudioManager.STREAM_MUSIC, 100);
    	
		soundPoolMap = new HashMap<Integer, Integer>(); 
		// The load order here matches the constant values 1 to 7.
		soundPoolMap.put(soundBtnClick, soundPool.load(this, R.raw.btnclick, 1));
		soundPoolMap.put(soundWelcome, soundPool.load(this, R.raw.welcome, 1));
		soundPoolMap.put(soundGoodbye, soundPool.load(this, R.raw.goodbye, 1));
		soundPoolMap.put(soundGameover, soundPool.load(this, R.raw.gameover, 1));
		
		soundPoolMap.put(soundWin, soundPool.load(this, R.raw.win, 1));
		soundPoolMap.put(soundLost, soundPool.load(this, R.raw.lost, 1));
		soundPoolMap.put(soundLostGame, soundPool.load(this, R.raw.lostgame, 1));
		
		// Reads back the states that ReadPreferences just put on the two switch buttons.
		bSwitchPlayMusic  	 = ((Button)findViewById(R.id.btnMusic)).isSelected();
		bSwitchSoundEffects  = ((Button)findViewById(R.id.btnSoundEffects)).isSelected();
		
        // GenerateFormula plays its click while the lock is still on, so the click goes to the
        // SoundPool; PlayMusic then starts the music if it is enabled.
        GenerateFormula();
        
	    PlayMusic();   
	    
	    // The first creation after start-up or after Exit clears the close flag; bProgramStart is
	    // set only the first time.
	    if( bProgramClose )
	    {
	    	if( !bProgramStart )
	    	{
		    	bProgramStart = true;
	    	}
	    	bProgramClose = false;
	    }	    
	    
	    // Free users go through the run counter, which shows the buy offer on every third
	    // creation.
	    if( bFreeBuild > 0 )
	    {
	    	BuyOfferTask buyOfferTask = new BuyOfferTask();
	    	buyOfferTask.execute();
	    }
	}
	
	/**
	 * The three save helpers each write a single key with commit, so the value is on disk when
	 * they return; BuyOfferTask calls the integer one from its worker thread.
	 */
	public void SavePreferencesStringKey(String key, String value )
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		editor.putString(key, value);
		editor.commit();
	}
	
	public void SavePreferencesBooleanKey(String key, boolean value )
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
			
		editor.putBoolean(key, value);
		editor.commit();
	}

	
	public void SavePreferencesIntegerKey(String key, int value )
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
			
		editor.putInt(key, value);
		editor.commit();
	}
	
	/**
	 * Loads settings from the default shared preferences and applies the sound switches to their
	 * buttons, so setContentView must already have run. game_mode is stored as a string and
	 * parsed, so it must hold a number.
	 */
	private void ReadPreferences ()
	{		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		GameSettings_WithoutAnimation = prefs.getBoolean("without_animation", true);
		GameSettings_ShowStepHiddenValues = prefs.getBoolean("show_step_hidden_values", false);
		
		bSwitchPlayMusic = prefs.getBoolean("bSwitchPlayMusic", true);
		bSwitchSoundEffects = prefs.getBoolean("bSwitchSoundEffects", true);
		
		maxgameScore = prefs.getInt("maxgameScore", 0);
		GameSettings_GameMode = Integer.parseInt(prefs.getString("game_mode", "1"));		
		GameSettings_ComplexityLevel = prefs.getInt("number_of_hidden_values", 3);
		GameSettings_ShuffleValuesList = prefs.getBoolean("shuffle_valueslist", true);
		
		// Not read from storage: forced off on every load, so list buttons show their value name
		// and value icon.
		GameSettings_FormulasInValuesList = false;
		
		GameSettings_MenusTransparency = prefs.getInt("MenusTransparency", 0);
		GameSettings_SystemButtonsTransparency = prefs.getInt("SystemButtonsTransparency", 50);
		GameSettings_MenusButtonsTransparency = prefs.getInt("MenusButtonsTransparency", 20);
		
		GameSettings_FormulaButtonsTransparency = prefs.getInt("FormulaButtonsTransparency", 20);
		GameSettings_ValuesButtonsTransparency = prefs.getInt("ValuesButtonsTransparency", 20);
		
		// Default group set when none is saved: |0|2| for bFreeBuild 1, |0|1| for 2, and all three
		// groups otherwise, premium 0 included.
		String sdefvol = "|0|1|2|";
		if( bFreeBuild == 1 ) sdefvol = "|0|2|";
		else
		if( bFreeBuild == 2 ) sdefvol = "|0|1|";
		
		GameSettings_SelectedGroups = prefs.getString("SelectedGroups", sdefvol);
		
		GameSettings_Stars = prefs.getInt("Stars", 0);
		
		((Button)findViewById(R.id.btnMusic)).setSelected(bSwitchPlayMusic);
		((Button)findViewById(R.id.btnSoundEffects)).setSelected(bSwitchSoundEffects);		
		
		// Levels 0 and 7 allow up to 99 chained formulas; any other level caps the chain at that
		// many, so level 3 gives FormulaUsed room for three IDs.
		if( GameSettings_ComplexityLevel == 0 )
			MaxFormulaUsedCountAllow = 99;
		else if( GameSettings_ComplexityLevel == 7 )
			MaxFormulaUsedCountAllow = 99;
		else
			MaxFormulaUsedCountAllow = GameSettings_ComplexityLevel;
	}
	
	/**
	 * With music on, starts the loop only while the lock is on, meaning nothing is playing yet;
	 * with music off, the silent call stops the loop and plays a click through the SoundPool.
	 */
	public void PlayMusic ()
	{
		if( bSwitchPlayMusic )
		{
			if( bLockPlayMP3 )
				PlayMP3("music", false);
		}
		else
		{
			PlayMP3("btnclick", true);
		}
	}
	
	/**
	 * Snapshot of one puzzle: hidden values, row 1 values and row 2 values concatenated into one
	 * int array. equals compares the flat arrays element by element, so the split between lists is
	 * lost: [1, 2], [3], [] equals [1], [2, 3], [].
	 */
	class SessionItem 
	{
		int[] session;
		
		public SessionItem(List<Integer> fv, List<Integer> f1, List<Integer> f2) 
		{
			session = new int[fv.size() + f1.size() + f2.size()];
			int ioffs = 0;
			
			for(Integer i : fv) session[ioffs++] = i;
			for(Integer i : f1) session[ioffs++] = i;
			for(Integer i : f2) session[ioffs++] = i;
		}
		
		@Override
	      public boolean equals(Object obj) 
	      {
	          if (obj instanceof SessionItem) 
	          {
	        	  SessionItem entry = (SessionItem) obj;
	              if( entry.session.length == session.length )
	              {
	            	  int iSize = session.length;
	            	  
	            	  for( int i = 0; i < iSize; i++ )
	            	  {
	            		  if( session[i] != entry.session[i] )
	            			  return false;
	            	  }
	            	  return true;
	              }
	          }
	          return false;
	      }
	}
	
	/**
	 * Value IDs of the current puzzle: lstValuesList holds the values still hidden, and the two
	 * formula lists hold the values placed in each row in order of placement; they are not trimmed
	 * when buttons leave.
	 */
	List<Integer>  lstValuesList  ;
	List<Integer>  lstCurrentSessionFormula1  ;
	List<Integer>  lstCurrentSessionFormula2  ;
	
	/**
	 * Saved at generation for ReGenerateFormula: the value IDs shown in the list and the
	 * FormulaArray indices placed in each row; only GenerateFormula resets them.
	 */
	List<Integer>  lstCSIdx_Values  ;
	List<Integer>  lstCSIdx_Formula1  ;
	List<Integer>  lstCSIdx_Formula2  ;

	/**
	 * Returns false if the puzzle equals one of the remembered ones; otherwise records it, drops
	 * the oldest past ten, and returns true. Because it records on success, callers should reach
	 * it only once the puzzle passes every other test.
	 */
	public boolean CheckSessionsHistory ( List<Integer>  fv, List<Integer> f1, List<Integer> f2  )
	{
		SessionItem siCurrent = new SessionItem(fv, f1, f2);

		for ( SessionItem si : sessionHistory ) 
		{
			if( siCurrent.equals(si) ) return false;
		}
		
		sessionHistory.add(siCurrent);
		
		if( sessionHistory.size() > 10 )
			sessionHistory.remove(0);
		
		return true;
	}
	
    /**
     * Builds a fresh puzzle: clears rows, lists and per-item state, picks a random seed item whose
     * value becomes hidden, and expands it through GenerateFormula(int, boolean, int); the attempt
     * repeats until it passes the complexity and history tests. It then fills the value list,
     * resets score and timer, and schedules a redraw.
     */
    public void GenerateFormula()
    {
    	bWinner = false;
		PlayMP3("btnclick");
		
		bGenerateFormula = true;
		bReGenerateFormula = false;
		bUseStepHint = false;
		
		// Each attempt starts from empty views and lists, because the recursive builder appends to
		// them.
		do
		{
			llList.removeAllViews();
			llFormula1.removeAllViews();
			llFormula2.removeAllViews();
			
			lstValuesList  = new ArrayList<Integer>();
			lstCurrentSessionFormula1  = new ArrayList<Integer>();
			lstCurrentSessionFormula2  = new ArrayList<Integer>();
			
			lstCSIdx_Values  = new ArrayList<Integer>();
			lstCSIdx_Formula1  = new ArrayList<Integer>();
			lstCSIdx_Formula2  = new ArrayList<Integer>();
		
			// The used-formula array is sized to the chain limit; GenerateFormula(int, boolean,
			// int) stops expanding once it is full.
			FormulaUsed = new int[MaxFormulaUsedCountAllow];
			FormulaUsedCount = 0;
			
			for( int i = 0; i < FormulaArray.length; i++ )
			{
				FormulaArray[i].Check = false;
				FormulaArray[i].StepRow = 1;
			}
    	
			Random r = new Random();
			// A random starting item; its formula is the first in the chain.
			int idx = r.nextInt(FormulaArray.length);
		
			// The seed's value goes in at position 0 with a real index, so AddFormulaItem only
			// records it as hidden and shows no button.
			AddFormulaItem ( idx, FormulaArray[idx].ValueID, 0, 0, false );	
	        
			GenerateFormula(FormulaArray[idx].FormulaID, FormulaArray[idx].Direct, idx);
		}
		// Acceptance rule: level 0 only needs an unseen puzzle; level 7 needs at least seven
		// formulas; other levels need exactly that many, so level 3 retries any two-formula chain.
		// The history check comes after the count test and short-circuits, so rejected attempts
		// are not recorded.
		while ( (GameSettings_ComplexityLevel == 0)?!CheckSessionsHistory( lstValuesList, lstCurrentSessionFormula1, lstCurrentSessionFormula2 ):
		((GameSettings_ComplexityLevel == 7)?(FormulaUsedCount < GameSettings_ComplexityLevel) || !CheckSessionsHistory( lstValuesList, lstCurrentSessionFormula1, lstCurrentSessionFormula2 )
																 :(FormulaUsedCount != GameSettings_ComplexityLevel) || !CheckSessionsHistory( lstValuesList, lstCurrentSessionFormula1, lstCurrentSessionFormula2 )) );
		
		// Fill Value List
		
		ArrayList<Integer> VL = new ArrayList<Integer>();

		// Mode 1 lists all 13 values, so the player must pick the hidden ones among decoys; mode 0
		// lists only the hidden values.
		if( GameSettings_GameMode == 1 )
		{
		    for (int i = 0; i < iValuesDefinitionCount; i++) 
		    {
		    	VL.add(i);	
		    }
		}
		else
		{
			for(Integer i : lstValuesList) VL.add(i);
		}

	   	if( GameSettings_ShuffleValuesList )
	   	{
		    long seed = System.nanoTime();
		    Collections.shuffle(VL, new Random(seed));
	   	}
		    
		// List buttons use index -1, which makes AddFormulaItem attach them to the list with the
		// value ID as tag; the IDs are kept for a replay.
		for (Integer i : VL) 
		{
	    	AddFormulaItem ( -1, i, 0, 0, false );
	    	lstCSIdx_Values.add(i);
	    }
	    
	    SetGameTimerAndScore(true);
		ForceRefreshLayoutTask ();
		
	    // Cleared last, so the AddFormulaItem calls made after a match neither record hidden
	    // values nor save replay indices.
	    bGenerateFormula = false;
    }
    
    /**
     * Rebuilds the last puzzle from the saved replay lists instead of drawing a new one, as chosen
     * from the loss dialog. Rows come back with their saved StepRow, Check flags are cleared, and
     * the list is rebuilt from the saved value IDs, so in mode 1 every listed value counts as
     * hidden again. bReGenerateFormula stays set until the next GenerateFormula, keeping step
     * numbers off the labels.
     */
    public void ReGenerateFormula()
    {
    	bWinner = false;
		PlayMP3("btnclick");
		
    	bReGenerateFormula = true;
    	bUseStepHint = false;
    	
    	llList.removeAllViews();
		llFormula1.removeAllViews();
		llFormula2.removeAllViews();

		lstValuesList  = new ArrayList<Integer>();
		lstCurrentSessionFormula1  = new ArrayList<Integer>();
		lstCurrentSessionFormula2  = new ArrayList<Integer>();
		
	    // Fill Value List

		for (Integer i : lstCSIdx_Values) 
		{
			lstValuesList.add(i);
	    }
		
		for (Integer i : lstCSIdx_Formula1) 
		{
			FormulaArray[i].StepRow = 1;
	    	// Passing -1 as step makes AddFormulaItem decrement the item's stored step instead of
	    	// setting it.
	    	AddFormulaItem ( i, FormulaArray[i].ValueID, 1, -1, false );
	    }

		for (Integer i : lstCSIdx_Formula2) 
		{
			FormulaArray[i].StepRow = 2;
	    	AddFormulaItem ( i, FormulaArray[i].ValueID, 2, -1, false );
		}

		for( int i = 0; i < FormulaArray.length; i++ )
		{
			FormulaArray[i].Check = false;
		}
		
		ArrayList<Integer> VL = new ArrayList<Integer>();

		for(Integer i : lstValuesList) VL.add(i);
		
		for (Integer i : VL) 
		{
	    	AddFormulaItem ( -1, i, 0, 0, false );
	    }
		
	    SetGameTimerAndScore(true);
		ForceRefreshLayoutTask ();
    }

    /**
     * Starts a short delayed redraw of the value panel and its arrows after the views were
     * replaced.
     */
    private void ForceRefreshLayoutTask ()
    {
    	RefreshLayoutTask refreshLayoutTask = new RefreshLayoutTask();
    	refreshLayoutTask.execute();
    }

    /**
     * Sleeps 500 ms off the UI thread, then invalidates the value panel and both arrow buttons.
     * onPostExecute already runs on the UI thread, so runOnUiThread executes its runnable at once.
     */
    class RefreshLayoutTask extends AsyncTask<Void, Void, Boolean> 
	{
        @Override
        protected Boolean doInBackground(Void... arg0) 
        { 
        	try 
    		{
    			Thread.sleep(500);
    		} catch (InterruptedException e) 
    		{
    		}
        	
            return true;
        }
        
        @Override
        protected void onPostExecute(Boolean result) 
        {
        	
        	runOnUiThread(new Runnable() 
        	{
				@Override
				public void run() 
				{
					{
						menuValuesList.invalidate();
						btnListuppdnDn.invalidate();
						btnListuppdnUp.invalidate();
					}
				}
        	});	
        }
	}    

    /**
     * Searches FormulaArray circularly from the entry after StartIdx, stopping before EndIdx, for
     * an item with ValueID whose formula is not yet in FormulaUsed; returns its index or -1. With
     * equal start and end the whole array except StartIdx is scanned: length 5 and start 3 visits
     * 4, 0, 1, 2. Passing a previous hit as StartIdx resumes the same lap.
     */
    public int GetNextFormulaItem ( int ValueID, int StartIdx, int EndIdx )
    {
    	int retidx = -1;
    	
    	int idx = StartIdx + 1;
    	if( idx >= FormulaArray.length ) idx = 0;

    	while( idx != EndIdx)
    	{
    		if( FormulaArray[idx].ValueID == ValueID )
    		{
    			boolean bCanUsed = true;
    			
    			for( int i = 0; i < FormulaUsedCount; i++ )
    			{	
    				if( FormulaUsed[i] == FormulaArray[idx].FormulaID )
    				{
    					bCanUsed = false;
    					break;
    				}
    			}
    			
    			if( bCanUsed )
    			{
    				retidx = idx;
    				break;
    			}
    		}
    		idx++;
    		if( idx >= FormulaArray.length ) idx = 0;
    	}
    	
    	return retidx;
    }
    
    /**
     * Adds one formula to the chain and lays out its other items. The formula ID is recorded; then
     * every other item of that formula, in circular order after StartIdx, gets row 2 if its side
     * equals Direct (the side of the item that led here) and row 1 otherwise. The first row 1
     * item, while the chain has room, is not shown: its value is recorded as hidden and the chain
     * continues through another formula holding that value. Every other item becomes a visible row
     * button at this depth.
     */
    public void GenerateFormula(int FormulaID, boolean Direct, int StartIdx)
    {
    	int iStep = FormulaUsedCount;
    	
    	FormulaUsed[FormulaUsedCount++] = FormulaID;
        
        int idx = StartIdx + 1;
        
    	if( idx >= FormulaArray.length ) idx = 0;
    	// Decided once per call, after counting this formula: with a limit of 3, the third formula
    	// finds the count at 3 and expands nothing, so no chain exceeds the limit.
    	boolean 	bFind =  FormulaUsedCount < MaxFormulaUsedCountAllow;
        
    	while( idx != StartIdx )
    	{
    		// StartIdx itself is never visited, because the loop stops on returning to it.
    		if( FormulaArray[idx].FormulaID == FormulaID )
    		{
    			FormulaArray[idx].StepRow = 
        				(Direct)
        				?(FormulaArray[idx].Direct)?2:1
        			    :(FormulaArray[idx].Direct)?1:2;
    			
    			// Only one row 1 item per formula is expanded; bFind is cleared at once, even if
    			// no continuation is found.
    			if( bFind && FormulaArray[idx].StepRow == 1 )
                {
    				bFind = false;
    				
	            	Random r = new Random();
	            	
	            	// A random start varies the choice among formulas that share this value.
	            	int SearchStartIdx = r.nextInt(FormulaArray.length);
	            	int iNIdx = GetNextFormulaItem ( FormulaArray[idx].ValueID, SearchStartIdx, SearchStartIdx);
	            	
	            	
	            	while ( iNIdx >= 0 )
	            	{
	            		int iSR = 
			    				(Direct)
			    				?(FormulaArray[iNIdx].Direct)?2:1
			    			    :(FormulaArray[iNIdx].Direct)?1:2;
	            		
		            	// A candidate qualifies only if it would sit in row 1 relative to this
		            	// formula's Direct, that is, if its own Direct differs; otherwise the lap
		            	// continues from it.
		            	if( iSR == 1 )
	            		{
				            FormulaArray[iNIdx].StepRow = 
				    				(Direct)
				    				?(FormulaArray[iNIdx].Direct)?2:1
				    			    :(FormulaArray[iNIdx].Direct)?1:2;
				    			
				            // The shared value is recorded as hidden one step deeper, and the new
				            // formula is expanded recursively from the candidate.
				            AddFormulaItem ( iNIdx, FormulaArray[iNIdx].ValueID, 0, iStep+1, false  );
				            GenerateFormula(FormulaArray[iNIdx].FormulaID, FormulaArray[iNIdx].Direct, iNIdx);
				            break;
				    	}
		            	iNIdx = GetNextFormulaItem ( FormulaArray[idx].ValueID, iNIdx, SearchStartIdx );
		            }
	            	
	            	// No continuation: the item is shown in its row after all.
	            	if( iNIdx < 0 )
	            	{
	            		AddFormulaItem ( idx, FormulaArray[idx].ValueID, (Direct)?(FormulaArray[idx].Direct)?2:1
	        			    :(FormulaArray[idx].Direct)?1:2, iStep, false );
	            	}
	            	
                }
		        else
		        {
		            AddFormulaItem ( idx, FormulaArray[idx].ValueID, (Direct)?(FormulaArray[idx].Direct)?2:1:(FormulaArray[idx].Direct)?1:2, iStep, false  );
		        }
    		}
    		idx++;
    		if( idx >= FormulaArray.length ) idx = 0;
    	}
    }
    
    /**
     * Reads the raw resource named sTxtResName line by line, trimming each, and returns the lines;
     * an empty resource or a read error returns an empty array, discarding any lines read before
     * the error. The name must resolve, since getIdentifier returns 0 otherwise and
     * openRawResource then throws.
     */
    public static String[] readRawTextFile(Context ctx, String sTxtResName )
    {
    	ArrayList<String> alFileData = new ArrayList<String>();
    	boolean bDone = false;
    	
        InputStream inputStream = ctx.getResources().openRawResource( ctx.getResources().getIdentifier( sTxtResName, "raw", ctx.getPackageName()) );

        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        
        try 
        {
	        while (( line = buffreader.readLine()) != null) 
	        {
	            alFileData.add(line.trim());
	            bDone = true;
	        }
        } 
        catch (IOException e) 
        {
            bDone = false;
        }
        finally
        {
        	try { buffreader.close(); } catch (IOException e) {}
        }
        
        if( bDone )
        	return alFileData.toArray(new String[alFileData.size()]);
        
        return new String[0];
    }
    
    /**
     * Creates the button for value iID and places it by iPosition: 0 for the value list, 1 and 2
     * for the formula rows. With ItemArrayIndex at least 0, iStep sets the item's step, or a
     * negative iStep decrements it. A position 0 call with a real index adds no view and, while
     * generating, only records the value as hidden; row buttons are tagged with their FormulaArray
     * index and list buttons with the value ID. The ids 5 and 6 route their clicks in onClick.
     */
    public void AddFormulaItem (int ItemArrayIndex, int iID, int iPosition, int iStep, boolean bAfterWin )
    {
    	if( ItemArrayIndex >= 0 )
    	{ 
    		if( iStep >= 0 )
    			FormulaArray[ItemArrayIndex].iStep = iStep;
    		else
    			FormulaArray[ItemArrayIndex].iStep--;
    	}
    	
    	String sVN = "";
    	// Defaults used when iID falls outside 0 to 12: an empty name with the drawables of case
    	// 3.
    	int iVD = R.drawable.v_e;
    	int iVF = R.drawable.f_e;
    	
    	switch ( iID ) 
    	{
    	    case 0:    	    	
    	    	sVN = getResources().getString(R.string.valuename_v);
    	    	iVD = R.drawable.v_v; 
    	    	iVF = R.drawable.f_v;
    	      break;
    	    case 1: 
    	    	sVN = getResources().getString(R.string.valuename_t);
    	    	iVD = R.drawable.v_t;
    	    	iVF = R.drawable.f_t;
    	      break;
    	    case 2: 
    	    	sVN = getResources().getString(R.string.valuename_h);
    	    	iVD = R.drawable.v_h;
    	    	iVF = R.drawable.f_h;
    	      break;
    	    case 3: 
    	    	sVN = getResources().getString(R.string.valuename_e);
    	    	iVD = R.drawable.v_e;
    	    	iVF = R.drawable.f_e;
    	      break;
    	    case 4: 
    	    	sVN = getResources().getString(R.string.valuename_m);
    	    	iVD = R.drawable.v_m;
    	    	iVF = R.drawable.f_m;
    	      break;
    	    case 5: 
    	    	sVN = getResources().getString(R.string.valuename_a);
    	    	iVD = R.drawable.v_a;
    	    	iVF = R.drawable.f_a;
    	      break;
    	    case 6: 
    	    	sVN = getResources().getString(R.string.valuename_f);
    	    	iVD = R.drawable.v_f;
    	    	iVF = R.drawable.f_f;    	    	
    	      break;
    	    case 7: 
    	    	sVN = getResources().getString(R.string.valuename_p);
    	    	iVD = R.drawable.v_p;
    	    	iVF = R.drawable.f_p;
    	      break;
    	    case 8: 
    	    	sVN = getResources().getString(R.string.valuename_rho);
    	    	iVD = R.drawable.v_rho;
    	    	iVF = R.drawable.f_rho;
    	      break;
    	    case 9: 
    	    	sVN = getResources().getString(R.string.valuename_n);
    	    	iVD = R.drawable.v_n;
    	    	iVF = R.drawable.f_n;
    	      break;
    	    case 10: 
    	    	sVN = getString(R.string.valuename_u);
    	    	iVD = R.drawable.v_u;
    	    	iVF = R.drawable.f_u;
    	      break;
    	    case 11: 
    	    	sVN = getString(R.string.valuename_i);
    	    	iVD = R.drawable.v_i;
    	    	iVF = R.drawable.f_i;
    	      break;
    	    case 12: 
    	    	sVN = getString(R.string.valuename_r);
    	    	iVD = R.drawable.v_r;
    	    	iVF = R.drawable.f_r;
    	      break;
    	}
    	
		Button btn = new Button(this);
		
        btn.setSoundEffectsEnabled(false);
		// The label is the value name, plus the item's step when step display is on, the button is
		// in a row, the step is not negative and the puzzle is not a replay; onActivityResult
		// rewrites it when step display is toggled.
		btn.setText((!( GameSettings_FormulasInValuesList && iPosition == 0 ))?sVN + ((GameSettings_ShowStepHiddenValues && ItemArrayIndex >= 0 && iPosition > 0 && FormulaArray[ItemArrayIndex].iStep >= 0 && !bReGenerateFormula)?" " + String.valueOf(FormulaArray[ItemArrayIndex].iStep):""):"");

		btn.setSelected(false);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_buttons_size));

		btn.setOnClickListener(this);              
		
		// Row buttons use the formula transparency; list buttons switch to the value setting
		// below.
		int iAlphaValue = (int)(255.0f * (100 - GameSettings_FormulaButtonsTransparency) / 100.0f);

		switch ( iPosition ) 
    	{
	    	case 0: 
		   		
	    			btn.setBackgroundResource(R.drawable.pp_valueitem);
					
	    			
		   			btn.setLayoutParams(new LinearLayout.LayoutParams
		   					  (LinearLayout.LayoutParams.MATCH_PARENT,
		   							  LinearLayout.LayoutParams.WRAP_CONTENT)); 
		   			if( !GameSettings_FormulasInValuesList )
		   				btn.setCompoundDrawablesWithIntrinsicBounds(iVD, 0, 0, 0);
		   			else
		   				btn.setCompoundDrawablesWithIntrinsicBounds(iVF, 0, 0, 0);
		   			btn.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		   			// List buttons carry the value ID, which CheckFormula and
		   			// CheckFormulaAvailable read back.
		   			btn.setTag(iID);
		   			btn.setId(6);					

		   			iAlphaValue = (int)(255.0f * (100 - GameSettings_ValuesButtonsTransparency) / 100.0f);
		   			
		   			// Only the -1 index attaches a list button; a real index means a hidden value,
		   			// kept in lstValuesList only during generation.
		   			if( ItemArrayIndex >= 0 )
		   			{	 
		   				if( bGenerateFormula )
		   					lstValuesList.add(iID);
		   			}
		   			else
		   				llList.addView(btn);
		   		break; 
	    		
	    	case 1: 
		   		
		   			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
		   					  (LinearLayout.LayoutParams.WRAP_CONTENT,
		   							  LinearLayout.LayoutParams.WRAP_CONTENT);
		   			
	   				// A 3 dp right margin separates row buttons, 6 px at density 2.
	   				params.setMargins(0, 0, (int)(3 * getResources().getDisplayMetrics().density), 0);
	   				
	   				btn.setLayoutParams(params);
	   				
	   				btn.setBackgroundResource(R.drawable.pp_formulaitem);
		   			
		   			btn.setCompoundDrawablesWithIntrinsicBounds(0, iVD, 0, 0);
			   		// Row buttons carry their FormulaArray index, from which the matching code
			   		// reads ValueID and iStep.
			   		btn.setTag(ItemArrayIndex);
			   		btn.setId(5);
					
		   			llFormula1.addView(btn);
		   			
		   			// Every placed row value is appended, including a value moved up after a
		   			// match.
		   			lstCurrentSessionFormula1.add(iID);
		   			
		   			if( bGenerateFormula )
		   				lstCSIdx_Formula1.add(ItemArrayIndex);
		   			
		   		break; 
		   		
	    	case 2:    		
	    			
		   			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams
		   					  (LinearLayout.LayoutParams.WRAP_CONTENT,
		   							  LinearLayout.LayoutParams.WRAP_CONTENT);	   			
	   				
		   			lp2.setMargins(0, 0, (int)(3 * getResources().getDisplayMetrics().density), 0);
	   				
	   				btn.setLayoutParams(lp2);
	   				
	   				btn.setBackgroundResource(R.drawable.pp_formulaitem);

		   			btn.setCompoundDrawablesWithIntrinsicBounds(0, iVD, 0, 0);
			   		btn.setTag(ItemArrayIndex);
			   		btn.setId(5);

		   			llFormula2.addView(btn);
		   			
		   			lstCurrentSessionFormula2.add(iID);
		   			
		   			if( bGenerateFormula )
		   				lstCSIdx_Formula2.add(ItemArrayIndex);
		   		break; 
    	}
    		
    	// Alpha is set last because setBackgroundResource replaced the drawable above.
    	btn.getBackground().setAlpha(iAlphaValue);
    		
    	// bAfterWin asks the chosen path to test for a win or a dead end once the button is shown.
    	if( GameSettings_WithoutAnimation )
    		ShowViewWOAnimation(btn, bAfterWin );
    	else
    		ShowView(btn, bAfterWin );
    }
    
    /**
     * Clears every Check flag, then returns the first item at or after StartIdx whose value is
     * ValueID, already checked, or -1. Callers loop with idx + 1, so each candidate formula is
     * judged from a clean slate with the tapped value's own item counted.
     */
    public int GetNextFormulaID ( int ValueID, int StartIdx )
    {
    	for( int i = 0; i < FormulaArray.length; i++ )
		{
			FormulaArray[i].Check = false;
		}
    	
    	int retidx = -1;
    	
    	for( int idx = StartIdx; idx < FormulaArray.length; idx++ )
    	{
			if( FormulaArray[idx].ValueID == ValueID )
			{
				retidx = idx;
				FormulaArray[idx].Check = true;
				break;
			}
    	}
    	return retidx;
    }

    /**
     * Finds an unchecked item of FormulaID with ValueID on the side the row requires, checks it
     * and returns its index, or -1. Row 1 (b12 true) needs Direct to differ from bDirection and
     * row 2 needs it equal, mirroring how GenerateFormula assigned rows; because the item is
     * checked, a second button with the same value needs a second item.
     */
    public int SetFormulaChecked ( int FormulaID, int ValueID, boolean bDirection, boolean b12 )
    {
    	int retidx = -1;
    	
    	for( int i = 0; i < FormulaArray.length; i++ )
		{
			if( FormulaArray[i].ValueID == ValueID &&
				FormulaArray[i].FormulaID == FormulaID &&
				FormulaArray[i].Check == false &&
				( ( bDirection && FormulaArray[i].Direct == !b12 ) || ( !bDirection && FormulaArray[i].Direct == b12 ) )
				)
			{
				FormulaArray[i].Check = true;
				retidx = i;
				break;
			}
    	}
    	return retidx;
    }

    /**
     * True only if every item of the formula is checked; a FormulaID with no items also yields
     * true.
     */
    public boolean CheckFormulaAllChecked ( int FormulaID )
    {
    	boolean bAllChecked = true;
    	
    	for( int i = 0; i < FormulaArray.length; i++ )
		{
			if( FormulaArray[i].FormulaID == FormulaID )
			{
				bAllChecked = FormulaArray[i].Check;
				if( !bAllChecked ) break;
			}
    	}

    	return bAllChecked;
    }    
    /**
     * Index of the tapped value's item in the formula last matched by CheckFormula;
     * ShowFlashingWin reads it only when its animation ends, so a newer match in between replaces
     * it.
     */
    int iFoundFormulaValueIdx;
     
    /**
     * Asks whether Value can be solved now: for each formula containing it, every row button,
     * selected or not, is tried against the formula, which counts once all its items are checked.
     * With bSelect the buttons that matched are highlighted as a hint, selections are cleared
     * between candidates, and cleared again if none fits. Buttons outside the formula are simply
     * ignored.
     */
    public boolean CheckFormulaAvailable ( int Value, boolean bSelect )
    {
		boolean bFound = false;

		for( int idx = GetNextFormulaID(Value, 0); idx >= 0; idx = GetNextFormulaID(Value, idx + 1) )
		{	
			if( bSelect )
			{
		    	int childcount = llFormula1.getChildCount();
				for( int i = 0; i < childcount; i++ ) 
				{
					
					View v = llFormula1.getChildAt(i);
					
					if( v.isSelected() )
						v.setSelected(false);
				}
				
		    	childcount = llFormula2.getChildCount();
				for( int i = 0; i < childcount; i++ ) 
				{
					View v = llFormula2.getChildAt(i);
					
					if( v.isSelected() )
						v.setSelected(false);
				}
			}
			
			int FormulaID = FormulaArray[idx].FormulaID;
			boolean bDirection = FormulaArray[idx].Direct;
			
	    	int childcount = llFormula1.getChildCount();
			for( int i = 0; i < childcount; i++ ) 
			{
				
				View v = llFormula1.getChildAt(i);
				int iIdx = ((Integer)v.getTag()).intValue();
				int ValueID = FormulaArray[ iIdx ].ValueID;
				if( SetFormulaChecked( FormulaID, ValueID, bDirection, true ) != -1 )
				{
					if( bSelect )
						v.setSelected(true);
				}
			}
	    	
	    	childcount = llFormula2.getChildCount();
			for( int i = 0; i < childcount; i++ ) 
			{
				View v = llFormula2.getChildAt(i);
				int iIdx = ((Integer)v.getTag()).intValue();
				int ValueID = FormulaArray[ iIdx ].ValueID;
				if( SetFormulaChecked( FormulaID, ValueID, bDirection, false ) != -1 )
				{
					if( bSelect )
						v.setSelected(true);
				}
			}
			bFound = CheckFormulaAllChecked(FormulaID );
			
			if( bFound )
			{
				break;
			}
		}
		if( !bFound && bSelect )
		{
	    	int childcount = llFormula1.getChildCount();
			for( int i = 0; i < childcount; i++ ) 
			{
				
				View v = llFormula1.getChildAt(i);
				
				if( v.isSelected() )
					v.setSelected(false);
			}
			
	    	childcount = llFormula2.getChildCount();
			for( int i = 0; i < childcount; i++ ) 
			{
				View v = llFormula2.getChildAt(i);
				
				if( v.isSelected() )
					v.setSelected(false);
			}
		}
		
		return bFound;
    }
    
    /**
     * Star action: succeeds only when exactly one button is selected in each row and both carry
     * the same value, then flashes both away with a win test afterwards. Any other selection
     * returns false with nothing changed.
     */
    public boolean RemoveSelectedIdenticalItems()
    {
		// Проверка на одинаковые значения
    	boolean bFound = false;
    	int iValID1 = -1;
		int iValID2 = -1; 
		
		int childcount = llFormula1.getChildCount();
		for( int i = 0; i < childcount; i++ ) 
		{
			View v = llFormula1.getChildAt(i);
			if( v.isSelected() )
			{
				if( bFound )
				{
					return false;
				}
				iValID1 = FormulaArray[((Integer)v.getTag()).intValue()].ValueID;
				bFound = true;
			}
		}
		if( !bFound )
			return false;
		
		bFound = false;
		childcount = llFormula2.getChildCount();
		for( int i = 0; i < childcount; i++ ) 
		{
			View v = llFormula2.getChildAt(i);
			if( v.isSelected() )
			{

				if( bFound )
				{
					return false;
				}
				iValID2 = FormulaArray[((Integer)v.getTag()).intValue()].ValueID;
				bFound = true;
			}
		}
		
		if( !bFound )
			return false;
		
		if( iValID1 != iValID2 )
			return false;
		
		// nso_quiet lowers the music to 0.3 volume around the effect and nso_loud restores it;
		// while music is off, PlayMP3 ignores both.
		PlayMP3("nso_quiet");
		PlayMP3("win");
		
		childcount = llFormula1.getChildCount();
		for( int i = 0; i < childcount; i++ ) 
		{
			View v = llFormula1.getChildAt(i);
			if( v.isSelected() )
				ShowFlashingWin(v, 1, true);
		}
		
		childcount = llFormula2.getChildCount();
		for( int i = 0; i < childcount; i++ ) 
		{
			View v = llFormula2.getChildAt(i);
			if( v.isSelected() )
				ShowFlashingWin(v, 2, true);
		}
		
		PlayMP3("nso_loud");
		return true;
    }    
    
    /**
     * Judges a tap on list value view, whose selection onClick has just toggled. A formula
     * containing the value matches when each selected button in row 1 and row 2 claims a distinct
     * unchecked item on its proper side and no item of the formula is left over. A match scores
     * and flashes the selected buttons and the value; otherwise all of them shake.
     */
    public void CheckFormula(View view)
    {
    	int Value = ((Integer)view.getTag()).intValue();
		boolean bFound = false;
		// Reset first; ShowFlashingWin reads it after the win animation.
		iFoundFormulaValueIdx = 0;
		
		for( int idx = GetNextFormulaID(Value, 0); idx >= 0; idx = GetNextFormulaID(Value, idx + 1) )
		{	
			int FormulaID = FormulaArray[idx].FormulaID;
			boolean bDirection = FormulaArray[idx].Direct;
			iFoundFormulaValueIdx = idx;			
			
			bFound = true;
			
	    	int childcount = llFormula1.getChildCount();
			for( int i = 0; i < childcount; i++ ) 
			{
				View v = llFormula1.getChildAt(i);
				if( v.isSelected() )
				{
					int ValueID = FormulaArray[((Integer)v.getTag()).intValue()].ValueID;
					if( SetFormulaChecked( FormulaID, ValueID, bDirection, true ) == -1 )
					{
						bFound = false;
						break;
					}
				}
			}
	    	
	    	if( bFound )
	    	{
		    	childcount = llFormula2.getChildCount();
				for( int i = 0; i < childcount; i++ ) 
				{
					View v = llFormula2.getChildAt(i);
					if( v.isSelected() )
					{
						int ValueID = FormulaArray[((Integer)v.getTag()).intValue()].ValueID;
						if( SetFormulaChecked( FormulaID, ValueID, bDirection, false ) == -1 )
						{
							bFound = false;
							break;
						}
					}
				}
	    	}	    	
				
			// Reached with true only when every selected button fitted; extra selections fail
			// above and missing items fail here.
			if( bFound )
				bFound= CheckFormulaAllChecked(FormulaID );
			
			if( bFound )
			{
				break;
			}
		}
		
		
		if( bFound )
		{
			PlayMP3("nso_quiet");
			PlayMP3("win");
			
			// Time bonus only without step display or hint, counting the puzzle's formulas. Under
			// a minute: 1000 × formulas × (60 − seconds) / 10, so three formulas at 0:20 add
			// 12000; under five minutes: 1000 × formulas × (300 − elapsed seconds) / 100, so at
			// 2:30 they add 4500; later a flat 10 per formula. With help the gain is a flat 10.
			if( !GameSettings_ShowStepHiddenValues && !bUseStepHint )
			{
				int iEnterScore = gameScore;
				
				if( gameTimerMin == 0 )
				{
					iEnterScore = iEnterScore + (1000 * FormulaUsedCount * (60 - gameTimerSec)) / 10;
				}
				else
				if( gameTimerMin < 5 )
				{
					iEnterScore = iEnterScore + (1000 * FormulaUsedCount * (300 - gameTimerMin * 60 - gameTimerSec)) / 100;
				}
				else
				{
					iEnterScore = iEnterScore + 10 * FormulaUsedCount;
				}
				gameScore = iEnterScore;
			}
			else
			{
				gameScore = gameScore + 10;
			}
			SetGameScore();	
			// The hint penalty applies to one match only.
			bUseStepHint = false;
			
	    	int childcount = llFormula1.getChildCount();
			for( int i = 0; i < childcount; i++ ) 
			{
				View v = llFormula1.getChildAt(i);
				if( v.isSelected() )
					ShowFlashingWin(v, 1, false);
			}
			
	    	childcount = llFormula2.getChildCount();
			for( int i = 0; i < childcount; i++ ) 
			{
				View v = llFormula2.getChildAt(i);
				if( v.isSelected() )
					ShowFlashingWin(v, 2, false);
			}
			
			// Position 0 makes the value button, when its flashing ends, leave the hidden list and
			// reappear in row 1.
			ShowFlashingWin(view, 0, false);
		}
		else
		{
			PlayMP3("nso_quiet");
			PlayMP3("lost");
			
	    	int childcount = llFormula1.getChildCount();
			for( int i = 0; i < childcount; i++ ) 
			{
				View v = llFormula1.getChildAt(i);
				if( v.isSelected() )
					ShowFlashingError(v);
			}
			
	    	childcount = llFormula2.getChildCount();
			for( int i = 0; i < childcount; i++ ) 
			{
				View v = llFormula2.getChildAt(i);
				if( v.isSelected() )
					ShowFlashingError(v);
			}
			
			ShowFlashingError(view);
		}
		
		
    }

    /**
     * Set when a win is declared and cleared whenever a puzzle is built.
     */
    boolean bWinner = false;
	// view animation

	public void ShowView(View view, final boolean bAfterWinCheck) 
	{
		// Drops the view in from 500 px above while it spins once and fades in, all starting
		// together; after it ends, bAfterWinCheck runs the same win or dead-end test as
		// CheckWinTask.
		ObjectAnimator rotator = ObjectAnimator.ofFloat(view, "rotation", 0f, 360f);
		rotator.setDuration(500);
		
		ObjectAnimator mover = ObjectAnimator.ofFloat(view, "translationY", -500f, 0);
		mover.setDuration(500);

		ObjectAnimator fadeInLong = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
		fadeInLong.setDuration(200);
		

	    AnimatorSet animSet = new AnimatorSet();
	    animSet.play(fadeInLong).with(mover).with(rotator);	    
	    
	    animSet.addListener(new AnimatorListenerAdapter() 
	    {
			public void onAnimationEnd(Animator animation)
			{
				if( bAfterWinCheck )
				{
					// Win when no hidden value remains, or when the rows are down to at most one
					// row 1 button and nothing in row 2.
					if( lstValuesList.size() == 0 ||
						(llFormula2.getChildCount() == 0 && llFormula1.getChildCount() < 2) )
					{
						bWinner = true;
						
						PlayMP3("nso_quiet");
						PlayMP3("gameover");
						
						// Stopping the timer freezes the clock shown under the dialog.
						if( myThread != null && myThread.isAlive() )
							myThread.interrupt();
						
						WinMessage();
					}
					else
					{
						int childcount = llList.getChildCount();
						
						boolean bCanFound = false;
						
						for( int i = 0; i < childcount; i++ ) 
						{
							// Dead-end test: any list value still solvable from the current rows
							// keeps the game going.
							if( CheckFormulaAvailable((Integer)llList.getChildAt(i).getTag(), false) )
							{
								bCanFound = true;
								break;
							}
						}
						if( !bCanFound )
						{
							int cntf2 = llFormula2.getChildCount();
							int cntf1 = llFormula1.getChildCount();
							
							// No loss is declared when only a final pair remains in row 1 with row
							// 2 empty, or when a premium player holds a star and can still use it;
							// the game then simply waits.
							if( (cntf2 == 0 && cntf1 <= 2) || ( GameSettings_Stars >= 1 && bFreeBuild <= 0 ) )
							{
							}
							else
							{
								PlayMP3("nso_quiet");
								PlayMP3("lostgame");
								
								if( myThread != null && myThread.isAlive() )
								{
									myThread.interrupt();
								}
								LostMessage();
							}
						}
					}
				}
			}
	    });
	    
	    // Start off the animation
	    animSet.start();   
	}
	
	
	/**
	 * Without animation the view is shown as it is; a requested win test runs 500 ms later through
	 * CheckWinTask.
	 */
	public void ShowViewWOAnimation(View view, final boolean bAfterWinCheck)
	{
		if( bAfterWinCheck )
		{
			CheckWinTask checkWinTask = new CheckWinTask();
			checkWinTask.execute();
		}
	}

	/**
	 * One counter for all shakes, so starting another shake restarts the count for those already
	 * running.
	 */
	int counterFlashingError;
	
	/**
	 * Shakes the view: each pass tilts it to each side with a small vertical jolt in 30 ms steps.
	 * The end listener restarts the set while the counter stays at 0 or above, so from 10 it runs
	 * 11 passes, then snaps rotation and offset back to 0, deselects the view and restores the
	 * music volume.
	 */
	public void ShowFlashingError(View view)
	{
		ObjectAnimator rotator0 = ObjectAnimator.ofFloat(view, "rotation", 0f, 20f);
	    rotator0.setDuration(30);

		ObjectAnimator rotator = ObjectAnimator.ofFloat(view, "rotation", 0f, -20f);
	    rotator.setDuration(30);
	    

		ObjectAnimator mover0 = ObjectAnimator.ofFloat(view, "translationY", -5f, 0f);
		mover0.setDuration(30);		
	    
	    
		ObjectAnimator mover = ObjectAnimator.ofFloat(view, "translationY", 5f, 0f);
		mover.setDuration(30);
		
	    final AnimatorSet animSet = new AnimatorSet();
	    animSet.play(rotator).with(mover).after(rotator0).with(mover0);
	    
	    counterFlashingError = 10; 
	    
	    animSet.addListener(new AnimatorListenerAdapter() 
	    {
			public void onAnimationEnd(Animator animation)
			{
				counterFlashingError--;
				super.onAnimationEnd(animation);
				
				if( counterFlashingError >= 0 )
				{
					animSet.start();
				}
				else
				{
					ObjectAnimator rotator0 = ObjectAnimator.ofFloat(view, "rotation", 0f, 0f);
			        rotator0.setDuration(10);
			        
					ObjectAnimator mover0 = ObjectAnimator.ofFloat(view, "translationY", 0f, 0f);
					mover0.setDuration(10);

			        AnimatorSet animSetEnd = new AnimatorSet();
			        animSetEnd.play(rotator0).with(mover0);
			        animSetEnd.start();
			        
			        // Deselecting clears the failed choice so the player starts over.
			        view.setSelected(false);
					
					PlayMP3("nso_loud");
				}
			}
	    });

	    // Start off the animation
	    animSet.start();   
	}


	/**
	 * Shared like the shake counter; each pulse sequence resets it to 10.
	 */
	int counterFlashingWin;
	
	/**
	 * Pulses the view's scale between 1.1 and 0.9 for 11 passes, counted like ShowFlashingError,
	 * then resets the scale and acts on iPosition: a row button is removed from its row, while the
	 * value button leaves the hidden list and is added to row 1 with a win test. With
	 * bAfterRemoveIdenticalCheck the star path runs its own win test here.
	 */
	public void ShowFlashingWin(View view, final int iPosition, final boolean bAfterRemoveIdenticalCheck )
	{
		ObjectAnimator shrinkX = ObjectAnimator.ofFloat(view, "scaleX", 0.9f);
	    shrinkX.setDuration(30);

		ObjectAnimator growX = ObjectAnimator.ofFloat(view, "scaleX", 1.1f);
	    growX.setDuration(30);	    

		ObjectAnimator shrinkY = ObjectAnimator.ofFloat(view, "scaleY", 0.9f);
	    shrinkY.setDuration(30);

		ObjectAnimator growY = ObjectAnimator.ofFloat(view, "scaleY", 1.1f);
	    growY.setDuration(30);	
	    
	    final AnimatorSet animSet = new AnimatorSet();
	    animSet.play(shrinkX).with(shrinkY).after(growX).with(growY);
	    
	    counterFlashingWin = 10; 
	    
	    animSet.addListener(new AnimatorListenerAdapter() 
	    {
			public void onAnimationEnd(Animator animation)
			{
				counterFlashingWin--;
				super.onAnimationEnd(animation);
				
				if( counterFlashingWin >= 0 )
				{
					animSet.start();
				}
				else
				{
					ObjectAnimator resetX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f);
			        resetX.setDuration(10);
					ObjectAnimator resetY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f);
					resetY.setDuration(10);

					AnimatorSet animSetEnd = new AnimatorSet();
					animSetEnd.play(resetX).with(resetY);
					animSetEnd.start();
			        
					switch ( iPosition ) 
			    	{
			    		case 0:
			    			
							// The Integer cast selects List.remove(Object), removing one
							// occurrence of that value instead of the element at that index.
							lstValuesList.remove((Integer)FormulaArray[iFoundFormulaValueIdx].ValueID);
							
					    	// Mode 0 takes the found value off the list; mode 1 keeps it as a
					    	// decoy and only clears its selection.
					    	if( GameSettings_GameMode == 0 )
					    		llList.removeView(view);
					    	else
					    		view.setSelected(false);
		
					    	// bAfterWin true makes the new row button's appearance trigger the win
					    	// or dead-end test.
					    	AddFormulaItem( iFoundFormulaValueIdx, FormulaArray[iFoundFormulaValueIdx].ValueID, 1, -1, true );					    	
					    	
							PlayMP3("nso_loud");
			    			break;
			    		case 1:
			    	    	llFormula1.removeView(view);
			    			break;
			    		case 2:
			    	    	llFormula2.removeView(view);
			    			break;
			    	}
					
					// The star path adds no new button, so the win test must happen here; it looks
					// only at the row counts.
					if( bAfterRemoveIdenticalCheck )
					{
						// Win test
						
						if( llFormula2.getChildCount() == 0 && llFormula1.getChildCount() < 2 )
						{
							bWinner = true;
							
							PlayMP3("nso_quiet");
							PlayMP3("gameover");
							
							if( myThread != null && myThread.isAlive() )
								myThread.interrupt();
							
							WinMessage();
						}
					}
				}
			}
	    });

	    // Start off the animation
	    animSet.start();   
	}

	/**
	 * Waits 500 ms off the UI thread, then on the UI thread declares a win, a loss or nothing,
	 * with the same tests as the end of ShowView.
	 */
	class CheckWinTask extends AsyncTask<Void, Void, Boolean> 
	{
        @Override
        protected Boolean doInBackground(Void... arg0) 
        { 
        	try 
    		{
    			Thread.sleep(500);
    		} catch (InterruptedException e) 
    		{
    		}
        	
            return true;
        }
        
        @Override
        protected void onPostExecute(Boolean result) 
        {
        	
        	runOnUiThread(new Runnable() 
        	{
				@Override
				public void run() 
				{
					if( lstValuesList.size() == 0 ||
							(llFormula2.getChildCount() == 0 && llFormula1.getChildCount() < 2) )
					{
						bWinner = true;
						
						PlayMP3("nso_quiet");
						PlayMP3("gameover");
						
						if( myThread != null && myThread.isAlive() )
							myThread.interrupt();
						
						WinMessage();
					}
					else
					{	
						int childcount = llList.getChildCount();
						boolean bCanFound = false;
						
						for( int i = 0; i < childcount; i++ ) 
						{
							if( CheckFormulaAvailable((Integer)llList.getChildAt(i).getTag(), false) )
							{
								bCanFound = true;
								break;
							}
						}
						if( !bCanFound )
						{
							int cntf2 = llFormula2.getChildCount();
							int cntf1 = llFormula1.getChildCount();
							
							if( (cntf2 == 0 && cntf1 <= 2) || ( GameSettings_Stars >= 1 && bFreeBuild <= 0 ) )
							{
							}
							else
							{
								PlayMP3("nso_quiet");
								PlayMP3("lostgame");
								
								if( myThread != null && myThread.isAlive() )
								{
									myThread.interrupt();
								} 
								LostMessage();
							}
						}
					}
				}
        	});	
        }    
	}

    /**
     * Shows the score zero-padded to five digits, so 4500 appears as 04500; larger scores print in
     * full.
     */
    public void SetGameScore()
    {
    	TextView tv = (TextView)findViewById(R.id.tvScore);
    	tv.setText(String.format("%05d", gameScore));
    }

    /**
     * Optionally zeroes time and score, shows the score, then always replaces the timer thread, so
     * calling it with false resumes counting from the current time after focus returns.
     */
    public void SetGameTimerAndScore(boolean bNew)
    {
    	if( bNew )
    	{
    		gameTimerMin = 0;
    		gameTimerSec = 0;
    		gameScore = 0;
    	}
    	
    	SetGameScore();
    	
    	if( myThread != null && myThread.isAlive() )
    		myThread.interrupt();
    	
    	Runnable runnable = new GameTimerRunner();
		myThread = new Thread(runnable);
		myThread.start();
    }
    
    /**
     * Called once a second from the timer thread; the update is posted to the UI thread, so the
     * time fields and text view change only there. Seconds roll into minutes at 60: 0:59 becomes
     * 1:00.
     */
    public void doWork() 
	{
		runOnUiThread(new Runnable() 
        {
			@Override
			public void run() 
			{
				try 
				{
					
					gameTimerSec++;
					if( gameTimerSec >= 60 )
					{
						gameTimerMin++;
						gameTimerSec = 0;
					}
					
					TextView txtCurrentTime= (TextView)findViewById(R.id.tvTimer); 
					String curTime = gameTimerMin + ":" + String.format("%02d", gameTimerSec);
					txtCurrentTime.setText(curTime);
				} 
				catch (Exception e) 
				{
				}
			}
		});
	}
    
    class GameTimerRunner implements Runnable
	{
		public void run()
		{
			// Loops until interrupted. An interrupt during sleep clears the flag as it throws, so
			// the handler sets it again to end the loop.
			while(!Thread.currentThread().isInterrupted())
			{
				try 
				{
					doWork();
					Thread.sleep(1000);
				} 
				catch(InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
				catch(Exception e)
				{
				}
			}
		}
	}    
    
    /**
     * Announces a win: saves a new best score if beaten, adds a star, moves every row button into
     * the dialog layout and shows a non-cancellable dialog whose only button builds a new puzzle.
     * Both focus flags are set first, so showing the dialog plays neither goodbye nor welcome.
     */
    public void WinMessage()
	{
		bCallPreferencesActivity = true;				
		bReturnPreferencesActivity = true;
		
		String sRecord = "";
		
		if( gameScore > maxgameScore )
		{
			maxgameScore = gameScore;
			SavePreferencesIntegerKey("maxgameScore", maxgameScore);
			sRecord = getResources().getString(R.string.text_win_newrecord) + String.valueOf(maxgameScore) + "!";
		}
		
		// A star is added on every win, whether or not a record was set.
		GameSettings_Stars++;
		SavePreferencesIntegerKey("Stars", GameSettings_Stars);
		
		if( GameSettings_Stars > 0 )
		{
			((Button)findViewById(R.id.btnStar)).setText(String.valueOf(GameSettings_Stars));
		}
    	
		AlertDialog.Builder dcbuilder = new AlertDialog.Builder(this);
		
		LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.winlost_dialog, null);
	      
		TextView tv = (TextView)view.findViewById(R.id.tvMessage);
		tv.setText(getResources().getString(R.string.text_win_message) + sRecord);		
	      
		LinearLayout wdllFormula1 = (LinearLayout)view.findViewById(R.id.itemformula1);
		LinearLayout wdllFormula2 = (LinearLayout)view.findViewById(R.id.itemformula2);
		
		// Each button is detached before being added because a view can have only one parent; the
		// rows end up empty.
		while( llFormula1.getChildCount() > 0 )
		{
			View v = llFormula1.getChildAt(0);
			llFormula1.removeView(v);
			wdllFormula1.addView(v);
		}
		
		while( llFormula2.getChildCount() > 0 )
		{
			View v = llFormula2.getChildAt(0);
			llFormula2.removeView(v);
			wdllFormula2.addView(v);
		}
		
		// Without row 2 buttons the second strip and its divider are hidden.
		if( wdllFormula2.getChildCount() == 0 )
		{
			view.findViewById(R.id.svFormula2).setVisibility(View.GONE);
			view.findViewById(R.id.divider).setVisibility(View.GONE);
		}
		
		dcbuilder.setIcon(R.drawable.ic_launcher)
    	    .setTitle(R.string.text_win_title).setView(view)
    	    .setCancelable(false)
    	    .setPositiveButton(R.string.text_btn_newformula, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					PlayMP3("nso_loud");
					GenerateFormula();
				}
			});
	    
	   
	    AlertDialog alert = dcbuilder.create();
	    alert.show(); 
	}
    
    /**
     * Announces a loss with the same dialog layout and moved buttons as WinMessage, without score
     * or star changes; one button builds a new puzzle and the other replays this one through
     * ReGenerateFormula.
     */
    public void LostMessage()
	{
		bCallPreferencesActivity = true;				
		bReturnPreferencesActivity = true;
		
		
		AlertDialog.Builder dcbuilder = new AlertDialog.Builder(this);

		LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.winlost_dialog, null);
	      
		TextView tv = (TextView)view.findViewById(R.id.tvMessage);
		tv.setText(getResources().getString(R.string.text_lost_message));
		LinearLayout wdllFormula1 = (LinearLayout)view.findViewById(R.id.itemformula1);
		LinearLayout wdllFormula2 = (LinearLayout)view.findViewById(R.id.itemformula2);
		
		while( llFormula1.getChildCount() > 0 )
		{
			View v = llFormula1.getChildAt(0);
			llFormula1.removeView(v);
			wdllFormula1.addView(v);
		}
		
		while( llFormula2.getChildCount() > 0 )
		{
			View v = llFormula2.getChildAt(0);
			llFormula2.removeView(v);
			wdllFormula2.addView(v);
		}
		
		if( wdllFormula2.getChildCount() == 0 )
		{
			view.findViewById(R.id.svFormula2).setVisibility(View.GONE);
			view.findViewById(R.id.divider).setVisibility(View.GONE);
		}
		
		dcbuilder.setIcon(R.drawable.ic_launcher)
	    	.setTitle(R.string.text_lost_title)
	    	.setView(view)
	    	.setCancelable(false)
	    	.setPositiveButton(R.string.text_btn_newformula, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					PlayMP3("nso_loud");
					GenerateFormula();
				}
			})
	    	.setNegativeButton(R.string.text_btn_repeat, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					PlayMP3("nso_loud");
					ReGenerateFormula();
				}
			});
	    
	   
	    AlertDialog alert = dcbuilder.create();
	    alert.show(); 
	}


    
	/**
	 * Plays a named effect when effects are on: the seven known names go to the SoundPool, and any
	 * other name is played from the raw resource of that name through a new MediaPlayer.
	 */
	public void PlaySoundEffect (String asSound)
	{
		if( bSwitchSoundEffects )
		{
			float leftVolume = 1f;
			float rightVolume = 1f;
			int priority = 1;
			int no_loop = 0;
			float rate = 1f;
			int iSnd = -1;
			
			if(asSound.compareTo("btnclick") == 0)
			{
				iSnd = soundBtnClick;
			}
			else if(asSound.compareTo("welcome") == 0)
			{
				iSnd = soundWelcome;
			}
			else if(asSound.compareTo("goodbye") == 0)
			{
				iSnd = soundGoodbye;
			}
			else if(asSound.compareTo("gameover") == 0)
			{
				iSnd = soundGameover;
			}
			else if(asSound.compareTo("win") == 0)
			{
				iSnd = soundWin;
			}
			else if(asSound.compareTo("lost") == 0)
			{
				iSnd = soundLost;
			}
			else if(asSound.compareTo("lostgame") == 0)
			{
				iSnd = soundLostGame;
			}     				       			    

			if( iSnd >= 0 )
				soundPool.play(iSnd, leftVolume, rightVolume, priority, no_loop, rate);
			else
			{
				MediaPlayer mPlayer = MediaPlayer.create(this, getResources().getIdentifier(asSound, "raw", getPackageName()));
		   		mPlayer.start();
			}
		}
	}
	
	/**
	 * Routes a sound name. While the lock is on and music is not looping, names starting with nso_
	 * are ignored and others play as effects if enabled; while music loops, nso_quiet and nso_loud
	 * set its volume to 0.3 and 1.0 and other names play as effects.
	 */
	public void PlayMP3(String asSound)
	{   		
   		if( bLockPlayMP3 )
   		{
   			// SoundPool
   			if( !asSound.startsWith("nso_") )
	   			if( bSwitchSoundEffects )
	   				PlaySoundEffect (asSound);
   		}
   		else
   		{
	   		// Long MediaPlayer
	   		if(asSound.compareTo("nso_quiet") == 0)
	   		{
	   			mPlayerLong.setVolume(0.3f, 0.3f);
	   		}
	   		else if(asSound.compareTo("nso_loud") == 0)
	   		{
	   			mPlayerLong.setVolume(1.0f, 1.0f);
	   		}
	   		else
	   		{
	   			PlaySoundEffect (asSound);
	   		}
   		}
	}
	
	/**
	 * Sets the lock to bSilent. True stops the looping player and plays asSound as a normal sound;
	 * false releases any old player and loops the raw resource named asSound.
	 */
	public void PlayMP3(String asSound, boolean bSilent)
	{
		bLockPlayMP3 = bSilent;
		
		if( bLockPlayMP3 )
   		{
			if( mPlayerLong != null )
				mPlayerLong.stop();
			PlayMP3(asSound);
   		}
		else
		{
			if( mPlayerLong != null )
				mPlayerLong.release();
			mPlayerLong = MediaPlayer.create(this, getResources().getIdentifier(asSound, "raw", getPackageName()));
			mPlayerLong.setLooping(true);
			mPlayerLong.start();
		}
	}
   	
    /**
     * Stops the music, marks the close for the next onCreate, returns result code 100 to any
     * caller and finishes.
     */
    public void Exit()
    {
   		if( mPlayerLong != null )
			mPlayerLong.stop();    	    	
    	
    	bProgramClose = true;
    	setResult (100);
    	finish();
    }

	/**
	 * Single click handler: fixed buttons are matched by layout id, and the dynamic buttons by the
	 * ids 5 (row) and 6 (list) set in AddFormulaItem. The menu handler also calls it with the
	 * fixed buttons.
	 */
	@Override
    public void onClick(View view)
    {
    	AlertDialog.Builder dialogBuilder ;
    	AlertDialog alertDialog;
	    	
		switch (view.getId())
        {
			case R.id.btnSoundEffects:

				PlayMP3("btnclick");
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("MainActivity_SoundEffects").build());			
				
	    		// The button's selected state is the switch itself and is saved at once.
	    		view.setSelected(!view.isSelected( ));
	    		bSwitchSoundEffects = view.isSelected();
	    		SavePreferencesBooleanKey("bSwitchSoundEffects", bSwitchSoundEffects);
				break;
				
				
			case R.id.btnMusic:

				PlayMP3("btnclick");	    		
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("MainActivity_Music").build());
				
				view.setSelected(!view.isSelected( ));
	    		bSwitchPlayMusic = view.isSelected();
	    		SavePreferencesBooleanKey("bSwitchPlayMusic", bSwitchPlayMusic);
	    		
	    		// Applies the new music state, starting or stopping the loop.
	    		PlayMusic();
				break;
				
				
			case R.id.btnSettings:

				PlayMP3("btnclick");	    		
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("MainActivity_Settings").build());
				
				// Calling Preferences Activity
				bCallPreferencesActivity = true;				
				
				Intent launchPreferencesIntent = new Intent().setClass(this, 
						Preferences.class);
				
				// The result comes back to onActivityResult under request code 101.
				startActivityForResult(launchPreferencesIntent, ACTIVITY_REQUEST_CODE_PREFERENCES);
				break;

			case R.id.btnExit:

				PlayMP3("btnclick");
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("MainActivity_Exit").build());
				Exit();
				break;  

			case R.id.btnStart:

                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("MainActivity_Start").build());
				// No click sound here because GenerateFormula plays one itself.
				GenerateFormula();
				break;

			case R.id.btnStar:

				PlayMP3("btnclick");
				PlayMP3("nso_quiet");
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("MainActivity_Star").build());
                
				// Free users get an explanation dialog with promo code and buy options; the buy
				// action opens the store page through the market scheme and falls back to a web
				// address if no app handles it. It is posted to the list view's queue, so it runs
				// after the dialog callback returns.
				if( bFreeBuild > 0 )
				{
					dialogBuilder = new AlertDialog.Builder(this);
					
					dialogBuilder.setTitle(getString(R.string.star_title))
					.setMessage(getString(R.string.star_free_summary))
		            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		            {
		            	public void onClick(DialogInterface dialog, int which) 
		            	{
		                	dialog.cancel();
			    			PlayMP3("nso_loud");
		                }
		            })
		            .setNeutralButton(getString(R.string.promocode_button_title), new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.cancel();
							PlayMP3("nso_loud");
							
							getPromocode();
						}
					})		            
		            .setNegativeButton(getString(R.string.buy_dialog_buy), new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							dialog.cancel();
							PlayMP3("nso_loud");
							llList.post(new Runnable() {
								@Override
								public void run() {
									try {
										startActivity(new Intent(Intent.ACTION_VIEW,
												Uri.parse("market://details?id=com.velvifen.physicalpuzzlepremium")));
									} catch (ActivityNotFoundException anfe) {
										startActivity(new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("http://play.google.com/store/apps/details?id=com.velvifen.physicalpuzzlepremium")));
									}
								}
							});							
						}
					});
		            
					// Both focus flags are set before the dialog appears, so its focus change
					// plays neither goodbye nor welcome.
					bCallPreferencesActivity = true;				
					bReturnPreferencesActivity = true;
					
		            alertDialog = dialogBuilder.create();
		            
		            alertDialog.show();
					return;
				}				
				
				// Premium: a star is spent only if RemoveSelectedIdenticalItems succeeds; with no
				// stars or an unsuitable selection an explanatory message is shown instead.
				boolean bShowMsg = true;
				if( GameSettings_Stars > 0 )
				{
					if( RemoveSelectedIdenticalItems() )
					{
						bShowMsg = false;
						
						GameSettings_Stars--;
						SavePreferencesIntegerKey("Stars", GameSettings_Stars);
						
						// Blank text once the last star is spent, matching startup with no stars.
						if( GameSettings_Stars > 0 )
						{
							((Button)findViewById(R.id.btnStar)).setText(String.valueOf(GameSettings_Stars));
						}
						else
						{
							((Button)findViewById(R.id.btnStar)).setText("");							
						}						
					}
				}
				
				
				if( bShowMsg )
				{
					dialogBuilder = new AlertDialog.Builder(this);
					
					dialogBuilder.setTitle(getString(R.string.star_title))
					.setMessage(getString(R.string.star_message))
		            .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		            {
		            	public void onClick(DialogInterface dialog, int which) 
		            	{
		                	dialog.cancel();
			    			PlayMP3("nso_loud");
		                }
		            });
		            
					bCallPreferencesActivity = true;				
					bReturnPreferencesActivity = true;
					
		            alertDialog = dialogBuilder.create();
		            
		            alertDialog.show();				
				}
					
				break;
				
			case R.id.btnHint:

				PlayMP3("btnclick");
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("MainActivity_Hint").build());
				// Hint: highlights the row buttons for the first list value found solvable, then
				// marks the hint as used, even if none was found, so the next match scores only
				// 10.
				int childcount = llList.getChildCount();
				for( int i = 0; i < childcount; i++ ) 
				{
					if( CheckFormulaAvailable((Integer)llList.getChildAt(i).getTag(), true) )
						break;
				}
				
				bUseStepHint = true;
			break;

			case R.id.btnSelectLibrary:

			    	PlayMP3("btnclick");
			    	PlayMP3("nso_quiet");
	                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("MainActivity_SelectLibrary").build());
			    	
					// Same free-user dialog as the star button.
					if( bFreeBuild > 0 )
					{
						dialogBuilder = new AlertDialog.Builder(this);
						
						dialogBuilder.setTitle(getString(R.string.select_title))
						.setMessage(getString(R.string.select_volume_summary))
			            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
			            {
			            	public void onClick(DialogInterface dialog, int which) 
			            	{
			                	dialog.cancel();
				    			PlayMP3("nso_loud");
			                }
			            })
			            .setNeutralButton(getString(R.string.promocode_button_title), new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.cancel();
								PlayMP3("nso_loud");
								
								getPromocode();
							}
						})
			            .setNegativeButton(getString(R.string.buy_dialog_buy), new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) 
							{
								dialog.cancel();
								PlayMP3("nso_loud");
								llList.post(new Runnable() {
									@Override
									public void run() {
										try {
											startActivity(new Intent(Intent.ACTION_VIEW,
													Uri.parse("market://details?id=com.velvifen.physicalpuzzlepremium")));
										} catch (ActivityNotFoundException anfe) {
											startActivity(new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("http://play.google.com/store/apps/details?id=com.velvifen.physicalpuzzlepremium")));
										}
									}
								});							
							}
						});
			            
						bCallPreferencesActivity = true;				
						bReturnPreferencesActivity = true;
						
			            alertDialog = dialogBuilder.create();
			            
			            alertDialog.show();
						return;
					}			
			    	
					// Group choice: ids and names line up by index, and the ticks start from the
					// saved group string.
					final String[] volumesId = {"0", "1", "2"};
					final String[] volumesName = {getString(R.string.select_0), getString(R.string.select_1), getString(R.string.select_2)};
				 
					final boolean[] volumesChecked = new boolean[volumesName.length];
					
					for ( int i = 0; i < volumesName.length; i++ ) 
					{
						if(GameSettings_SelectedGroups.indexOf("|" + volumesId[i] + "|") >= 0 )
							volumesChecked[i] = true;
						else
							volumesChecked[i] = false;
				    }
				 
					bCallPreferencesActivity = true;				
					bReturnPreferencesActivity = true;
					
				    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				 
				    alertDialogBuilder.setTitle(getString(R.string.select_title))
					.setMultiChoiceItems(volumesName, volumesChecked, new DialogInterface.OnMultiChoiceClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) 
						{
							// Group 0 cannot be unticked: unticking sets the flag back and
							// re-ticks the list row, so the dialog shows the true state.
							if( which > 0 )
								volumesChecked[which] = isChecked;
							else
							if( !isChecked )            				
							{
								volumesChecked[which] = true;
								
								((AlertDialog) dialog) .getListView().setItemChecked(which, true);
							}
						}
				             
				      }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				    	  
				        @Override
				        public void onClick(DialogInterface dialog, int which) 
				        {
	    	    			PlayMP3("nso_loud");
				        	
				        	// Rebuilds the bar-delimited string, giving |0|2| for groups 0 and 2,
				        	// saves it and restarts, since FormulaArray is filtered only in
				        	// onCreate.
				        	GameSettings_SelectedGroups = "|";
				        	for ( int i = 0; i < volumesName.length; i++ ) 
				        	{
												        		
				        		if( volumesChecked[i] )
				        			GameSettings_SelectedGroups = GameSettings_SelectedGroups + volumesId[i] + "|";
				        	}
				        	SavePreferencesStringKey("SelectedGroups", GameSettings_SelectedGroups );
				        	
				        	dialog.cancel();
				        	
				        	restartActivity();
				        	
				        }
				      }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				    	  
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				            dialog.cancel();
		                	PlayMP3("nso_loud");
				        }
				      }).create().show();
			    break;

			case R.id.btnInfo:
				
				PlayMP3("btnclick");
		    	PlayMP3("nso_quiet");
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("MainActivity_Info").build());

		    	dialogBuilder = new AlertDialog.Builder(this);
		    	
		    	LayoutInflater inflater = getLayoutInflater();
		    	// Inflate and set the layout for the dialog
		    	// Pass null as the parent view because its going in the dialog layout
		    	
		    	
		    	View dialogView = inflater.inflate(R.layout.show_info, null);
		    	
		    	dialogBuilder.setView(dialogView);
		    	

		    	dialogBuilder.setTitle(getString(R.string.list_info_title))
		            .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		            {
		            	public void onClick(DialogInterface dialog, int which) 
		            	{
		                	dialog.cancel();
			    			PlayMP3("nso_loud");
		                }
		            });
		            
				bCallPreferencesActivity = true;				
				bReturnPreferencesActivity = true;
				
	            alertDialog = dialogBuilder.create();
	            alertDialog.setInverseBackgroundForced(true);	            
	            alertDialog.show();
			    	break;

			// Arrow buttons jump the value list to its top or bottom and the formula rows to their
			// start or end.
			case R.id.btnListuppdnUp:

				((ScrollView)findViewById(R.id.svValuesList)).smoothScrollTo(0, 0);	
				break;
				
			case R.id.btnListuppdnDn:

				((ScrollView)findViewById(R.id.svValuesList)).fullScroll(ScrollView.FOCUS_DOWN);	
				break;

				
			case R.id.btnFormula1Left:

				((CenterHorizontalScrollView)findViewById(R.id.svFormula1)).smoothScrollTo(0, 0);
				break;
				
			case R.id.btnFormula1Right:

				((CenterHorizontalScrollView)findViewById(R.id.svFormula1)).fullScroll(ScrollView.FOCUS_RIGHT);	
				break;

				
			case R.id.btnFormula2Left:

				((CenterHorizontalScrollView)findViewById(R.id.svFormula2)).smoothScrollTo(0, 0);
				break;
				
			case R.id.btnFormula2Right:

				((CenterHorizontalScrollView)findViewById(R.id.svFormula2)).fullScroll(ScrollView.FOCUS_RIGHT);	
				break;				
				
            // Row button: only toggles selection; CheckFormula reads these selections when a list
            // value is tapped.
            case 5:
                
				PlayMP3("btnclick");
                view.setSelected(!view.isSelected( ));
            	break;           

            // List value: toggles selection, then judges the formula at once.
            case 6:
                
				PlayMP3("btnclick");
                view.setSelected(!view.isSelected( ));
            	CheckFormula(view);
            	break;           
        }
    }
    
	/**
	 * Request code that ties the settings screen's result to onActivityResult.
	 */
	static final private int ACTIVITY_REQUEST_CODE_PREFERENCES = 101;
    
    /**
     * Views looked up once in onCreate and used throughout; they must be set before
     * GenerateFormula first runs.
     */
    ImageButton btnListuppdnUp, btnListuppdnDn;
    LinearLayout llFormula1;
    LinearLayout llFormula2;
    LinearLayout llList;
    LinearLayout menuValuesList;      
    
	/**
	 * Pauses music and stops the timer; the flag keeps a focus loss handled after this point from
	 * playing the goodbye sound.
	 */
	@Override
	protected void onPause()
	{
		if( mPlayerLong != null )
			mPlayerLong.pause();
		
		if( myThread != null && myThread.isAlive() )
			myThread.interrupt();
		
		bCallPreferencesActivity = true;
		super.onPause();
	}
	
	/**
	 * Frees the SoundPool loaded in onCreate.
	 */
	@Override
	protected void onDestroy()
	{
		soundPool.release();
		super.onDestroy();
	}
	
	/**
	 * On focus gain, plays welcome unless the flag shows a return from this screen's own dialog or
	 * the settings screen, then restarts music and the timer without resetting it; on focus loss,
	 * plays goodbye unless the matching flag is set. Each flag is consumed once.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
		
		
	    if(hasFocus)
	    {
			if(!bReturnPreferencesActivity)
				PlayMP3("welcome");
			else
				bReturnPreferencesActivity = false;
			
	    	
			if( mPlayerLong != null )
	    		mPlayerLong.start();

	    	SetGameTimerAndScore(false);
	    }
	    else
	    {
	    	if( !bCallPreferencesActivity )
	    		PlayMP3("goodbye");
	    	else
	    		bCallPreferencesActivity = false;
	    }
	}
	
	/**
	 * Schedules a relaunch of this activity 100 ms ahead through AlarmManager, finishes, and kills
	 * its own process, so static fields start over and onCreate re-reads promo state and groups
	 * from storage. Any preference must be committed before calling it.
	 */
	private void restartActivity()
	{
		bNeedActivityRestart = false;
		
		AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0));
		finish();
	    
		android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_KILL);
	}	
	
	/**
	 * Sends a screen view to analytics and restarts at once if a restart was requested.
	 */
	@Override
	protected void onResume() {
	    super.onResume();
	    
	   	Log.i(TAG, "OnResume: " + ACTIVITY_NAME);
			
		mTracker.setScreenName("OnResume~" + ACTIVITY_NAME);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		if( bNeedActivityRestart )
			restartActivity();
	}
	
	/**
	 * Handles the return from the settings screen, ignoring resultCode. It snapshots the settings,
	 * reloads them and reapplies transparency; a change of mode, complexity, shuffling or list
	 * display builds a new puzzle, while a change to step display only relabels the row buttons.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    switch(requestCode) 
	    {
	    	case (ACTIVITY_REQUEST_CODE_PREFERENCES):
	    	{
					bReturnPreferencesActivity = true;
					
					boolean bNeedGameRestart = false;
					
					int temp_GameSettings_GameMode = GameSettings_GameMode; 
					int temp_GameSettings_ComplexityLevel = GameSettings_ComplexityLevel;
					boolean temp_GameSettings_ShuffleValuesList = GameSettings_ShuffleValuesList;
					boolean temp_GameSettings_ShowStepHiddenValues = GameSettings_ShowStepHiddenValues;
					boolean temp_GameSettings_FormulasInValuesList = GameSettings_FormulasInValuesList;
					
					if( !bNeedActivityRestart )
					{
						
						
						ReadPreferences();	
						SetBackgroundsTransparency();
						
						
						if( GameSettings_GameMode != temp_GameSettings_GameMode )
							bNeedGameRestart = true; 
						
						if( temp_GameSettings_ComplexityLevel != GameSettings_ComplexityLevel )
							bNeedGameRestart = true; 
						
						if( temp_GameSettings_ShuffleValuesList != GameSettings_ShuffleValuesList )
							bNeedGameRestart = true; 
						
						if( temp_GameSettings_FormulasInValuesList != GameSettings_FormulasInValuesList )
							bNeedGameRestart = true;				
						
						if( temp_GameSettings_ShowStepHiddenValues != GameSettings_ShowStepHiddenValues )
						{
					    	int childcount = llFormula1.getChildCount();
							for( int i = 0; i < childcount; i++ ) 
							{
								Button v = (Button)llFormula1.getChildAt(i);
								// Adds or strips the step suffix; stripping keeps the text before
								// the first space, so value names must contain no spaces.
								String astmp = (String) v.getText(); 
								
								if( GameSettings_ShowStepHiddenValues )
									v.setText(astmp + " " + String.valueOf(FormulaArray[ ((Integer)v.getTag()).intValue() ].iStep));
								else
									v.setText(astmp.split(" ")[0]);
		
						    	// Replays the appearance for each relabelled button, with no win
						    	// test.
						    	if( GameSettings_WithoutAnimation )
						    		ShowViewWOAnimation(v, false);
						    	else
						    		ShowView(v, false );
							}
							
					    	childcount = llFormula2.getChildCount();
							for( int i = 0; i < childcount; i++ ) 
							{
								Button v = (Button)llFormula2.getChildAt(i);
								String astmp = (String) v.getText(); 
								
								if( GameSettings_ShowStepHiddenValues )
									v.setText(astmp + " " + String.valueOf(FormulaArray[ ((Integer)v.getTag()).intValue() ].iStep));
								else
									v.setText(astmp.split(" ")[0]);
								
						    	if( GameSettings_WithoutAnimation )
						    		ShowViewWOAnimation(v, false);
						    	else
						    		ShowView(v, false );
							}
						}						
						
						if( bNeedGameRestart )
							GenerateFormula();
					}
					
	    	break;
	    	}
	    }
	}	
	
	/**
	 * Menu items 1 to 5 mirror the start, library, info, settings and exit buttons.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
	{
            super.onCreateOptionsMenu(menu);

            menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.menu_newgame));
            menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.menu_selectlibrary));
            menu.add(Menu.NONE, 3, Menu.NONE, getString(R.string.menu_formulas));
            menu.add(Menu.NONE, 4, Menu.NONE, getString(R.string.menu_settings));
            menu.add(Menu.NONE, 5, Menu.NONE, getString(R.string.menu_exit));
            
           
            return true;

    }
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) 
	{
		return true;
	}
	
	/**
	 * Each item forwards to onClick with the matching button, so the menu and the buttons share
	 * one code path.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
        switch (item.getItemId()) 
        {
	        case 1:
	        	onClick(findViewById(R.id.btnStart));
                break;
	                
	        case 2:
	        	onClick(findViewById(R.id.btnSelectLibrary));
	            break;
	        
	        case 3:
	        	onClick(findViewById(R.id.btnInfo));
	            break;

	        case 4:
	        	onClick(findViewById(R.id.btnSettings));
	            break;

	        case 5:
	        	onClick(findViewById(R.id.btnExit));
	            break;
        }

        return true;
    }
	
	/**
	 * Counts launches on a background thread and returns true on every third one, such as the 3rd
	 * and 6th; the UI part then shows a non-cancellable offer with later, promo code and buy
	 * choices.
	 */
	class BuyOfferTask extends AsyncTask<Void, Void, Boolean> 
	{
        @Override
        protected Boolean doInBackground(Void... arg0) 
        { 
        	
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            
            int runcounter = sharedPreferences.getInt("runcounter", 0);
            
            runcounter++;
            
            SavePreferencesIntegerKey("runcounter", runcounter);
        	
            // runcounter keeps rising, so the modulo alone picks the offer runs.
            return (runcounter % 3) == 0;
        } 
            
        @Override
        protected void onPostExecute(Boolean result) 
        {
        	
        	if( result )
        	{

				// Flags are set so the dialog's focus change plays no goodbye or welcome.
				bCallPreferencesActivity = true;				
				bReturnPreferencesActivity = true;
				
        		runOnUiThread(new Runnable() 
            	{
    				@Override
    				public void run() 
    				{
    					PlayMP3("nso_quiet");
    					
    					AlertDialog.Builder dcbuilder = new AlertDialog.Builder(MainActivity.this);
    					
    					dcbuilder.setTitle(getString(R.string.buy_premium_offer_title))
    			    	    .setMessage(getString(R.string.buy_premium_offer_title_summary))
    			    	    .setCancelable(false)
    			    	    .setPositiveButton(getString(R.string.buy_dialog_later), new DialogInterface.OnClickListener() {
    						
    						@Override
    						public void onClick(DialogInterface dialog, int id) 
    						{
    							dialog.cancel();
    							PlayMP3("nso_loud");
    						}
    					})
    					.setNeutralButton(getString(R.string.promocode_button_title), new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.cancel();
								PlayMP3("nso_loud");
								
								getPromocode();
							}
						})
    			    	    .setNegativeButton(getString(R.string.buy_dialog_buy), new DialogInterface.OnClickListener() {
    						
    						@Override
    						public void onClick(DialogInterface dialog, int id) 
    						{
    							dialog.cancel();
    							PlayMP3("nso_loud");
    							llList.post(new Runnable() {
    								@Override
    								public void run() {
    									try {
    										startActivity(new Intent(Intent.ACTION_VIEW,
    												Uri.parse("market://details?id=com.velvifen.physicalpuzzlepremium")));
    									} catch (ActivityNotFoundException anfe) {
    										startActivity(new Intent(
    												Intent.ACTION_VIEW,
    												Uri.parse("http://play.google.com/store/apps/details?id=com.velvifen.physicalpuzzlepremium")));
    									}
    								}
    							});							
    						}
    					});
    			    	   
    					AlertDialog alert = dcbuilder.create();
    					alert.show();
    				}
                });
        	}
        }       
	}
	
	/**
	 * Parses date strings strictly with a given SimpleDateFormat pattern; setLenient(false) makes
	 * values such as month 13 or day 32 fail instead of rolling into the next month.
	 */
	public class DateValidator 
	{

		  /**
		  * DateValidator Class takes two arguments main String
		  * to be validated, and dateFormat. It returns true if
		  * String is valid date acording provided dateformat.
		 **/
		 
		 public boolean isThisDateValid(String dateToValidate, String dateFromat)
		 {
		  
		  boolean retval = false;
		  
		  if(dateToValidate != null){

			  SimpleDateFormat sdf = new SimpleDateFormat(dateFromat);
			  sdf.setLenient(false);
			  
			  try {
			  
			   //if not valid, it will throw ParseException
			   Date date = sdf.parse(dateToValidate);
			   retval = true;
			  
			  } catch (ParseException e) {
			  }
			  

		  }
		  
		  return retval;
		 }	
		 
		 
		 /**
		  * Returns the parsed date, or null for a null or unparsable string; decodePromocode
		  * relies on null meaning an impossible date.
		  */
		 public Date getDate(String dateToValidate, String dateFromat)
		 {
		  
		  Date retval = null;
		  
		  if(dateToValidate != null){

			  SimpleDateFormat sdf = new SimpleDateFormat(dateFromat);
			  sdf.setLenient(false);
			  
			  try {
			  
			   //if not valid, it will throw ParseException
			   retval = sdf.parse(dateToValidate);
			  
			  } catch (ParseException e) {
			  }
			  

		  }
		  
		  return retval;
		 }
		}	
}
