/*
 * Settings screen that loads its rows from an XML resource and gives the about, buy, backup,
 * restore and reset rows their click actions. Backup and restore copy the default
 * shared-preferences XML file byte for byte to and from a folder on external storage. Reset and a
 * successful restore set MainActivity.bNeedActivityRestart and close the screen so the caller
 * reloads. In the free build a promo-code dialog checks a code with decodePromocode; a valid code
 * stores the code and its expiry time in preferences and clears MainActivity.bFreeBuild.
 */
package com.velvifen.physicalpuzzlepremium;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Preferences extends PreferenceActivity implements OnSharedPreferenceChangeListener {
	
	private static final String TAG = "PP Preferences"; 
	
	/**
	 * Rows looked up by key in onCreate; they are kept only to attach click listeners.
	 */
	private Preference mPreferenceBuy;
    private Preference mPreferenceWebsite;
	private Preference mPreferenceBackupSettings;
	private Preference mPreferenceRestoreSettings;
	private Preference mPreferenceResetSettings;
	private Preference mPreferenceDonate;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
       // Must run before any findPreference call, because the rows exist only after the XML is
       // inflated.
       addPreferencesFromResource(R.xml.preferences);

       mPreferenceWebsite = getPreferenceScreen().findPreference("about_www");
       mPreferenceWebsite.setOnPreferenceClickListener(new OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String sdata = preference.getSummary().toString();
            if (!sdata.startsWith("http://") && !sdata.startsWith("https://"))
                        sdata = "http://" + sdata;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sdata));
            // If no app can open the address, the error is logged and the click still counts as
            // handled.
            try {
                startActivity(intent);
            } catch (Exception exception) {
                Log.e(TAG,"mPreferenceWebsite - Application not found", exception);
            }
            return true;
        }
       });

       mPreferenceBuy = getPreferenceScreen().findPreference("about_buy");
       mPreferenceBuy.setOnPreferenceClickListener(new OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            final AlertDialog.Builder dcbuilder = new AlertDialog.Builder(Preferences.this);
            // Positive closes the dialog, neutral opens the promo-code dialog and negative opens
            // the store page.
            dcbuilder.setTitle(getString(R.string.buy_premium_offer_title))
            .setMessage(getString(R.string.buy_premium_offer_title_summary))
                   .setCancelable(false)
                    .setPositiveButton(getString(R.string.buy_dialog_later), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                    })
                    
                    .setNeutralButton(getString(R.string.promocode_button_title), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            getPromocode();
                        }
                    })
                    
            .setNegativeButton(getString(R.string.buy_dialog_buy), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                try{
                    // The market URI needs a store app; if none handles it, the web page of the
                    // same listing is opened.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.velvifen.physicalpuzzlepremium")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "http://play.google.com/store/apps/details?id=com.velvifen.physicalpuzzlepremium")));
                }
            }
            });
            AlertDialog alert = dcbuilder.create();
            alert.show();
            return true;
        }
       });

       mPreferenceBackupSettings = getPreferenceScreen().findPreference("backup_settings_file");
       mPreferenceBackupSettings.setOnPreferenceClickListener(new OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            backupSettings();
            return true;
        }
       });

       mPreferenceRestoreSettings = getPreferenceScreen().findPreference("restore_settings_file");
       mPreferenceRestoreSettings.setOnPreferenceClickListener(new OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Only a successful restore flags a restart and closes the screen; on failure the user
            // stays here and sees the error toast.
            if (restoreSettings()) {
                MainActivity.bNeedActivityRestart = true;
                finish();
            }
            return true;
        }
       });

       mPreferenceResetSettings = getPreferenceScreen().findPreference("reset_settings_file");
       mPreferenceResetSettings.setOnPreferenceClickListener(new OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Reset has no failure path, so it always flags a restart and closes.
            resetSettings();
            MainActivity.bNeedActivityRestart = true;
            finish();
            return true;
        }
       });
       
       try {
            // Shows the installed version name; if lookup fails, the summary keeps its value from
            // the XML.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            getPreferenceScreen().findPreference("about_version_name").setSummary(packageInfo.versionName);
       } catch (NameNotFoundException e) {
       }
       
       // Only in the free build does this checkbox get a listener that blocks turning it on.
       if (MainActivity.bFreeBuild > 0) {
	       final CheckBoxPreference show_step_hidden_values = (CheckBoxPreference)
	       getPreferenceManager().findPreference("show_step_hidden_values");
	       show_step_hidden_values.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
		       
		       @Override
		       public boolean onPreferenceChange(Preference preference, Object newValue) {
			       // Returned to the framework; false rejects the new value.
			       boolean True = false;
			       
			       if (newValue instanceof Boolean) {
				       
				       // Any Boolean change is forced back to unchecked and false is committed,
				       // then the buy and promo-code offer is shown instead.
				       show_step_hidden_values.setChecked(false);
				       SharedPreferences.Editor edit = preference.getEditor();
				       edit.putBoolean("show_step_hidden_values", false);
				       edit.commit();
				       
				       final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Preferences.this);
				       dialogBuilder.setTitle(getString(R.string.pref_title_show_step_hidden_values))
				       .setMessage(getString(R.string.show_step_hidden_values_disabled_summary))
				       .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					       public void onClick(DialogInterface dialog, int which) {
					       dialog.cancel();
				       }
				       }).setNeutralButton(getString(R.string.promocode_button_title), new DialogInterface.OnClickListener() {
					       public void onClick(DialogInterface dialog, int which) {
					       dialog.cancel();
					       getPromocode();
				       }
				       })
				       .setPositiveButton(getString(R.string.buy_dialog_buy), new DialogInterface.OnClickListener() {
					       public void onClick(DialogInterface dialog, int id) {
					       dialog.cancel();
					       try{
						       startActivity(new Intent("android.intent.action.VIEW",
							       Uri.parse("market://details?id=com.velvifen.physicalpuzzlepremium")));
					       } catch (android.content.ActivityNotFoundException anfe) {
						       startActivity(new Intent("android.intent.action.VIEW", Uri.parse(
							       "http://play.google.com/store/apps/details?id=com.velvifen.physicalpuzzlepremium")));
					       }
				       }
				       });
				       AlertDialog alertDialog = dialogBuilder.create();
				       alertDialog.show();
			       } else {
				       // Only non-Boolean values are let through.
				       True = true;
			       }
			       
			       return True;
		       }
	       });
       }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered while the screen is visible and unregistered in onPause, so the listener is
		// never left attached after the screen goes to the background.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Creates the folder on external storage if needed and returns its absolute path; backup and
	 * restore both use it.
	 */
	public static String getBackupDir() {
	    File storageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.velvifen.physicalpuzzleshortcircuit");
	    if (!storageDir.exists()) {
	        storageDir.mkdirs();
	    }
	    return storageDir.getAbsolutePath();
	}

    private String getFileName() {
        // Default shared preferences are stored under the package name plus "_preferences", so
        // this names the XML file those settings live in.
        return getPackageName() + "_preferences.xml";
    }
    
    /**
     * Builds the path to that XML file inside the app's shared_prefs data folder.
     */
    private String getSettingsFilePath() {
        return Environment.getDataDirectory().getAbsolutePath() + 
            "/data/" + getPackageName() + "/shared_prefs/" + getFileName();
    }
	
    /**
     * Clears every key in the default preferences, including the stored promo code and its expiry
     * time.
     */
    private void resetSettings() {
        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.clear();
        prefsEditor.commit();
    }
    
    /**
     * Does nothing unless the settings file exists; any exception while creating or copying is
     * swallowed and shown as the error toast.
     */
    private void backupSettings() {
        File settingsFile = new File(getSettingsFilePath());
        boolean bDone = false;
        if (settingsFile.exists()) {
            try{
                File backupFile = new File(getBackupDir() +"/"+ getFileName());
                if (!backupFile.getParentFile().exists()) backupFile.getParentFile().mkdirs();
                if (!backupFile.exists()) backupFile.createNewFile();

                try (FileInputStream inputStream = new FileInputStream(settingsFile);
                     FileOutputStream outputStream = new FileOutputStream(backupFile)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    // read returns -1 at end of file, which ends the loop; each pass writes only
                    // the bytes actually read.
                    while ((length = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, length);
                    }
                }

                bDone = true;

            } catch (Exception e) {
            }
        }
        
        if (bDone) Toast.makeText(Preferences.this, R.string.backup_settings_complited, Toast.LENGTH_SHORT).show();
        else Toast.makeText(Preferences.this, R.string.backup_settings_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Overwrites the live settings file with the backup, creating the file and its parent folder
     * first if absent. Returns true only when the copy finished without an exception.
     */
    private boolean restoreSettings() {
        File settingsFile;
        boolean bDone = false;
        try{
            File backupFile = new File(getBackupDir() +"/"+ getFileName());
            if (backupFile.exists()) {
                settingsFile = new File(getSettingsFilePath());
                if (!settingsFile.exists()) {
                    if (!settingsFile.getParentFile().exists()) settingsFile.getParentFile().mkdirs();
                    if (!settingsFile.exists()) settingsFile.createNewFile();
                }

                try (FileInputStream inputStream = new FileInputStream(backupFile);
                     FileOutputStream outputStream = new FileOutputStream(settingsFile)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, length);
                    }
                }
                // reloads the settings from the copied file, so that no cached value is read or written back
                getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);

                bDone = true;

            }
        } catch (Exception e) {
        }

        // The toast is shown on both outcomes before returning the result to the click handler.
        if (bDone) Toast.makeText(Preferences.this, R.string.restore_settings_complited, Toast.LENGTH_SHORT).show();
        else Toast.makeText(Preferences.this, R.string.restore_settings_error, Toast.LENGTH_SHORT).show();  
        
        return bDone;
    }

    /**
     * Reads one string from the default preferences, returning sDefault when the key is absent.
     */
    private String ReadPreferencesStringKey(String key, String sDefault) {
        Context context = Preferences.this;
        String sData;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sData = sp.getString(key, sDefault);
        return sData;
    }

    /**
     * Shows a text field dialog; OK checks the entered code and Cancel only closes the dialog.
     */
    private void getPromocode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
        builder.setTitle(getString(R.string.promocode_dialog_title));
        final EditText input = new EditText(Preferences.this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {	        			
                dialog.cancel();
                String mPromocode = input.getText().toString();
                // A code equal to the stored one is refused. With no stored code the default is
                // "", so an empty entry also gets the already-used message.
                String mOldPromocode = ReadPreferencesStringKey("enteredpromocode", "");
                if (mPromocode.equals(mOldPromocode)) {
                    Toast.makeText(Preferences.this, getString(R.string.promocode_already_used), Toast.LENGTH_LONG).show();
                } else {
                    // A null result means the code failed decoding or checks, or has expired.
                    Date psPromcodeDate = decodePromocode(mPromocode);
                    Date date = null;
                    if (psPromcodeDate == date) {
                        Toast.makeText(Preferences.this, getString(R.string.promocode_is_invalid), Toast.LENGTH_LONG).show();
                    } else {
                        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(Preferences.this);
                        SharedPreferences.Editor prefsEditor = mPrefs.edit();
                        prefsEditor.putString("enteredpromocode", mPromocode);
                        // The expiry is stored as epoch milliseconds next to the code that
                        // produced it.
                        prefsEditor.putLong("promocodedate", psPromcodeDate.getTime());
                        prefsEditor.commit();
                        Toast.makeText(Preferences.this, 
                            getString(R.string.promocode_dialog_result)
                            + " "
                            + DateFormat.getDateInstance().format(psPromcodeDate)
                            , Toast.LENGTH_LONG).show();
                        MainActivity.bNeedActivityRestart = true;
                        // Unlocks the current process right away; the restart flag makes
                        // MainActivity reload with the new preferences.
                        MainActivity.bFreeBuild = 0;
                        finish();
                    }
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {	        			
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Required by the listener interface; no key change triggers any action here.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        
    }
    
    /**
     * Returns an expiry date for a valid code, or null. A code is '1' followed by Base64 text that
     * must decode to digits only. With 4 or 5 digits, the last three digits must add up to the
     * leading digits, and the code then lasts 14 days from now. With 7 to 9 digits, the last six
     * digits must add up to the leading digits and are read as yyMMdd. Any other length gives
     * null.
     */
    private Date decodePromocode(String promocodeData) {
        Date date = null;

        // Needs at least two characters, and the first must be the digit 1.
        if (promocodeData.equals(date) || promocodeData.length() < 2 || !String.valueOf(1).equals(String.valueOf(promocodeData.charAt(0)))) {
            return date;
        }

        String encoded = promocodeData.substring(1);
        String decoded;
        int sum = 0;
        String checksum = "";
        String currDate = "";

        byte[] data;
        try {
            // Unpadded, unwrapped Base64; malformed input throws IllegalArgumentException, which
            // is turned into null.
            data = Base64.decode(encoded, Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return date;
        }
        decoded = new String(data);

        if (TextUtils.isDigitsOnly(decoded)) {
            int len = decoded.length();
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");

            // Short form, e.g. decoded "12345": checksum "12" and tail "345", 3+4+5=12, so the
            // check passes.
            if (len > 3 && len < 6) {
                checksum = decoded.substring(0, len - 3);
                currDate = decoded.substring(len - 3);
                for (char c : currDate.toCharArray()) {
                    sum += (c - '0');
                }
                // The checksum is at most three digits, so Integer.valueOf cannot overflow here.
                if (sum == Integer.valueOf(checksum)) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(new Date());
                    // The 14-day expiry counts from the moment of entry, not from any date carried
                    // in the code.
                    int days = 14; // 14 суток
                    c.add(Calendar.DATE, days);
                    long millis = c.getTimeInMillis();
                    date = new Date(millis);
                }
            } else if (len > 6 && len < 10) {
                // Long form: checksum is the first 1 to 3 digits and the last six digits are the
                // date. A length of exactly 6 matches neither branch and gives null.
                checksum = decoded.substring(0, len - 6);
                currDate = decoded.substring(len - 6);
                for (char c : currDate.toCharArray()) {
                    sum += (c - '0');
                }
                if (sum == Integer.valueOf(checksum)) {
                    DateValidator dateValidator = new DateValidator();
                    // "20" is prepended to make a four-digit year; strict parsing returns null for
                    // impossible dates such as month 13.
                    date = ((DateValidator) dateValidator).getDate("20"+currDate, "yyyyMMdd");
                    Date currentDate = new Date();
                    if (date != null && date.before(currentDate)) date = null; // промокод просрочен - возвращаем нулл
                }
            }
        } 

        return date;
    }

    /**
     * Both methods parse with lenient parsing turned off, so out-of-range fields fail instead of
     * rolling over. A null input gives false or null.
     */
    public class DateValidator {
        public boolean isThisDateValid(String dateToValidate, String dateFromat) {

            if (dateToValidate != null) { 
                SimpleDateFormat sdf = new SimpleDateFormat(dateFromat);
                sdf.setLenient(false);
                try {
                    sdf.parse(dateToValidate);
                } catch (ParseException e) {
                    return false;
                }
            } else return false;
            return true;
        }

        /**
         * Same parse as isThisDateValid but returns the parsed Date, or null on a null input or a
         * parse failure.
         */
        public Date getDate(String dateToValidate, String dateFromat) {

            if(dateToValidate != null){
                SimpleDateFormat sdf = new SimpleDateFormat(dateFromat);
                sdf.setLenient(false);
                try {
                    return sdf.parse(dateToValidate);
                } catch (ParseException e) {
                    return null ;
                }
            } else return null;
        }
    }
    
}
