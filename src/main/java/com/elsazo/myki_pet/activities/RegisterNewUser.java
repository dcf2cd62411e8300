/*
 * Runs the sign-up screen: it collects account and watch details, can fill the watch id from a
 * barcode scan, and posts a registration request through MyVolley. The camera icon goes through
 * checkCameraPermissions and onRequestPermissionsResult to start ScanBarcodeActivity, and
 * onActivityResult writes the scanned code into the watch id field. The sign-up button checks the
 * inputs and the TCAndPP agreement state before calling registerUser, which disables the button
 * until the server answers. On success the credentials are stored in Preferences and MainActivity
 * replaces this screen; on failure the server error becomes a toast.
 */
package com.elsazo.myki_pet.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.allterco.tcpp.TCAndPP;
import com.elsazo.myki_pet.CustomToast;
import com.elsazo.myki_pet.Preferences;
import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.ServerErrorCommands;
import com.elsazo.myki_pet.Utils;
import com.elsazo.myki_pet.items.LocaleHelper;
import com.elsazo.myki_pet.volley.MyVolley;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import jim.h.common.android.zxinglib.integrator.IntentIntegrator;
import jim.h.common.android.zxinglib.integrator.IntentResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterNewUser extends Activity {

    /**
     * Form inputs read on each sign-up press; etWatchId can also be filled from scan results in
     * onActivityResult.
     */
    EditText etProfileName,etPassword,etConfirmPassword,etWatchId,etWatchNickname, etEmailAddress;
    Button btnSignUp;
    ImageView ivGoBack,ivBarcode,ivSecKey;
    private static final String LOG = "RegisterNewUser";
    CustomToast myToast;
    /**
     * Created with the activity on the main thread, so posted Runnables run on the UI thread after
     * onActivityResult returns; only the scan-result paths post to it.
     */
    private Handler handler = new Handler();

    /**
     * Agreement state for the terms flow: it is started in onCreate, checked before each
     * registration, restarted when not yet agreed, and given the username after a successful
     * sign-up.
     */
    private TCAndPP tcAndPP;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Reads the saved language code before the activity's resources exist, so strings load in
        // that locale; an empty value keeps the device locale.
        String lang = Preferences.getString(newBase.getApplicationContext(), "language", "").toLowerCase();
        if (!lang.isEmpty()) {
            super.attachBaseContext(LocaleHelper.wrap(newBase, lang));
        } else {
            super.attachBaseContext(newBase);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MyVolley is initialised here so that registerUser can issue its request later.
        MyVolley.init(this);
        // Keeps the soft keyboard closed when the screen opens; onResume also hides it each time
        // the screen returns.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_register_new_user);

        tcAndPP = new TCAndPP();
        // The terms flow starts on every creation with the stored language in lower case; the
        // sign-up handler later asks isNewUserAgreed whether it was accepted.
        tcAndPP.startTCAndPPOnStartRegister(RegisterNewUser.this, Preferences.getString(this, "language","").toLowerCase());
        myToast=new CustomToast();

        etProfileName=findViewById(R.id.et_profile_name);
        etPassword = findViewById(R.id.et_password);
        etConfirmPassword = findViewById(R.id.et_confirm_password);
        etWatchId = findViewById(R.id.et_watch_id);
        etWatchNickname = findViewById(R.id.et_watch_nickname);
        etEmailAddress = findViewById(R.id.et_emial);

        btnSignUp = findViewById(R.id.btn_sign_up);
        ivBarcode=findViewById(R.id.iv_barcode);
        ivGoBack=findViewById(R.id.iv_goBack);

        ivSecKey=findViewById(R.id.sec_key);


        btnSignUp.setOnClickListener(btnSignUpOnClickListener);
        ivGoBack.setOnClickListener(ivGoBackOnClickListener);
        ivBarcode.setOnClickListener(ivBarcodeOnClickListener);



    }



    /**
     * Starts the scanner only when CAMERA is already granted; otherwise it asks for the permission
     * with request code 107, whose answer arrives in onRequestPermissionsResult. When the system
     * says a rationale should be shown, this branch only logs and makes no request.
     */
    private void checkCameraPermissions(){

        int cameraPermissionStatus = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);

        if(cameraPermissionStatus != PackageManager.PERMISSION_GRANTED){
            Utils.logData("check permission status 1");

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                Utils.logData("check permission status 2");
            } else {

                Utils.logData("check permission status 3");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},107);

            }

        } else {
            Utils.logData("check permission status 4");
            // Request code 200 is matched in onActivityResult, which reads the security_code extra
            // from the result.
            startActivityForResult(new Intent(RegisterNewUser.this,ScanBarcodeActivity.class),200);
        }

    }




    /**
     * Launches the scanner once the user grants the code-107 request; an empty grantResults array,
     * which Android returns when the request is interrupted, is handled as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        Utils.logData("onRequestPermissionsResult activity");

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Make sure it's our camera permission request
        if (requestCode == 107) {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Utils.logData("Permission is granted");
                startActivityForResult(new Intent(RegisterNewUser.this,ScanBarcodeActivity.class),200);
                Utils.logData("picture 2");
            }
            else {
                Utils.logData("Permission is not granted");
            }
        }

    }




    /**
     * Checks run in a fixed order and stop at the first failure: password format, terms agreement,
     * empty fields, profile name against email, password confirmation, then email format. Because
     * the password check comes first, a bad password is reported and cleared even before the terms
     * are accepted.
     */
    View.OnClickListener btnSignUpOnClickListener =new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {


            final String profileName = etProfileName.getText().toString();
            final String password = etPassword.getText().toString();
            final String confirmPassword = etConfirmPassword.getText().toString();
            final String watchId = etWatchId.getText().toString();
            final String watchNickname = etWatchNickname.getText().toString();
            final String emailAddress = etEmailAddress.getText().toString();


            if (!Utils.checkValidPass(password)){
                myToast.showToast(RegisterNewUser.this, getResources().getString(com.elsazo.myki_pet.R.string.pass_wrong),true);
                // Only the password field is cleared; the confirmation field keeps its text.
                etPassword.setText("");
                return;
            }

            // When the terms are not accepted the flow is reopened and no registration is
            // attempted on this press, so the user must tap sign-up again.
            if (!tcAndPP.isNewUserAgreed()){
                tcAndPP.startTCAndPPOnStartRegister(RegisterNewUser.this, Preferences.getString(RegisterNewUser.this, "language","").toLowerCase());
            } else {
                if (profileName.equals("") || password.equals("") ||confirmPassword.equals("") || watchId.equals("") || watchNickname.equals("") || emailAddress.equals(""))
                {
                    myToast.showToast(RegisterNewUser.this, getResources().getString(com.elsazo.myki_pet.R.string.empty_fields),true);
                }

                else
                {


                    if (!profileName.equals(emailAddress)){
                        myToast.showToast(RegisterNewUser.this, getResources().getString(R.string.emails_not_matching),true);
                    } else if (!password.equals(confirmPassword)){
                        myToast.showToast(RegisterNewUser.this, getResources().getString(R.string.passwords_not_matching),true);
                    } else if (!Utils.isValidEmail(profileName)){
                        myToast.showToast(RegisterNewUser.this, getResources().getString(R.string.email_not_valid), true);
                    }else{
                        // A fixed pin code is sent and profileName doubles as the mail parameter;
                        // btnSignUp is passed so the request can lock it while in flight.
                        registerUser(profileName,password,confirmPassword,watchId,watchNickname, "123456", profileName, btnSignUp);
                    }
                }
            }

        }
    };

    /**
     * Goes back by starting MainActivity and finishing, so this screen does not stay beneath it.
     */
    View.OnClickListener ivGoBackOnClickListener =new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            startActivity(new Intent(RegisterNewUser.this,MainActivity.class));
            finish();
        }
    };

    View.OnClickListener ivBarcodeOnClickListener =new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            checkCameraPermissions();
        }
    };

    /**
     * Handles three request codes: 200 from ScanBarcodeActivity with the code in the security_code
     * extra, and the request codes of the two zxing integrators, each parsed by its own
     * parseActivityResult. Every path writes the text into etWatchId and plays R.raw.sound; a
     * non-OK 200 result, a null parse result or null contents leave the field unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 200: {

                if (resultCode == RESULT_OK) {
                    final String securityCode = data.getStringExtra("security_code");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            MediaPlayer mMediaPlayer = MediaPlayer.create(RegisterNewUser.this, R.raw.sound);
                            Utils.logData(securityCode);
                            etWatchId.setText(securityCode);
                            // The player releases itself when playback ends, so no reference needs
                            // to be kept.
                            mMediaPlayer.setOnCompletionListener(MediaPlayer::release);
                            mMediaPlayer.start();
                        }
                    });
                }
                break;
            }
            // Java rejects duplicate case labels, so this constant and the other integrator's code
            // differ from each other and from 200.
            case IntentIntegrator.REQUEST_CODE: {

                IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

                if (scanningResult == null) {
                    return;
                }

                final String scanContent = scanningResult.getContents();
                        if (scanContent != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    MediaPlayer mMediaPlayer = MediaPlayer.create(RegisterNewUser.this, R.raw.sound);
                                    Utils.logData(scanContent);
                                    etWatchId.setText(scanContent);
                                    mMediaPlayer.setOnCompletionListener(MediaPlayer::release);
                                    mMediaPlayer.start();
                                }
                            });
                        }
                break;

            }case com.google.zxing.integration.android.IntentIntegrator.REQUEST_CODE:{

                com.google.zxing.integration.android.IntentResult scanningResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

                if (scanningResult == null) {
                    return;
                }

                final String scanContent = scanningResult.getContents();
                if (scanContent != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            MediaPlayer mMediaPlayer = MediaPlayer.create(RegisterNewUser.this, R.raw.sound);
                            Utils.logData(scanContent);
                            etWatchId.setText(scanContent);
                            mMediaPlayer.setOnCompletionListener(MediaPlayer::release);
                            mMediaPlayer.start();
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Sends the registration as form parameters to baseUrl plus user and handles both outcomes in
     * the listener callbacks. The button is disabled before sending and re-enabled in both the
     * response and error listeners, which blocks repeated submissions while a request is pending.
     */
    private void registerUser(String parUser, String parPass, String parPassMat, String wId,
                              String watchNickname, String parPinCode, String parMail, View btnSignUp)
    {

        if (btnSignUp != null)
            btnSignUp.setEnabled(false);


        Utils.logData("register params " + parUser + " " + wId + " " + watchNickname );
        String url = Utils.baseUrl +"user";
        Utils.logData("registeruser url= "+url);

        Map<String, String> map = new HashMap<>();
        map.put("username", parUser);
        map.put("password", parPass);
        map.put("passmatch", parPassMat);
        map.put("watchId", wId);
        map.put("watchApi", "1");
        map.put("watchName", watchNickname);
        map.put("pinCode", parPinCode);
        map.put("mail", parMail);


        MyVolley.requestJSONObject(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject arg0) {
                btnSignUp.setEnabled(true);
                Utils.logData("OnResponse");
                // A missing or non-boolean isok counts as a failure.
                boolean isOk = arg0.optBoolean("isok", false);
                Utils.logData("OnResponse isok " + isOk);

                JSONObject jsonData = arg0.optJSONObject("data");

                if (isOk) {
                    Utils.logData("Registration Succsessful ");

                    // On success the terms helper receives the new username, the username and
                    // password are stored for later use, and MainActivity replaces this screen.
                    tcAndPP.onConfirmRegistration(RegisterNewUser.this, parUser);
                    myToast.showToast(RegisterNewUser.this, getResources().getString(R.string.account_created), false);

                    Preferences.putString(RegisterNewUser.this, "Username", parUser);
                    Preferences.putString(RegisterNewUser.this, "Password", parPass);

                    startActivity(new Intent(RegisterNewUser.this, MainActivity.class));
                    finish();
                    return;

                } else {
                    String message="";
                    try{
                        Utils.logData("error 6 arg0 " + arg0);

                        // The error key is looked up in three places: data.err as an array (first
                        // element), data.err as a string, or top-level err. For example data.err =
                        // [x, y] yields x, and a reply with no data but err = z yields z;
                        // ServerErrorCommands then turns that key into a message.
                        String response="";
                        if (jsonData != null){
                            JSONArray jsonArrayErr = jsonData.optJSONArray("err");
                            if (jsonArrayErr != null){
                                response = jsonArrayErr.getString(0);
                            }
                            else{
                                response =  jsonData.optString("err", "");
                            }
                        }else{
                            response =  arg0.optString("err", "");
                        }
                        message = ServerErrorCommands.getServerResponseMessage(RegisterNewUser.this, response);
                    }catch (Exception e){
                        message = getResources().getString(R.string.unknown_error);
                        Utils.logData("error 7 "+ e.toString());
                    }

                    myToast.showToast(RegisterNewUser.this, message, true);

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg0) {

                btnSignUp.setEnabled(true);

                // Network and HTTP failures are reported through the shared Utils helper with this
                // activity's log tag.
                Utils.getErrorResponse(RegisterNewUser.this, arg0, LOG, myToast, "");

                arg0.printStackTrace();
            }
        }, map, false, false);
    }

    /**
     * Hides the soft keyboard using the focused view's window token, creating a throwaway View
     * when nothing has focus. Exceptions are printed and not propagated, so callers such as
     * onResume carry on.
     */
    public static void hideKeyboard(Activity ctx) {
        try {
            InputMethodManager inputManager = (InputMethodManager) ctx
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            // check if no view has focus:
            View v = ctx.getCurrentFocus();
            if (v == null)
                v = new View(ctx);

            if (inputManager != null)
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including after the scanner activity closes.
        hideKeyboard(this);


    }

}
