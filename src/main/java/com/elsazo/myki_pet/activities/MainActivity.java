/*
 * Login screen that brands its look by the phone's network operator, picks or applies a UI
 * language, and signs the user in, either automatically from saved credentials or from the typed
 * fields. enterInProfile posts the login and stores the security token, phone and email from the
 * response in fields. onActivityResult, for request code 666, commits those fields and calls
 * getWatchID. getWatchID loads the user's watch list, picks the current watch and opens
 * BaseTabsActivity. The static progress dialog pd is shared by these steps and by the static
 * closeDialog, and lastClickTime is shared by the enter and create buttons to drop rapid repeat
 * taps.
 */
package com.elsazo.myki_pet.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.allterco.tcpp.TCAndPP;
import com.elsazo.myki_pet.CustomToast;
import com.elsazo.myki_pet.Preferences;
import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.ServerErrorCommands;
import com.elsazo.myki_pet.SoftKeyboard;
import com.elsazo.myki_pet.Utils;
import com.elsazo.myki_pet.items.ItemLanguages;
import com.elsazo.myki_pet.items.LocaleHelper;
import com.elsazo.myki_pet.items.WatchNickname;
import com.elsazo.myki_pet.volley.MyVolley;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

	Intent					intent;
	EditText				etProfileName, etPassword;
	Button					btnEnter, btnForgottenPassword, btnCreateProfile;
	ToggleButton			tbLogin;
	/**
	 * Static so that closeDialog can dismiss it without an instance; each onCreate replaces it
	 * with a dialog bound to the new activity.
	 */
	static Dialog			pd;
	TextView				txtDialogMessage, txtDialogLoading;

	CustomToast				myToast;
	Dialog					dialogForgottenPass;

	RelativeLayout			rlMain;
	ImageView				iVOperatorLogo,iVAppLogo;
	
	/**
	 * The security token, phone and email are filled by the login response in enterInProfile and
	 * only written to Utils and Preferences later, in onActivityResult on RESULT_OK.
	 */
	private String			securityToken;
	private String			phone;
	private String			email;
	TextView				txtAutomaticLogin;
	ScrollView				svFields;
	/**
	 * Set to true when the server version calls for an update; nothing in this class resets it, so
	 * later responses on the same instance also skip the post-login start.
	 */
	private boolean			shouldUpdate=false;
	private String			LOG="MainActivity";
	/**
	 * Static and written on every onCreate from the application's debuggable flag, so other code
	 * can read it after this screen has been created once.
	 */
	public static boolean	isDebuggable;
	/**
	 * Milliseconds of the last accepted tap on either the enter or the create-profile button; zero
	 * lets the first tap through.
	 */
	private long			lastClickTime;
	private ArrayList<ItemLanguages>	listLanguages;
	/**
	 * Language name picked in the languages dialog; empty means none. LanguagesAdapter.getView
	 * turns empty into "EN", so this holds "EN" once the list has drawn.
	 */
	String					selectedLanguage="";


	/**
	 * Runs before onCreate, so the saved language is applied to the base context before any
	 * resource is read; the lowercased preference is wrapped only when it is non-empty.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		Utils.logData("5");
		String languageToLoad = Preferences.getString(base.getApplicationContext(), "language", "").toLowerCase();
		if(!languageToLoad.isEmpty())
		{
			super.attachBaseContext(LocaleHelper.wrap(base, languageToLoad));
		}
		else super.attachBaseContext(base);
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utils.logData("1");
		super.onCreate(savedInstanceState);

		// True only when the FLAG_DEBUGGABLE bit is set in the application flags; the bitwise AND
		// isolates that one bit.
		isDebuggable =  ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );



		// Generates the uuid once and keeps it across launches, because it is written only while
		// the key is absent.
		if(!Preferences.contains(getApplicationContext(),"uuid")) {
			Preferences.putString(getApplicationContext(), "uuid", UUID.randomUUID().toString());
		}
		lastClickTime=0;
		TCAndPP.setSlug(this, "mykipet_generic");

		MyVolley.init(this);
		Utils.logData("2");
		myToast = new CustomToast();
		setContentView(R.layout.activity_main);
		
		// The progress dialog and its two text views must exist before selectLanguage runs,
		// because updateTexts writes to txtDialogMessage and txtDialogLoading.
		pd = new Dialog(this, R.style.DialogTheme);
		pd.setContentView(R.layout.custom_progress_dialog);
		
		txtDialogMessage = pd.findViewById(R.id.txt_progress_text);
		txtDialogLoading = pd.findViewById(R.id.txt_progress_loading);

		intent = getIntent();


		etProfileName = findViewById(R.id.et_profile_name);
		etPassword = findViewById(R.id.et_password);
		
		btnEnter = findViewById(R.id.btn_enter_profile);
		btnCreateProfile = findViewById(R.id.btn_create_profile);
		btnForgottenPassword = findViewById(R.id.btn_forgoten_password);
		tbLogin = findViewById(R.id.tb_enter);
		rlMain = findViewById(R.id.rl_main);
		iVOperatorLogo = findViewById(R.id.img_operator_logo);
		iVAppLogo = findViewById(R.id.img_app_logo);
		txtAutomaticLogin = findViewById(R.id.txt_automatic_login);
		svFields = findViewById(R.id.sv_fields);

		SoftKeyboard softKeyboard;
		softKeyboard = new SoftKeyboard(rlMain,(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE));

		// Both callbacks post to the main looper, so the view changes run on the UI thread
		// whichever thread reports the keyboard change.
		softKeyboard.setSoftKeyboardCallback(new SoftKeyboard.SoftKeyboardChanged()
		{

			@Override
			public void onSoftKeyboardHide() 
			{
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run() {
						Utils.logData("onSoftKeyboardHide");
						btnCreateProfile.setVisibility(View.VISIBLE);
					}
				});
			}

			@Override
			public void onSoftKeyboardShow() 
			{
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run() {
						Utils.logData("onSoftKeyboardShow");
						btnCreateProfile.setVisibility(View.GONE);
						// While the keyboard is up, the create button is removed from the layout
						// and the fields are scrolled to the bottom so the lower inputs stay
						// visible.
						svFields.fullScroll(View.FOCUS_DOWN);
					}
				});
			}
		});


		// A non-empty operator name is saved. An empty one, for example with no network, falls
		// back to the last saved name, so the branding stays the same between launches.
		try {

			TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

			if(manager != null)
			{
				String mobileNetworkName = manager.getNetworkOperatorName();
				if(!mobileNetworkName.equals(""))
				{
					Preferences.putString(this,"operator",mobileNetworkName);
				}
				else mobileNetworkName = Preferences.getString(this,"operator","");

				Utils.logData("mobile name is " + mobileNetworkName);
				// Names are compared without regard to case; a name matching none of the branches
				// leaves the layout's default look.
				if(mobileNetworkName.equalsIgnoreCase("Mtel"))
				{
					btnEnter.setBackgroundResource(R.drawable.round_shape_red);
					btnCreateProfile.setBackgroundResource(R.drawable.round_shape_dark_red);
					rlMain.setBackground(getResources().getDrawable(R.drawable.background_mtel));
					btnForgottenPassword.setTextColor(getResources().getColor(R.color.blue));
					iVOperatorLogo.setVisibility(View.VISIBLE);

					// The status-bar colour calls need API 21 or higher, so older devices keep the
					// default bar.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						Window w = getWindow(); 
						w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
						w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
						getWindow().setStatusBarColor(getResources().getColor(R.color.ColorPrimaryDark));
					}

				}

				else if(mobileNetworkName.equalsIgnoreCase("A1 BG"))
				{
					btnEnter.setBackgroundResource(R.drawable.round_shape_red);
					btnCreateProfile.setBackgroundResource(R.drawable.round_shape_dark_red);
					rlMain.setBackground(getResources().getDrawable(R.drawable.background_mtel));
					btnForgottenPassword.setTextColor(getResources().getColor(R.color.blue));
					iVOperatorLogo.setVisibility(View.VISIBLE);


					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						Window w = getWindow(); 
						w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
						w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
						getWindow().setStatusBarColor(getResources().getColor(R.color.ColorPrimaryDark));
					}

				}

				else if(mobileNetworkName.equalsIgnoreCase("vala"))
				{
					btnEnter.setBackgroundResource(R.drawable.round_shape_dark_blue);
					btnCreateProfile.setBackgroundResource(R.drawable.round_shape_red_pink);
					rlMain.setBackground(getResources().getDrawable(R.drawable.background_vala));
					iVOperatorLogo.setVisibility(View.VISIBLE);
					// This branch resizes the operator logo to full width and 100 dp tall and
					// hides the app logo, unlike the first two branches.
					iVOperatorLogo.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.convertDpToPx(100,this)));
					btnForgottenPassword.setTextColor(getResources().getColor(R.color.light_gray));
					iVOperatorLogo.setImageDrawable(getResources().getDrawable(R.drawable.vala_logo));
					iVOperatorLogo.setBackground(getResources().getDrawable(R.drawable.vala_logo_background_color));
					tbLogin.setBackground(getResources().getDrawable(R.drawable.toggle_selector_dark_blue));
					iVAppLogo.setVisibility(View.GONE);
				}
				else if(mobileNetworkName.equalsIgnoreCase("go mobile"))
				{
					iVOperatorLogo.setImageDrawable(getResources().getDrawable(R.drawable.go_logo));
					iVOperatorLogo.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Utils.convertDpToPx(90,this));
					layoutParams.setMargins(Utils.convertDpToPx(15,this), 0, 0 , 0);
					iVOperatorLogo.setLayoutParams(layoutParams);
					btnEnter.setBackgroundResource(R.drawable.round_shape_go_mobile);
					btnCreateProfile.setBackgroundResource(R.drawable.round_shape_go_mobile);
					btnForgottenPassword.setTextColor(getResources().getColor(R.color.go_mobile_btn));
					rlMain.setBackground(getResources().getDrawable(R.drawable.background_go_mobile));
					tbLogin.setBackground(getResources().getDrawable(R.drawable.toggle_selector_go_mobile));

					Window window = this.getWindow();
					try {

						// From API 23 the bar is white with the light-status-bar flag, which turns
						// its icons dark. On API 21 and 22 that flag does not exist, so a coloured
						// bar is used instead.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							getWindow().setStatusBarColor(Color.WHITE);
							int flags =  getWindow().getDecorView().getSystemUiVisibility();
							flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
							getWindow().getDecorView().setSystemUiVisibility(flags);
						} 
						else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							window.setStatusBarColor(ContextCompat.getColor(this, R.color.go_mobile_btn));

						}
					}

					catch (Exception e){

					}

				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// Must run after the views are looked up, since a saved language leads to updateTexts,
		// which sets their texts.
		selectLanguage();

		SettingsActivity.refreshOnBack=false;


		// The toggle defaults to checked, so auto-login is on unless the user has turned it off;
		// the saved credentials still have to be present.
		boolean toggleState = Preferences.getBoolean(this, "toggle", true);
		Utils.logData("toggle button should be checked " + toggleState);
		tbLogin.setChecked(toggleState);
		if(tbLogin.isChecked())
		{
			Utils.logData("toggle button is checked");
			Utils.logData("prefferences 1 " + Preferences.getString(this,"Username","") +
					"3 " + Preferences.getString(this,"watchId","")
					+ "4 " + Preferences.getString(this, "phoneNumber","") + "5 " + Preferences.getString(this, "allWatches", ""));
			// Auto-login needs both a saved username and a saved password; the other saved values
			// are loaded into Utils even when empty.
			if(!Preferences.getString(this,"Username","").equals("")
					&& !Preferences.getString(this,"Password","").equals(""))
			{

				Utils.setUserName(Preferences.getString(this,"Username",""));
				Utils.setUserPassword(Preferences.getString(this,"Password",""));
				Utils.setWatchId(Preferences.getString(this,"watchId",""));
				Utils.setPhoneNumber(Preferences.getString(this,"phoneNumber",""));
				Utils.setEmailAddress(Preferences.getString(this,"email",""));

				etProfileName.setText(Utils.getUserName());
				etPassword.setText(Utils.getUserPassword());

				// The request is sent before the progress dialog appears, and the dialog is shown
				// only when a network is available, so offline there is no spinner.
				enterInProfile();
				try
				{
					runOnUiThread(()->{
						if(Utils.isNetworkAvailable(this)) {
							pd.show();Utils.logData("isNetworkAvailable true");
						}
						else {
							Utils.logData("isNetworkAvailable false");
						}
					});

				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

			}
		}
		
		// Attached after setChecked restores the saved state, so restoring it does not write the
		// preference back.
		tbLogin.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked)-> {
					Utils.logData("toggle button new state is " + isChecked);
					Preferences.putBoolean(this,"toggle",isChecked);
				});
		
        
		
		btnEnter.setOnClickListener((View v)-> {
            // Debounce: a tap at 5000 ms followed by one at 5600 ms gives a 600 ms gap, which is
            // under 1000, so the second tap is ignored.
            long currentTime = Calendar.getInstance().getTimeInMillis();
            if (currentTime - lastClickTime < 1000) {
                return;
            }
            lastClickTime = currentTime;
				String username;
				String password;
				try {
					username = etProfileName.getText().toString().trim();
					password = etPassword.getText().toString().trim();
				}
				catch (Exception e)
				{
					Utils.logData("exception in getting texts " + e.toString());
					username = "";
					password = "";
				}


				Utils.logData("check name " + username);

				// Both fields go through the same checkValidPass test; only the field that fails
				// is cleared, and the username is tested first.
				if(!Utils.checkValidPass(username))
				{
					myToast.showToast(MainActivity.this, getResources().getString(R.string.username_wrong), true);
					etProfileName.setText("");
					return;
				}
				else if(!Utils.checkValidPass(password))
				{
					myToast.showToast(MainActivity.this, getResources().getString(R.string.pass_wrong), true);
					etPassword.setText("");
					return;
				}

				// The credentials go into Utils before enterInProfile; they are not written to
				// Preferences here.
				Utils.setUserName(username);
				Utils.setUserPassword(password);
				enterInProfile();
				
				try
				{
					
					pd.show();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

			});
		
		btnForgottenPassword.setOnClickListener((View v) -> {
						// Builds a new dialog on every tap; the field reference is replaced, and
						// that field is what the send callback later dismisses.
						dialogForgottenPass = new Dialog(MainActivity.this, R.style.DialogTheme);
						dialogForgottenPass.setContentView(R.layout.custom_dialog_forgotten_password);

						final EditText etTrackerId = dialogForgottenPass.findViewById(R.id.et_tracker_id);
						final EditText etName = dialogForgottenPass.findViewById(R.id.et_name);
						Button btnCancel = dialogForgottenPass.findViewById(R.id.btn_password_cancel);
						btnCancel.setOnClickListener((View view) -> dialogForgottenPass.dismiss());
						
						Button btnSeng = dialogForgottenPass.findViewById(R.id.btn_password_send);
						// The typed values are sent without trimming or any format check.
						btnSeng.setOnClickListener((View view) -> {
							String watchId = etTrackerId.getText().toString();
							String username = etName.getText().toString();
							sendForgottenPassword(username, watchId);
						});
						
						dialogForgottenPass.show();

					
			});
		
		
		btnCreateProfile.setOnClickListener((View v)-> {
			long currentTime = Calendar.getInstance().getTimeInMillis();
			if (currentTime - lastClickTime < 1000) {
				return;
			}
			lastClickTime = currentTime;
			// Finishing this screen means Back from registration does not return here.
			startActivity(new Intent(this, RegisterNewUser.class));
			finish();

		});


		if(!Utils.isHuawei()){

			       FirebaseCrashlytics.getInstance();

		  }

	}

	/**
	 * With no saved language, the language dialog opens only when a saved username or password is
	 * missing. A saved language is applied and the texts are refreshed. No language with full
	 * credentials does neither.
	 */
	private void selectLanguage() {

		String currentLanguage = Preferences.getString(this,"language","");
		Utils.logData("selected language is " + currentLanguage);
		if(currentLanguage.equals(""))
		{
			if(Preferences.getString(this,"Username","").equals("") || Preferences.getString(this,"Password","").equals(""))
			{
				openDialogLanguages();
			}
		}
		else
		{
			Utils.changeLanguage(this, currentLanguage);
			updateTexts();
		}
	}

	/**
	 * The dialog cannot be cancelled from outside, so the user leaves it only with its cancel or
	 * save button; cancel keeps the previous language.
	 */
	private void openDialogLanguages() {

		Dialog dialogLanguages = new Dialog(this, R.style.DialogTheme);
		dialogLanguages.setContentView(R.layout.custom_dialog_languages);
		dialogLanguages.setCancelable(false);
		TextView txtDialogTitle = dialogLanguages.findViewById(R.id.txt_dialog_title);
		txtDialogTitle.setText(getResources().getString(R.string.welcome));
		txtDialogTitle.setTextSize(15);
		
		TextView txtDialogDescription = dialogLanguages.findViewById(R.id.txt_dialog_desc);
		txtDialogDescription.setVisibility(View.VISIBLE);

		ListView lvLanguages = dialogLanguages.findViewById(R.id.lv_dialog_languages_list);

		listLanguages = Utils.getLanguages(this);

		LanguagesAdapter languagesAdapter = new LanguagesAdapter(MainActivity.this, R.layout.custom_dialog_languages,listLanguages);
		selectedLanguage = Preferences.getString(this,"language","");
		lvLanguages.setAdapter(languagesAdapter);
		// notifyDataSetChanged only schedules a redraw, so the rows are rebuilt after the new
		// selectedLanguage is assigned and the highlight follows the tap.
		lvLanguages.setOnItemClickListener(((parent,view,position,id)-> {
		    Utils.logData("item language clicked " + listLanguages.get(position).getName());
		    languagesAdapter.notifyDataSetChanged();
		    selectedLanguage = listLanguages.get(position).getName();
		}));
		
		Button btnCancel = dialogLanguages.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener((View v) ->{
		        dialogLanguages.dismiss();
		});
		
		Button btnSave = dialogLanguages.findViewById(R.id.btn_save);
		btnSave.setText(getResources().getString(R.string.ok_text));
		btnSave.setBackgroundResource(R.drawable.round_shape_white);
		btnSave.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		// Saves and applies the choice, then recreate() rebuilds the activity so attachBaseContext
		// wraps the new locale and every view reloads its strings.
		btnSave.setOnClickListener((View v) ->{
		        Preferences.putString(MainActivity.this,"language",selectedLanguage);
		        Utils.changeLanguage(MainActivity.this, selectedLanguage);

		        dialogLanguages.dismiss();
		        recreate();
		});
	    
	    dialogLanguages.show();
		
	}
	
	/**
	 * Reloads each visible string from resources after Utils.changeLanguage, including the
	 * progress dialog texts.
	 */
	private void updateTexts() {

		etProfileName.setHint(getResources().getString(R.string.email_address));
		etPassword.setHint(getResources().getString(R.string.hint_password));
		btnEnter.setText(getResources().getString(R.string.enter_text));
		btnCreateProfile.setText(getResources().getString(R.string.create_profile_text));
		btnForgottenPassword.setText(getResources().getString(R.string.forgotten_password_text));
		txtAutomaticLogin.setText(getResources().getString(R.string.auto_login));
		txtDialogMessage.setText(getResources().getString(R.string.wait_message));
		txtDialogLoading.setText(getResources().getString(R.string.loading_text));
	}

	
	
	/**
	 * Sends the login request with an empty params map. A successful response either starts the
	 * update flow or hands over to TCAndPP.startOnLogin; failures close the dialog and show a
	 * toast.
	 */
	private void enterInProfile()
	{
		String profileUrl = Utils.baseUrl + "user/login";
		HashMap<String, String> params = new HashMap<String, String>();
		
		MyVolley.requestJSONObject(profileUrl, (JSONObject response)-> {
						
						Utils.logData("OnResponse " + response.toString());

						// A missing isok counts as failure, and a response without a data object
						// is ignored entirely, so the dialog stays up.
						boolean isok = response.optBoolean("isok", false);
						Utils.logData("OnResponse isok " + isok);
						JSONObject JSONData = response.optJSONObject("data");

						if(JSONData != null)
						{
							String msg = JSONData.optString("msg", "");
							String username = JSONData.optString("username", "");
							securityToken = JSONData.optString("securityToken", "");
							phone = JSONData.optString("phone", "");
							String serverVersion= JSONData.optString("serverVersion","");
							email = JSONData.optString("mail","");
							
							
							Utils.logData("OnResponse data msg= " +  msg + "username= " + username + "phone= " + phone + " serverVersion " + serverVersion);
							// a server version above 1.0 requires an app update
							if(!serverVersion.equals("")) {
								// The version is split on dots. For "2.0" the major 2 is above 1,
								// so an update starts. For "1.3" the major is 1 and the minor 3 is
								// above 0, so an update starts. "1.0" continues normally.
								String[] versionArgs =serverVersion.split("\\.");
								if(Integer.parseInt(versionArgs[0])> 1)
								{
									Utils.goUpdate(this);
									shouldUpdate=true;
								}
								else if(Integer.parseInt(versionArgs[0])== 1  && Integer.parseInt(versionArgs[1]) > 0)
								{
									Utils.goUpdate(this);
									shouldUpdate=true;

								}
							}

							// The progress dialog is closed when an update starts, because the
							// login flow stops there.
							if(shouldUpdate) {
								try {
									closeDialog();
								}
								catch(Exception e) {
									e.printStackTrace();
								}
							}
							if(isok)
							{

								// The post-login flow starts only when no update is needed; it
								// gets the server's username and the lowercased saved language.
								if(!shouldUpdate) {
									TCAndPP tcapp = new TCAndPP();
									tcapp.startOnLogin(this, username, Preferences.getString(this, "language", "").toLowerCase());
								}
							}
							else
							{
								closeDialog();
								// The server's err code is turned into a message by
								// ServerErrorCommands before it is shown.
								myToast.showToast(this, ServerErrorCommands.getServerResponseMessage(this, JSONData.optString("err")), true);
							}
								
						}
												
					}, (VolleyError error)->{
					error.printStackTrace();
					Utils.getErrorResponse(this, error, LOG, myToast, getResources().getString(R.string.unknown_error));
					try
					{
						// On a network error the dialog is hidden, not dismissed, so the same pd
						// can be shown again on the next attempt.
						pd.hide();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}, params, false,true);
	}
	
	/**
	 * Dismisses the shared dialog only when it exists and is showing, and logs any exception
	 * instead of throwing it.
	 */
	public static void  closeDialog (){
		try {
			if(pd!=null) {
				if (pd.isShowing()) pd.dismiss();
			}
		}	catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only request code 666 is handled. Success commits the values captured from the login
		// response and moves on to loading watches; any other result only hides the progress
		// dialog.
		if(requestCode == 666)
		{
			if(resultCode == RESULT_OK)
			{
				Utils.logData("Login Succsessful");
				Utils.setPhoneNumber(phone);
				Preferences.putString(this, "phoneNumber", phone);
				
				Utils.setEmailAddress(email);
				Preferences.putString(this, "email", email);

				Utils.setSecurityToken(securityToken);
				
				getWatchID();
			}
			else{
			
				try
				{
					pd.hide();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			
			return;
		}
	}

	/**
	 * The typed name is sent as both username and mail, together with the tracker id. Every
	 * outcome that has a data object closes the dialog.
	 */
	private void sendForgottenPassword(String username, String watchId) {

		String url = Utils.baseUrl + "reset/password";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		params.put("watchId", watchId);
		params.put("mail", username);
		Utils.logData("url getWatch= " + url);

		MyVolley.requestJSONObject(url, (JSONObject response)->{
						
						Utils.logData("OnResponse getwatchId");

						boolean isok = response.optBoolean("isok", false);

						JSONObject JSONData = response.optJSONObject("data");

						if(JSONData != null)
						{
						
							String err = JSONData.optString("err");
							String sec = JSONData.optString("seconds");
							if(isok)
							{
								myToast.showToast(MainActivity.this, getResources().getString(R.string.request_send_text), false);
								dialogForgottenPass.dismiss();
							}

							else
							{
								// This one error string gets a wait message built from the
								// server's seconds value; every other error goes through
								// ServerErrorCommands.
								if (err.equals("reset flag still on")) {
									dialogForgottenPass.dismiss();
									myToast.showToast(MainActivity.this, "You cant't change password now,wait " + sec + " seconds and try again", true);
								} else {
									myToast.showToast(MainActivity.this, ServerErrorCommands.getServerResponseMessage(MainActivity.this, err), true);
									dialogForgottenPass.dismiss();
								}
							}
						}
						
						
					}, (VolleyError error)->{
					Utils.getErrorResponse(this, error, LOG, myToast, "");
					error.printStackTrace();
				}, params, false, false);



		
	}
	
	/**
	 * Shows the progress dialog, then reads data.allw as an array of objects with id and nickname.
	 * Any watch found leads to BaseTabsActivity with this screen finished; with no watches the
	 * screen stays open.
	 */
	private void getWatchID() {

		String url = Utils.baseUrl + "watch";

		Utils.logData("url getWatch= " + url);
		
		try
		{
		
			pd.show();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		MyVolley.requestJSONObject(url, (JSONObject response)->{
						
						Utils.logData("OnResponse getwatchId");

						
						JSONObject JSONData = response.optJSONObject("data");

						// A missing data object or array becomes an empty array, so the loop runs
						// zero times and an empty list is stored.
						JSONArray watchArray = JSONData == null ? null : JSONData.optJSONArray("allw");
						if (watchArray == null) watchArray = new JSONArray();

						ArrayList<WatchNickname> listWatches = new ArrayList<WatchNickname>();
								 for(int i = 0; i<Objects.requireNonNull(watchArray).length(); i++)	
								 {	
								     WatchNickname item = new WatchNickname();
									 Utils.logData("watch " + i);
								     item.setId(watchArray.optJSONObject(i).optString("id"));
									 item.setNickname(watchArray.optJSONObject(i).optString("nickname"));

									listWatches.add(item);
									 Utils.logData("watch " + watchArray.optJSONObject(i).toString());

								 }
				
					Utils.setAllWatches(listWatches);
					
					// The raw array is saved as text; the auto-login path in onCreate logs this
					// same key.
					Preferences.putString(this, "allWatches", watchArray.toString());
					
					String currentWatchId ;
					try{
						// The first watch is the default; with an empty list the exception path
						// leaves the id empty.
						currentWatchId =  listWatches.get(0).getId();
	 				}catch (Exception e){
	 					e.printStackTrace();
	 					currentWatchId="";
	 				}

					//get saved watch
					String selectedWatchId = Preferences.getString(this, Utils.getUserName() + "SELECTED_WATCH", "");
					try {
						if (!selectedWatchId.equals("")){
							for (int i = 0; i < listWatches.size(); i++) {
								if (listWatches.get(i).getId().equals(selectedWatchId)) {
									currentWatchId=selectedWatchId;
									BaseTabsActivity.mSelectedWatch = i;
								}
							}
						}
					}catch (Exception e) {
						Utils.logData("exception " + e.toString());

					}

					// An empty id, meaning no watches, skips navigation.
					if(!currentWatchId.equals(""))
					{
						Utils.setWatchId(currentWatchId);
						Preferences.putString(this, "watchId", currentWatchId);
						
						Intent loginIntent = new Intent(this, BaseTabsActivity.class);
						String type = "";

						// Forwards a non-empty "type" extra from the intent that launched this
						// screen to BaseTabsActivity.
						if(intent.getExtras() != null) {
							try {
								type = intent.getExtras().getString("type");
							} catch (Exception e) {
								e.printStackTrace();
								type = "";
							}

							if (type != null && !type.equals("")) {
								try {
									loginIntent.putExtra("type", type);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

						Utils.logData("Starting loginIntent");
            
						startActivity(loginIntent);									
						finish();
					}
						
				}, (VolleyError error)->{
				Utils.getErrorResponse(this, error, LOG, myToast, "");
				error.printStackTrace();
			}, new HashMap<String, String>(), true, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Hides the keyboard using the focused view's window token. With no focused view, a new
	 * unattached View supplies the token, and a missing input manager means nothing is done.
	 */
	public static void hideKeyboard(Activity act)
	{
		InputMethodManager imm;
		try
		{
			imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
			
			//Find the currently focused view, so we can grab the correct window token from it.
            View view = act.getCurrentFocus();

            //If no view currently has focus, create a new one, just so we can grab a window token from it
            if (view == null) {
                view = new View(act);
            }
            if(imm != null)
            {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected void onResume() {
	 	   Utils.logData("onResume()");
	 	   		super.onResume();
	 	   		// Runs on every resume, so returning to this screen never leaves the keyboard
	 	   		// open.
	 	   		hideKeyboard(this);
	 	}
	
	/**
	 * Draws the language list for the dialog, highlighting the row whose name equals
	 * selectedLanguage.
	 */
	private class LanguagesAdapter extends ArrayAdapter
	{
		Context context;
		List<ItemLanguages> list;
		
		LanguagesAdapter(Context context, int layoutResourceId, List<ItemLanguages> list)
		{
			super(context,layoutResourceId, list);
			this.context = context;
			this.list = list;
		}
		
		 @Override
		  public View getView(int position, View convertView, ViewGroup parent){
			 	// Focus is cleared on each row draw, so no field keeps focus behind the dialog.
			 	View currentFocus = ((Activity) context).getCurrentFocus();
			 	if(currentFocus != null) {
			 		currentFocus.clearFocus();
			 	}
		
			 	Utils.logData("currentLanguage is " + selectedLanguage);

				// With no selection yet, "EN" is written into the outer selectedLanguage, so
				// saving without a tap stores "EN".
				if(selectedLanguage.equals("")) {
					selectedLanguage = "EN";
				}


			 	ItemLanguages predmet = list.get(position);
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Without an inflater the recycled view is returned as is. Otherwise a fresh row
				// is inflated each time and convertView is not reused.
				if(inflater == null) {
					return convertView;
				}
				convertView = inflater.inflate(R.layout.item_languages, parent, false);

				RelativeLayout rlBg = convertView.findViewById(R.id.rl_language_bg);

				if(predmet.getName().equals(selectedLanguage)) {
					rlBg.setBackgroundColor(getResources().getColor(R.color.light_gray));
				}
				else {
					rlBg.setBackgroundColor(getResources().getColor(R.color.white));
				}


				TextView txtNameLanguage = convertView.findViewById(R.id.txt_item_language);
				ImageView ivLanguage = convertView.findViewById(R.id.iv_item_language);

				// Only the label changes: "SQ" is displayed as "AL", while getName stays "SQ" for
				// matching and saving.
				txtNameLanguage.setText(predmet.getName().equalsIgnoreCase("SQ")?"AL":predmet.getName());
				ivLanguage.setImageDrawable(predmet.getIvLanguage());

				return convertView;
		  }
	}
}
