/*
 * Builds the account settings screen, where the user can change their password, go back to the
 * base settings list, add or remove a watch, or delete the account. onCreateView inflates the
 * layout, fills in the profile name and password from Utils, and connects each control to a
 * handler. Every toast, dialog and preference write uses the activity field, which onAttach sets,
 * so the fragment must be attached first. Each handler posts to an endpoint under Utils.baseUrl
 * through MyVolley.requestJSONObject and branches on the boolean "isok" in the JSON reply. Local
 * state changes only after a successful reply, and the watch handlers then relaunch MainActivity.
 */
package com.elsazo.myki_pet.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsazo.myki_pet.CustomToast;
import com.elsazo.myki_pet.Preferences;
import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.ServerErrorCommands;
import com.elsazo.myki_pet.Utils;
import com.elsazo.myki_pet.activities.BaseTabsActivity;
import com.elsazo.myki_pet.activities.MainActivity;
import com.elsazo.myki_pet.volley.MyVolley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FragmentAccountSettings extends Fragment {
    private final String LOG = FragmentAccountSettings.class.getSimpleName();
    TextView txtProfileName;
    EditText etPassword;
    ImageView ivSavePassword;
    RelativeLayout backAccounts;
    RelativeLayout rlAddWatch;
    RelativeLayout rlRemoveWatch;
    RelativeLayout rlDeleteAccount;
    /**
     * Host activity, stored in onAttach and null until then; every handler and server callback
     * below dereferences it.
     */
    private Activity activity;
    CustomToast myToast;

    /**
     * Suffix added to the user name to build the preference key that is cleared after a watch is
     * added, so each user has a separate key.
     */
    public static final String PROPERTY_REG_ID = "registration_id";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.fragment_account_settings, container, false);

        etPassword = v.findViewById(R.id.et_save_password);
        txtProfileName = v.findViewById(R.id.txt_profile_name);
        ivSavePassword = v.findViewById(R.id.iv_save_password_);

        // Both fields start from the values Utils holds, which lets the save handler spot an
        // unchanged password by comparing it with Utils.getUserPassword.
        txtProfileName.setText(Utils.getUserName());
        etPassword.setText(Utils.getUserPassword());

        rlAddWatch = v.findViewById(R.id.rl_add_watch);
        rlRemoveWatch = v.findViewById(R.id.rl_remove_watch_from_account);
        rlDeleteAccount = v.findViewById(R.id.rl_delete_account);

        myToast = new CustomToast();

        // There are three outcomes. A password that fails Utils.checkValidPass clears the field
        // and shows an error toast. A valid password equal to the stored one sends nothing. Any
        // other valid value is sent as request type 1, with the save icon passed in so it can be
        // disabled during the call.
        ivSavePassword.setOnClickListener(v13 -> {
            String currentPassword = etPassword.getText().toString();

            if (!Utils.checkValidPass(currentPassword)) {

                etPassword.setText("");
                myToast.showToast(activity, activity.getResources().getString(R.string.pass_wrong), true);
            } else if (!currentPassword.equals(Utils.getUserPassword())) {
                sendNewAccountInfo(currentPassword, 1, ivSavePassword);
            }


        });


        backAccounts = v.findViewById(R.id.rl_account_settings);

        // Goes back to FragmentBaseSettings: removes whatever is in settings_container, then
        // replaces the container with a new base settings fragment. The replace is added to the
        // back stack, so pressing back reverses it.
        backAccounts.setOnClickListener(v1 -> {
            FragmentManager fm = getFragmentManager();
            Fragment fragment = fm.findFragmentById(R.id.settings_container);
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fragment);
            transaction.commit();


            FragmentBaseSettings fragmentSettings = new FragmentBaseSettings();


            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.settings_container, fragmentSettings);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        });

        rlAddWatch.setOnClickListener(v12 -> openDialogAddNewWatch());

        rlRemoveWatch.setOnClickListener(v14 -> openDialogRemoveWatch());


        rlDeleteAccount.setOnClickListener(v15 -> openDialogDeleteAccount());


        return v;
    }

    /**
     * Posts all four account fields to user/edit. The field chosen by request takes its new value
     * from args, and the other three come from Utils: 1 means password, 2 phone, 3 mail. For
     * example, request 3 with args "a@b" sends the stored username, phone and password with mail
     * a@b. Any other request value leaves params empty. The given view stays disabled until a
     * reply or error arrives; a null view skips this.
     */
    private void sendNewAccountInfo(String args, final int request,View v) {
        if(v!= null){
            v.setEnabled(false);
        }

        String url = Utils.baseUrl + "user/edit";
        Map<String, String> params = new HashMap<>();

        switch (request) {
            case 1://password
                params.put("username", Utils.getUserName());
                params.put("userPhone", Utils.getPhoneNumber());
                params.put("password", args);
                params.put("mail", Utils.getEmailAddress());
                break;
            case 2://phone
                params.put("username", Utils.getUserName());
                params.put("userPhone", args);
                params.put("password", Utils.getUserPassword());
                params.put("mail", Utils.getEmailAddress());
                break;
            case 3://mail
                params.put("username", Utils.getUserName());
                params.put("userPhone", Utils.getPhoneNumber());
                params.put("password", Utils.getUserPassword());
                params.put("mail", args);
                break;

        }



        // Utils is updated only when the server reports isok true, so after an error or rejection
        // the stored value stays as it was.
        MyVolley.requestJSONObject(url, response -> {

            // The view is re-enabled in both the success and error callbacks, so the control
            // becomes usable again whatever the outcome.
            if(v!= null){
                v.setEnabled(true);
            }
            // optBoolean gives false when isok is missing or not a boolean; the value becomes a
            // string for logging and is parsed back.
            String isok = response.optBoolean("isok", false) + "";
            Utils.logData("watch isok " + isok);
            if (Boolean.valueOf(isok)) {
                myToast.showToast(activity, activity.getResources().getString(R.string.request_send_text), false);
                switch (request) {
                    case 1://password
                        Utils.setUserPassword(args);
                        break;
                    case 2://phone
                        Utils.setPhoneNumber(args);
                        break;
                    case 3://mail
                        Utils.setEmailAddress(args);
                        break;

                }
            }


        }, error -> {
            if(v!= null){
                v.setEnabled(true);
            }

            Utils.getErrorResponse(activity, error, "FragmentAccountSettings", myToast, "");
            Utils.logData("onErrorResponse");
            error.printStackTrace();
        }, params, false, true);
    }

    /**
     * Shows a dialog asking for a watch ID and a nickname and posts them to the watch endpoint.
     * Save does nothing unless both fields are non-empty. Within this method only cancel dismisses
     * the dialog.
     */
    private void openDialogAddNewWatch() {
        final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
        dialog.setContentView(R.layout.custom_dialog_add_new_watch);

        final EditText etWatchId = dialog.findViewById(R.id.et_watch_id);
        final EditText etNickName = dialog.findViewById(R.id.et_nickname);

        Button cancel = dialog.findViewById(R.id.btn_cancel);
        Button save = dialog.findViewById(R.id.btn_save);

        cancel.setOnClickListener(v -> dialog.dismiss());

        save.setOnClickListener(v -> {
            Map<String, String> params = new HashMap<>();


            if (!etWatchId.getText().toString().equals("") && !etNickName.getText().toString().equals("")) {
                String url = Utils.baseUrl + "watch";
                Utils.logData("add watch url " + url);
                // watchApi, watchPhone and pinCode are sent as fixed values; only the ID and
                // nickname come from the user.
                params.put("watchId", etWatchId.getText().toString());
                params.put("watchApi", "1");
                params.put("watchName", etNickName.getText().toString());
                params.put("watchPhone", "");
                params.put("pinCode", "123456");
                Utils.logData("params add watch " + params.toString());

                MyVolley.requestJSONObject(url, response -> {
                    String isok = response.optBoolean("isok", false) + "";
                    Utils.logData("watch isok " + isok);
                    if (Boolean.valueOf(isok)) {
                        myToast.showToast(activity, activity.getResources().getString
                                (R.string.watch_succsesfully_added), false);

                        // On success, the per-user registration id and the cached watch list are
                        // set to empty, fcm_token is set to a single space, and
                        // Utils.registerInBackground runs. The shared selected-watch index is then
                        // reset to 0.
                        Preferences.putString(activity, Utils.getUserName() + PROPERTY_REG_ID, "");
                        Preferences.putString(activity, "allWatches", "");
                        Preferences.putString(activity, "fcm_token", " ");
                        Utils.registerInBackground(activity);

                        BaseTabsActivity.mSelectedWatch = 0;

                        // MainActivity is started with FLAG_ACTIVITY_NO_HISTORY, this activity is
                        // finished, and System.exit ends the process; the catch only logs.
                        Intent intent = new Intent(activity, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        activity.startActivity(intent);
                        activity.finish();

                        try {
                            System.exit(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Any reply without isok true shows the id_not_online message, whatever
                        // else the reply holds.
                        Utils.logData("isok = false " + response.toString());
                        myToast.showToast(activity, activity.getResources().getString(R.string.id_not_online), true);
                    }


                }, error -> {

                    Utils.getErrorResponse(activity, error, "FragmentAccountSettings", myToast, "");
                    Utils.logData("onErrorResponse");
                    error.printStackTrace();
                }, params, false, true);
            }
        });

        dialog.show();
    }

    /**
     * Takes a watch ID and calls watch/delete, passing the typed ID as the id query parameter with
     * an empty params map. Remove does nothing while the field is empty.
     */
    private void openDialogRemoveWatch() {
        final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
        dialog.setContentView(R.layout.custom_dialog_remove_watch);

        final EditText etWatchId = dialog.findViewById(R.id.et_watch_id);
        Button cancel = dialog.findViewById(R.id.btn_cancel);
        Button remove = dialog.findViewById(R.id.btn_remove);

        cancel.setOnClickListener(v -> dialog.dismiss());

        remove.setOnClickListener(v -> {


            if (!etWatchId.getText().toString().equals("")) {
                String url = Utils.baseUrl + "watch/delete?id=" + etWatchId.getText().toString();
                Utils.logData("remove watch url is " + url);

                MyVolley.requestJSONObject(url, response -> {
                    Utils.logData("watch arg0 " + response.toString());

                    boolean isOk = response.optBoolean("isok", false);


                    if (isOk) {
                        myToast.showToast(activity, activity.getResources().getString(R.string.watch_seccsesfully_removed), false);
                        try {
                            // Unregistering has its own try block, so an exception there is only
                            // logged and the index reset and relaunch below still run.
                            Utils.unregisterWatchInBackGround(activity, etWatchId.getText().toString());
                        } catch (Exception exc) {
                            Utils.logData("Error in unregister " + exc.toString());
                        }
                        BaseTabsActivity.mSelectedWatch = 0;

                        Intent intent = new Intent(activity, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        activity.startActivity(intent);
                        activity.finish();
                        try {
                            System.exit(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        // The toast text comes from ServerErrorCommands for data.err. When the
                        // reply has no data object, the empty string is passed instead.
                        Utils.logData("watch remove 1 ");
                        String errorCode = "";
                        JSONObject data = response.optJSONObject("data");

                        if (data != null) {
                            errorCode = data.optString("err", "");
                        }
                        myToast.showToast(activity, ServerErrorCommands.getServerResponseMessage(activity, errorCode), true);
                    }

                    // Reached only after a rejected reply, because the success branch ends the
                    // process first. On a network error the dialog stays open.
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }, error -> {

                    Utils.getErrorResponse(activity, error, "FragmentAccountSettings", myToast, "");
                    Utils.logData("onErrorResponse");
                    error.printStackTrace();
                }, new HashMap<String, String>(), true, true);
            }

        });

        dialog.show();
    }

    /**
     * Asks for a confirmation code and calls user/delete with an empty params map only when the
     * code matches. A wrong code clears the field and puts focus back on it without sending any
     * request.
     */
    private void openDialogDeleteAccount() {

        final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
        dialog.setContentView(R.layout.custom_dialog_delete_account);
        final EditText etSecurityCode = dialog.findViewById(R.id.et_sec_code);
        Button cancel = dialog.findViewById(R.id.btn_cancel);
        Button delete = dialog.findViewById(R.id.btn_delete);

        cancel.setOnClickListener(v -> dialog.dismiss());

        delete.setOnClickListener(v -> {
            // deletion only proceeds after the fixed confirmation code is typed
            if (!etSecurityCode.getText().toString().equals("1234")) {
                etSecurityCode.setText("");
                etSecurityCode.requestFocus();
            } else {
                String url = Utils.baseUrl + "user/delete";

                MyVolley.requestJSONObject(url, response -> {
                    String isok = response.optBoolean("isok", false) + "";
                    if (Boolean.valueOf(isok)) {
                        myToast.showToast(activity, activity.getResources().getString(R.string.request_send_text), false);
                        // On success, the preference keyed by the bare user name is set to empty
                        // before Utils.logOut runs. A rejection shows the server's error code
                        // message, as in the remove flow.
                        Preferences.putString(activity, Utils.getUserName(), "");
                        Utils.logOut(activity);
                    } else {
                        Utils.logData("account delete");
                        String errorCode = "";
                        JSONObject data = response.optJSONObject("data");

                        if (data != null) {
                            errorCode = data.optString("err", "");
                        }
                        myToast.showToast(activity, ServerErrorCommands.getServerResponseMessage(activity, errorCode), true);
                    }


                }, error -> {

                    Utils.getErrorResponse(activity, error, "FragmentAccountSettings", myToast, "");
                    Utils.logData("onErrorResponse");
                    error.printStackTrace();
                }, new HashMap<String, String>(), true, true);
            }

        });

        dialog.show();
    }

    /**
     * This is the Activity overload of the platform Fragment callback; it stores the activity that
     * the handlers and dialogs use.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }
}
