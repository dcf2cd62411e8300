/*
 * Builds the settings screen as a ListView with header rows (language, map type when not on
 * Huawei, account) and footer rows (terms, privacy policy) around the rows from fillData, and
 * sends each row tap, by the row's id, to a dialog. Most dialogs collect a choice and then write
 * it to Preferences, pass it to Utils.sendNewSettings, or send a MyVolley request whose success
 * callback updates the shared BaseTabsActivity.info and the static settingsAdapter. onAttach must
 * run before onCreateView, because the view setup and every dialog use the stored activity.
 * BaseTabsActivity.info must also be present, or onCreateView hands off to MainActivity. A full
 * reset chains resetSettings into getNewDataAndRefreshUI, and both share the progress dialog field
 * pd. Both a reset and a language change end in updateTexts, which rebuilds the rows and the
 * adapter.
 */
package com.elsazo.myki_pet.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.allterco.tcpp.TCAndPP;
import com.elsazo.myki_pet.CustomToast;
import com.elsazo.myki_pet.Preferences;
import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.Utils;
import com.elsazo.myki_pet.activities.BaseTabsActivity;
import com.elsazo.myki_pet.activities.MainActivity;
import com.elsazo.myki_pet.activities.SettingsActivity;
import com.elsazo.myki_pet.adapters.InervalsAdapter;
import com.elsazo.myki_pet.adapters.LvSettingsAdapter;
import com.elsazo.myki_pet.items.ItemAlarm;
import com.elsazo.myki_pet.items.ItemLanguages;
import com.elsazo.myki_pet.items.ItemSettings;
import com.elsazo.myki_pet.volley.MyVolley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentBaseSettings extends Fragment {
    /**
     * Tag passed to Log calls and to Utils.getErrorResponse so this screen's messages can be told
     * apart.
     */
    private final String LOG = "FragmentBaseSettings";
    /**
     * Root view inflated in onCreateView; the tutorial row's listener also reads its Context to
     * reach the hosting activity.
     */
    View v;
    /**
     * Progress dialog shared between resetSettings and getNewDataAndRefreshUI; each response path
     * in either method dismisses it if it is still showing.
     */
    Dialog pd;
    ListView lv;
    CustomToast myToast;
    /**
     * Index of the highlighted interval row, 0 to 4, in the order of getIntervals; it is static
     * and public, so code outside this class can read it while the dialog is open.
     */
    public static int mSelectedInterval;
    ViewGroup headerLanguage, headerPP,headerTC, headerTutorial, headerAccount, headerMap;
    private TextView txtSelectTCPP;
    TextView txtSelectLanguage;
    private Activity activity;
    /**
     * Seven day flags for the do-not-disturb dialog, rebuilt each time that dialog opens and
     * toggled by the day buttons.
     */
    ItemAlarm item;
    /**
     * Rows currently shown by the list; the item click handler indexes into it, so it must stay
     * the same list the adapter was given.
     */
    ArrayList<ItemSettings> list;
    /**
     * Static so that callbacks, and code outside this class, can call notifyDataSetChanged on it;
     * updateTexts replaces it with a new instance.
     */
    public static LvSettingsAdapter settingsAdapter;
    public static ArrayList<ItemLanguages> listLanguages;
    /**
     * Label chosen in the interval dialog; an empty value means the user made no choice, and
     * confirming then sends nothing.
     */
    String selectedIntervl = "";
    /**
     * Language name highlighted by LanguagesAdapter and sent on save; openDialogLanguages seeds it
     * from the watch info.
     */
    String selectedLanguage = "";
    RelativeLayout rlAccountSettings;
    private ImageView ivMapNormal;
    private ImageView ivMapSatelite;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Headers are added in a fixed order (language, then map when shown, then account), so the
        // header count is 2 on Huawei and 3 otherwise; the click handler subtracts that count.
        v = inflater.inflate(R.layout.fragment_base_settinsgs, container, false);
        lv = v.findViewById(R.id.lv_settings);
        addSelectLanguageHeader(inflater);
        if (!Utils.isHuawei()) addMapHeader(inflater);
        addAccountHeader(inflater);
        list = fillData();
        // The static adapter is built from the list just created so that the position math in
        // setAdapter lines up with these rows.
        settingsAdapter = new LvSettingsAdapter(activity, R.layout.item_settings_lv, list);
        lv.setAdapter(settingsAdapter);
        setAdapter();

        // Without watch info the screen cannot be built, so the user is sent to MainActivity and
        // this activity is finished; returning null leaves the fragment with no view.
        if (BaseTabsActivity.info == null) {
            Utils.logData("info is null");
            Intent i = new Intent(activity, MainActivity.class);
            startActivity(i);
            activity.finish();
            return null;
        }

        myToast = new CustomToast();
        // Terms is added before privacy policy, so terms shows first in the footer and the shared
        // txtSelectTCPP field ends up pointing at the privacy row.
        addTCHeader(inflater);
        addPPHeader(inflater);
        return v;
    }

    private void addAccountHeader(LayoutInflater inflater) {
        // The account row is added as a non-selectable header, so taps reach only its own click
        // listener and not the list's item click handler.
        headerAccount = (ViewGroup) inflater.inflate(R.layout.settings_account_item, lv, false);
        lv.addHeaderView(headerAccount, null, false);
        rlAccountSettings = headerAccount.findViewById(R.id.rl_account_settings);
        // Opens account settings in place of this fragment inside settings_container;
        // addToBackStack lets Back return to this list.
        rlAccountSettings.setOnClickListener(view -> {
            getFragmentManager();
            FragmentAccountSettings fragment_settings = new FragmentAccountSettings();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.settings_container, fragment_settings);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        });
    }

    private void addSelectLanguageHeader(LayoutInflater inflater) {
        // Builds the language header; its text view is kept in txtSelectLanguage so the save step
        // in openDialogLanguages can reset its label.
        headerLanguage = (ViewGroup) inflater.inflate(R.layout.settings_select_language, lv, false);
        txtSelectLanguage = headerLanguage.findViewById(R.id.txt_select_language);
        lv.addHeaderView(headerLanguage, null, false);
        txtSelectLanguage.setOnClickListener(view -> openDialogLanguages());
    }

    /**
     * Builds a footer that resets tooltip counters and then goes back; it reassigns
     * txtSelectLanguage, so after it runs that field refers to this row and not to the language
     * header.
     */
    private void addReplayTutorialHeader(LayoutInflater inflater) {
        headerTutorial = (ViewGroup) inflater.inflate(R.layout.settings_tcpp, lv, false);
        txtSelectLanguage = headerTutorial.findViewById(R.id.txt_select_language);
        txtSelectLanguage.setText(R.string.replay_tooltips);
        lv.addFooterView(headerTutorial, null, false);
        txtSelectLanguage.setOnClickListener(view -> {
            // Setting each of the four tooltip counters back to 1 is what makes those hints show
            // again.
            Preferences.putInt(v.getContext(), "tooltipcount_main",1);
            Preferences.putInt(v.getContext(), "tooltipcount_map_path",1);
            Preferences.putInt(v.getContext(), "tooltipcount_paw",1);
            Preferences.putInt(v.getContext(), "tooltipcount_map_zones",1);
            try {
                // Setting refreshOnBack before the simulated back press lets SettingsActivity act
                // on the change when it returns; if the context is not a SettingsActivity the cast
                // throws and the exception is only printed.
                SettingsActivity.refreshOnBack = true;
                // click on the back button
                SettingsActivity settingsAct = (SettingsActivity) v.getContext();
                View ivGoBack = settingsAct.findViewById(R.id.iv_goBack_settings);
                ivGoBack.performClick();
            } catch (Exception e) {
                e.printStackTrace();
                }
        });
    }

    private void addPPHeader(LayoutInflater inflater) {
        // Both the privacy and terms rows reuse the settings_tcpp layout and its
        // txt_select_language id, so the label text is the only thing that tells them apart.
        headerPP = (ViewGroup) inflater.inflate(R.layout.settings_tcpp, lv, false);
        txtSelectTCPP = headerPP.findViewById(R.id.txt_select_language);
        txtSelectTCPP.setText(R.string.privacy_policy);
        lv.addFooterView(headerPP, null, false);
        // The stored "language" preference, lowercased, with an empty string if it was never set,
        // is passed to TCAndPP along with the user name.
        txtSelectTCPP.setOnClickListener(view -> new TCAndPP().readPP(getActivity(),Utils.getUserName(), Preferences.getString(getActivity(), "language", "").toLowerCase()));

    }

    private void addTCHeader(LayoutInflater inflater) {
        headerTC = (ViewGroup) inflater.inflate(R.layout.settings_tcpp, lv, false);
        txtSelectTCPP = headerTC.findViewById(R.id.txt_select_language);
        txtSelectTCPP.setText(R.string.terms_conditions);
        lv.addFooterView(headerTC, null, false);
        txtSelectTCPP.setOnClickListener(view -> new TCAndPP().readTC(getActivity(),Utils.getUserName(), Preferences.getString(getActivity(), "language", "").toLowerCase()));

    }

    private void addMapHeader(LayoutInflater inflater) {
        // Builds the map type switch; preference map_type is 1 for normal and 2 for satellite, and
        // the gray background marks the selected side.
        headerMap = (ViewGroup) inflater.inflate(R.layout.setting_select_map_type, lv, false);
        lv.addHeaderView(headerMap, null, false);
        ivMapNormal = headerMap.findViewById(R.id.iv_map_normal);
        ivMapSatelite = headerMap.findViewById(R.id.iv_map_satelite);

        // A missing preference counts as 1 (normal); any stored value other than 1 shows satellite
        // as selected.
        if (Preferences.getInt(activity,"map_type",1) == 1) {
            ivMapNormal.setBackgroundResource(R.drawable.round_shape_gray);
            ivMapSatelite.setBackgroundResource(R.drawable.round_shape_right_white);
        } else {
            ivMapNormal.setBackgroundResource(R.drawable.round_shape_left_white);
            ivMapSatelite.setBackgroundResource(R.drawable.round_shape_gray);
        }

        // Each side writes its value at once and repaints both halves, so the preference and the
        // look always change together.
        ivMapNormal.setOnClickListener(view -> {
            Preferences.putInt(activity,"map_type",1);
            ivMapNormal.setBackgroundResource(R.drawable.round_shape_gray);
            ivMapSatelite.setBackgroundResource(R.drawable.round_shape_right_white);
        });
        ivMapSatelite.setOnClickListener(view -> {
            Preferences.putInt(activity,"map_type",2);
            ivMapNormal.setBackgroundResource(R.drawable.round_shape_left_white);
            ivMapSatelite.setBackgroundResource(R.drawable.round_shape_gray);
        });
    }


    private void setAdapter() {
        // item ids are the ones assigned in fillData()
        lv.setOnItemClickListener((parent, view, position, id) -> {
            // Headers shift list positions, so the header count is subtracted before indexing
            // list. Example with three headers: a tap at position 4 gives index 1, the log-out row
            // with id 1, which opens the log-out confirmation. The switch keys on row ids, not
            // positions, so reordering fillData does not change which dialog opens.
            switch (list.get(position-lv.getHeaderViewsCount()).getId()) {
                case 1:
                    openDialogConfirmLogOut();

                    break;
                case 3:
                    openDialogWatchInfo();
                    break;

                case 9:
                    openDialogWatchTurnOff();
                    break;
                case 10:
                    openDialogFabricSettings();
                    break;
                case 11:
                    openDialogBatterySaveMode();
                    break;
                case 12:
                    openDialogDNDMode();
                    break;
                case 13:
                    openDialogAutoCallMode();
                    break;

                case 14:
                    openDialogPushNotifications();
                    break;
                case 15:
                    // Mail notifications need an email on the account; with an empty address a
                    // toast explains why, and no dialog is shown.
                    if(!Utils.getEmailAddress().equals("")) {
                        openDialogMailNotifications();
                    } else {
                        myToast.showToast(activity, activity.getResources().getString(R.string.no_email), true);
                    }
                    break;


                case 5:
                    openDialogUpdateInterval();
                    break;

            }
        });
    }

    private void openDialogFabricSettings() {
        // Asks for a code before a full reset; only text equal to the fixed string in the check
        // moves on to resetSettings.
        final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
        dialog.setContentView(R.layout.custom_dialog_fabric_settings);
        final EditText etSecCode = dialog.findViewById(R.id.et_sec_code);
        Button btnReject = dialog.findViewById(R.id.btn_cancel);
        btnReject.setOnClickListener(v -> dialog.dismiss());
        Button btnConfirm = dialog.findViewById(R.id.btn_delete);
        btnConfirm.setOnClickListener(v -> {
            // On a mismatch the field is cleared and focused again while the dialog stays open, so
            // the user can retry or cancel.
            if (!etSecCode.getText().toString().equals("1234")) {
                etSecCode.setText("");
                etSecCode.requestFocus();
            } else {
                dialog.dismiss();
                resetSettings();
            }
        });
        dialog.show();
    }

    private void openDialogWatchTurnOff() {
        // Confirming dismisses the dialog first and then sends the power-off request; the only
        // feedback is the toast shown on success.
        final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
        dialog.setContentView(R.layout.custom_dialog_watch_turn_off);
        Button btnReject = dialog.findViewById(R.id.btn_cancel);
        btnReject.setOnClickListener(v -> dialog.dismiss());
        Button btnConfirm = dialog.findViewById(R.id.btn_turn_off);
        btnConfirm.setOnClickListener(v -> {
            dialog.dismiss();
            saveTurnOff();
        });
        dialog.show();
    }

    private void openDialogWatchInfo() {
        final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
        dialog.setContentView(R.layout.custom_dialog_tracker_info);
        // The watch id is shown in a plain TextView so that it is displayed but not edited, and it
        // is sent back unchanged with the new name.
        final TextView etWatchID = dialog.findViewById(R.id.et_watch_id);
        etWatchID.setText(Utils.getWatchId());
        final EditText etNickname = dialog.findViewById(R.id.et_nickname);
        etNickname.setText(Utils.getWatchNickname());
        Button btnReject = dialog.findViewById(R.id.btn_cancel);
        btnReject.setOnClickListener(v -> dialog.dismiss());
        Button btnConfirm = dialog.findViewById(R.id.btn_save);
        btnConfirm.setOnClickListener(v -> {
            dialog.dismiss();
            // The dialog closes either way, but a request is sent only when the nickname text
            // differs from the cached one.
            if (!etNickname.getText().toString().equals(Utils.getWatchNickname())) {
                saveWatchInfo(etWatchID.getText().toString(), etNickname.getText().toString());
            }
        });
        dialog.show();
    }

    private void openDialogUpdateInterval() {
        final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
        dialog.setContentView(R.layout.custom_dialog_interval);
        // Maps the current interval in seconds to a row index: 60 gives 0, 300 gives 1, 600 gives
        // 2, 1800 gives 3, 3600 gives 4. Any other value leaves mSelectedInterval as it was.
        if (BaseTabsActivity.info.getInterval() == 60) {
            mSelectedInterval = 0;
        } else if (BaseTabsActivity.info.getInterval() == 300) {
            mSelectedInterval = 1;
        } else if (BaseTabsActivity.info.getInterval() == 600) {
            mSelectedInterval = 2;
        } else if (BaseTabsActivity.info.getInterval() == 1800) {
            mSelectedInterval = 3;
        }else if (BaseTabsActivity.info.getInterval() == 3600) {
            mSelectedInterval = 4;
        }
        // Clearing the choice on each open means pressing OK without tapping a row sends nothing.
        selectedIntervl = "";


        ListView lvIntervals = dialog.findViewById(R.id.lv_dialog_intervals);

        final ArrayList<String> listIntervals = getIntervals();
        // The adapter is given the dialog layout as its resource id and the labels from
        // getIntervals.
        final InervalsAdapter intervalsAdapter = new InervalsAdapter(activity, R.layout.custom_dialog_interval, listIntervals);
        lvIntervals.setAdapter(intervalsAdapter);
        lvIntervals.setOnItemClickListener((parent, view, position, id) -> {
            // Stores the tapped index and label; the label is later matched against fixed strings,
            // so it must equal a getIntervals entry exactly.
            mSelectedInterval = position;
            intervalsAdapter.notifyDataSetChanged();
            selectedIntervl = listIntervals.get(position);
        });

        Button btnReject = dialog.findViewById(R.id.btn_cancel);
        btnReject.setOnClickListener(v -> dialog.dismiss());
        Button btnConfirm = dialog.findViewById(R.id.btn_ok);
        btnConfirm.setOnClickListener(v -> {
            dialog.dismiss();
            // Each label is turned back into seconds, and changeInterval runs only when that
            // differs from the stored interval. Example: stored 300, user picks "10 Minutes", 600
            // differs from 300, so changeInterval(600) is sent. Picking "5 Minutes" in the same
            // case sends nothing.
            if (!selectedIntervl.equals("")) {
                if (selectedIntervl.equals("1 Minute")) {
                    if (BaseTabsActivity.info.getInterval() != 60) {
                        changeInterval(60);
                    }
                } else if (selectedIntervl.equalsIgnoreCase("5 Minutes")) {
                    if (BaseTabsActivity.info.getInterval() != 300) {
                        changeInterval(300);
                    }
                } else if (selectedIntervl.equalsIgnoreCase("10 Minutes")) {
                    if (BaseTabsActivity.info.getInterval() != 600) {
                        changeInterval(600);
                    }
                } else if (selectedIntervl.equalsIgnoreCase("30 Minutes")) {
                    if (BaseTabsActivity.info.getInterval() != 1800) {
                        changeInterval(1800);
                    }
                }else if (selectedIntervl.equalsIgnoreCase("1 Hour")) {
                    if (BaseTabsActivity.info.getInterval() != 3600) {
                        changeInterval(3600);
                    }
                }
            }

        });
        dialog.show();
    }

    private void openDialogBatterySaveMode() {
        final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
        // Shares custom_dialog_modes with the auto-answer dialog; the reject button and its
        // divider are hidden by default in that layout and are shown here.
        dialog.setContentView(R.layout.custom_dialog_modes);
        TextView title = dialog.findViewById(R.id.txt_dialog_title);
        title.setText(activity.getResources().getString(R.string.low_battery_mode_title));
        TextView description = dialog.findViewById(R.id.txt_mode_description);
        description.setText(activity.getResources().getString(R.string.low_battery_mode_desc));
        Button btnReject = dialog.findViewById(R.id.btn_reject);
        btnReject.setVisibility(View.VISIBLE);
        View vDevider2 = dialog.findViewById(R.id.v_devider2);
        vDevider2.setVisibility(View.VISIBLE);
        // Reject actively sends 0, turning the mode off, rather than just closing the dialog.
        btnReject.setOnClickListener(v -> {
            Utils.sendNewSettings(activity, "battery_save_mode", String.valueOf(0));
            dialog.dismiss();
        });
        Button btnConfirm = dialog.findViewById(R.id.btn_ok);
        btnConfirm.setText(activity.getResources().getString(R.string.activate));
        btnConfirm.setOnClickListener(v -> {
            // Activate sends 1 and then redraws the settings rows.
            Utils.sendNewSettings(activity, "battery_save_mode", String.valueOf(1));
            settingsAdapter.notifyDataSetChanged();
            dialog.dismiss();
        });
        dialog.show();
    }

    private void openDialogDNDMode() {
        final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
        dialog.setContentView(R.layout.custom_layout_mode_not_disturb);
        TextView title = dialog.findViewById(R.id.txt_dialog_title);
        title.setText(activity.getResources().getString(R.string.do_not_disturb_mode_title));
        // The active window is expected as "HH:mm-HH:mm". Without a dash, parts[1] throws, both
        // ends fall back to empty, and the pickers keep their own defaults.
        String dndTime = BaseTabsActivity.info.getDndMode().getTimeActive();
        String timeFrom = "";
        String timeTo = "";
        try {
            String[] parts = dndTime.split("-");
            timeFrom = parts[0];
            timeTo = parts[1];
        } catch (Exception e) {
            Log.e(LOG,e.toString());
            timeTo = "";
            timeFrom = "";
        }
        Log.i(LOG,"Dnd mode From " + timeFrom);
        Log.i(LOG,"Dnd mode to " + timeTo);
        final TimePicker numberPickerFrom = dialog.findViewById(R.id.numberPickerFrom);
        numberPickerFrom.setIs24HourView(true);
        // Each end is split on ':' into hour and minute; a badly formed value is caught and leaves
        // that picker unchanged.
        if (!timeFrom.equals("")) {
            try {
                String[] parts = timeFrom.split(":");
                String hour = parts[0];
                String minute = parts[1];
                numberPickerFrom.setCurrentHour(Integer.parseInt(hour));
                numberPickerFrom.setCurrentMinute(Integer.parseInt(minute));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        final TimePicker numberPickerTo = dialog.findViewById(R.id.numberPickerTo);
        numberPickerTo.setIs24HourView(true);
        if (!timeTo.equals("")) {
            try {
                String[] parts = timeTo.split(":");
                String hour = parts[0];
                String minute = parts[1];
                numberPickerTo.setCurrentHour(Integer.parseInt(hour));
                numberPickerTo.setCurrentMinute(Integer.parseInt(minute));
            } catch (Exception e) {
            }
        }
        // Day flags are a seven-character string from Monday to Sunday, each '1' for on or '0' for
        // off, such as "1111100" for weekdays only.
        String days_selected = BaseTabsActivity.info.getDndMode().getDaysActive();
        item = new ItemAlarm();
        try {
            Character[] charActiveDays = Utils.toCharacterArray(days_selected);
            // The log line reads all seven characters before any setter runs, so a string shorter
            // than seven throws here, and item keeps its default flags.
            Utils.logData("dnd mode days1 " + charActiveDays[0] + "" + charActiveDays[1] + "" + charActiveDays[2] + "" + charActiveDays[3] + "" +
                    charActiveDays[4] + "" + charActiveDays[5] + "" + charActiveDays[6] + "");
            // Character.getNumericValue turns '1' into 1 and '0' into 0; other characters give
            // values the buttons below treat as off.
            item.setMon(Character.getNumericValue(charActiveDays[0]));
            item.setTue(Character.getNumericValue(charActiveDays[1]));
            item.setWed(Character.getNumericValue(charActiveDays[2]));
            item.setThu(Character.getNumericValue(charActiveDays[3]));
            item.setFri(Character.getNumericValue(charActiveDays[4]));
            item.setSat(Character.getNumericValue(charActiveDays[5]));
            item.setSun(Character.getNumericValue(charActiveDays[6]));
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Button btnMon = dialog.findViewById(R.id.btn_day_mon);
        // Pink marks an active day and gray an inactive one; each day button follows the same
        // pattern of setting its initial color from item and then flipping the flag and color on
        // tap.
        if (item.getMon() == 1) {
            btnMon.setBackgroundResource(R.drawable.round_shape_light_pink);
        } else {
            btnMon.setBackgroundResource(R.drawable.round_shape_light_gray);
        }
        btnMon.setOnClickListener(view -> {
            // Toggling maps 1 to 0 and anything else to 1, so a day that started with an
            // unexpected value becomes active on its first tap.
            item.setMon(item.getMon() == 1 ? 0 : 1);
            if (item.getMon() == 1) {
                btnMon.setBackgroundResource(R.drawable.round_shape_light_pink);
            } else {
                btnMon.setBackgroundResource(R.drawable.round_shape_light_gray);
            }
        });
        final Button btnTue = dialog.findViewById(R.id.btn_day_tue);
        if (item.getTue() == 1) {
            btnTue.setBackgroundResource(R.drawable.round_shape_light_pink);
        } else {
            btnTue.setBackgroundResource(R.drawable.round_shape_light_gray);
        }
        btnTue.setOnClickListener(view -> {
            item.setTue(item.getTue() == 1 ? 0 : 1);
            if (item.getTue() == 1) {
                btnTue.setBackgroundResource(R.drawable.round_shape_light_pink);
            } else {
                btnTue.setBackgroundResource(R.drawable.round_shape_light_gray);
            }
        });
        final Button btnWed = dialog.findViewById(R.id.btn_day_wed);
        if (item.getWed() == 1) {
            btnWed.setBackgroundResource(R.drawable.round_shape_light_pink);
        } else {
            btnWed.setBackgroundResource(R.drawable.round_shape_light_gray);
        }
        btnWed.setOnClickListener(view -> {
            item.setWed(item.getWed() == 1 ? 0 : 1);
            if (item.getWed() == 1) {
                btnWed.setBackgroundResource(R.drawable.round_shape_light_pink);
            } else {
                btnWed.setBackgroundResource(R.drawable.round_shape_light_gray);
            }
        });
        final Button btnThu = dialog.findViewById(R.id.btn_day_thu);
        if (item.getThu() == 1) {
            btnThu.setBackgroundResource(R.drawable.round_shape_light_pink);
        } else {
            btnThu.setBackgroundResource(R.drawable.round_shape_light_gray);
        }
        btnThu.setOnClickListener(view -> {
            item.setThu(item.getThu() == 1 ? 0 : 1);
            if (item.getThu() == 1) {
                btnThu.setBackgroundResource(R.drawable.round_shape_light_pink);
            } else {
                btnThu.setBackgroundResource(R.drawable.round_shape_light_gray);
            }
        });
        final Button btnFri = dialog.findViewById(R.id.btn_day_fri);
        if (item.getFri() == 1) {
            btnFri.setBackgroundResource(R.drawable.round_shape_light_pink);
        } else {
            btnFri.setBackgroundResource(R.drawable.round_shape_light_gray);
        }
        btnFri.setOnClickListener(view -> {
            item.setFri(item.getFri() == 1 ? 0 : 1);
            if (item.getFri() == 1) {
                btnFri.setBackgroundResource(R.drawable.round_shape_light_pink);
            } else {
                btnFri.setBackgroundResource(R.drawable.round_shape_light_gray);
            }
        });
        final Button btnSat = dialog.findViewById(R.id.btn_day_sat);
        if (item.getSat() == 1) {
            btnSat.setBackgroundResource(R.drawable.round_shape_light_pink);
        } else {
            btnSat.setBackgroundResource(R.drawable.round_shape_light_gray);
        }
        btnSat.setOnClickListener(view -> {
            item.setSat(item.getSat() == 1 ? 0 : 1);
            if (item.getSat() == 1) {
                btnSat.setBackgroundResource(R.drawable.round_shape_light_pink);
            } else {
                btnSat.setBackgroundResource(R.drawable.round_shape_light_gray);
            }
        });

        final Button btnSun = dialog.findViewById(R.id.btn_day_sun);
        if (item.getSun() == 1) {
            btnSun.setBackgroundResource(R.drawable.round_shape_light_pink);
        } else {
            btnSun.setBackgroundResource(R.drawable.round_shape_light_gray);
        }
        btnSun.setOnClickListener(view -> {
            item.setSun(item.getSun() == 1 ? 0 : 1);
            if (item.getSun() == 1) {
                btnSun.setBackgroundResource(R.drawable.round_shape_light_pink);
            } else {
                btnSun.setBackgroundResource(R.drawable.round_shape_light_gray);
            }
        });
        Button btnActivate = dialog.findViewById(R.id.btn_activate);
        btnActivate.setText(activity.getResources().getString(R.string.activate));
        btnActivate.setOnClickListener(v -> {
            JSONObject dnd = new JSONObject();
            // Rebuilds the day string in the same Monday-to-Sunday order it was read in, so "dow"
            // round-trips the format read from getDaysActive.
            String daysString = item.getMon() + "" + item.getTue() + "" + item.getWed() + "" + item.getThu() + "" + item.getFri()
                    + "" + item.getSat() + "" + item.getSun();
            Utils.logData("selected days for dnd mode are: " + daysString);
            try {
                dnd.put("dow",daysString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String activeTime = "";
            // Dividing by 10 gives 0 only for values 0 to 9, which get a leading zero. Example:
            // 7:05 to 22:30 becomes "07:05-22:30", the same shape the dialog parses when it opens.
            if(numberPickerFrom.getCurrentHour() / 10 == 0){
                activeTime = "0" + numberPickerFrom.getCurrentHour();
            } else {
                activeTime = numberPickerFrom.getCurrentHour()+"";
            }
            if(numberPickerFrom.getCurrentMinute() / 10 == 0){
                activeTime = activeTime + ":0" + numberPickerFrom.getCurrentMinute();
            } else {
                activeTime = activeTime + ":" + numberPickerFrom.getCurrentMinute()+"";
            }

            if(numberPickerTo.getCurrentHour() / 10 == 0){
                activeTime = activeTime + "-0" + numberPickerTo.getCurrentHour();
            } else {
                activeTime = activeTime + "-" + numberPickerTo.getCurrentHour() + "";
            }
            if(numberPickerTo.getCurrentMinute()/ 10 == 0){
                activeTime = activeTime + ":0" + numberPickerTo.getCurrentMinute();
            } else {
                activeTime = activeTime + ":" + numberPickerTo.getCurrentMinute();
            }
            Utils.logData("selected active time for dnd mode is: "+activeTime);
            try {
                dnd.put("time",activeTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Status "1" marks the window as active; the deactivate button builds the same
                // object with "0", so the days and times chosen are kept in both cases.
                dnd.put("status","1");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The JSON object is sent as a string under the "dnd" key through
            // Utils.sendNewSettings.
            Utils.sendNewSettings(activity, "dnd", dnd.toString());
            dialog.dismiss();
        });
        Button btnDeactivate = dialog.findViewById(R.id.btn_deactivate);

        btnDeactivate.setText(activity.getResources().getString(R.string.deactivate));

        // Mirrors activate field for field except for status "0" and the list refresh afterwards.
        btnDeactivate.setOnClickListener(v -> {
            JSONObject dnd = new JSONObject();
            String daysString = item.getMon() + "" + item.getTue() + "" + item.getWed() + "" + item.getThu() + "" + item.getFri()
                    + "" + item.getSat() + "" + item.getSun();
            Utils.logData("selected days for dnd mode are: " + daysString);
            try {
                dnd.put("dow",daysString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String activeTime = "";
            if(numberPickerFrom.getCurrentHour() / 10 == 0){
                activeTime = "0" + numberPickerFrom.getCurrentHour();
            } else {
                activeTime = numberPickerFrom.getCurrentHour()+"";
            }
            if(numberPickerFrom.getCurrentMinute() / 10 == 0){
                activeTime = activeTime + ":0" + numberPickerFrom.getCurrentMinute();
            } else {
                activeTime = activeTime + ":" + numberPickerFrom.getCurrentMinute()+"";
            }

            if(numberPickerTo.getCurrentHour() / 10 == 0){
                activeTime = activeTime + "-0" + numberPickerTo.getCurrentHour();
            } else {
                activeTime = activeTime + "-" + numberPickerTo.getCurrentHour() + "";
            }
            if(numberPickerTo.getCurrentMinute()/ 10 == 0){
                activeTime = activeTime + ":0" + numberPickerTo.getCurrentMinute();
            } else {
                activeTime = activeTime + ":" + numberPickerTo.getCurrentMinute();
            }
            Utils.logData("selected active time for dnd mode is: "+activeTime);
            try {
                dnd.put("time",activeTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                dnd.put("status","0");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Utils.sendNewSettings(activity, "dnd", dnd.toString());
            settingsAdapter.notifyDataSetChanged();
            dialog.dismiss();
        });
        dialog.show();
    }

    private void openDialogAutoCallMode() {
        final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
        // Reuses the modes layout with auto-answer text; both buttons go through
        // sendAutoAnswerCommand, which updates local state only after the server confirms.
        dialog.setContentView(R.layout.custom_dialog_modes);
        TextView title = dialog.findViewById(R.id.txt_dialog_title);
        title.setText(activity.getResources().getString(R.string.auto_answer_mode_title));
        TextView description = dialog.findViewById(R.id.txt_mode_description);
        description.setText(activity.getResources().getString(R.string.auto_answer_mode_desc));
        Button btnReject = dialog.findViewById(R.id.btn_reject);
        btnReject.setVisibility(View.VISIBLE);
        View vDevider2 = dialog.findViewById(R.id.v_devider2);
        vDevider2.setVisibility(View.VISIBLE);
        btnReject.setOnClickListener(v -> {
            sendAutoAnswerCommand(0);
            dialog.dismiss();
        });
        Button btnConfirm = dialog.findViewById(R.id.btn_ok);
        btnConfirm.setText(activity.getResources().getString(R.string.activate));
        btnConfirm.setOnClickListener(v -> {
            sendAutoAnswerCommand(1);
            dialog.dismiss();
        });
        dialog.show();
    }

    private void openDialogPushNotifications() {
        final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
        dialog.setContentView(R.layout.custom_dialog_notifications);
        // Push settings are a nine-character flag string kept in Preferences; when nothing is
        // stored, the default turns all nine on.
        String notificationsSettings = Preferences.getString(activity,"notifications_settings","111111111");
        // Positions in this list match positions in the flag string. Null entries hold slots for
        // flags that have no toggle in this dialog, so every toggle lines up with its character.
        List<ToggleButton> listButtons = new ArrayList();
        listButtons.add(null);
        listButtons.add(dialog.findViewById(R.id.tb_low_battery));
        listButtons.add(null);
        listButtons.add(null);
        listButtons.add(null);
        listButtons.add(dialog.findViewById(R.id.tb_safe_zone_leave));
        listButtons.add(dialog.findViewById(R.id.tb_safe_zone_enter));
        listButtons.add(null);
        listButtons.add(dialog.findViewById(R.id.tb_battery_saving));
        for (int i=0;i<listButtons.size(); i++) {
            if (listButtons.get(i) != null) {
                char state = '1';
                try {
                    // A string shorter than the slot index throws, and state stays '1', so missing
                    // flags show as on.
                    state = notificationsSettings.charAt(i);
                } catch (Exception e) {
                }
                if (state == '1') {
                    listButtons.get(i).setChecked(true);
                }else {
                    listButtons.get(i).setChecked(false);
                }
            }
        }

        Button btnReject = dialog.findViewById(R.id.btn_cancel);
        btnReject.setVisibility(View.VISIBLE);
        btnReject.setOnClickListener(v -> dialog.dismiss());
        Button btnConfirm = dialog.findViewById(R.id.btn_save);
        btnConfirm.setOnClickListener(v -> {
            // Null slots are always written as '0'. Example: from "111111111", turning off only
            // low battery saves "000001101": slots 0, 2, 3, 4 and 7 are null, slot 1 is off, and
            // slots 5, 6 and 8 stay on.
            String newNotificationsSettings = "";
            for (int i=0;i<listButtons.size(); i++) {
                if (listButtons.get(i) == null) {
                    newNotificationsSettings = newNotificationsSettings + "0";
                } else {
                    if (listButtons.get(i).isChecked()) {
                        newNotificationsSettings = newNotificationsSettings + "1";
                    } else {
                        newNotificationsSettings = newNotificationsSettings + "0";
                    }
                }
            }
            Log.i(LOG,"new notification settings are " + newNotificationsSettings);
            Preferences.putString(activity,"notifications_settings",newNotificationsSettings);
            myToast.showToast(activity, activity.getResources().getString(R.string.request_send_text), false);
            // The stored fcm_token is overwritten with a single space before registerInBackground
            // is called with the activity.
            Preferences.putString(activity, "fcm_token", " ");
            Utils.registerInBackground(activity);
            dialog.dismiss();
        });
        dialog.show();
    }

    private void openDialogMailNotifications() {
        final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
        dialog.setContentView(R.layout.custom_dialog_notifications);
        TextView dialogTitle = dialog.findViewById(R.id.txt_dialog_title);
        dialogTitle.setText(activity.getResources().getString(R.string.mail_notifications));
        // Mail flags use the same nine-slot layout as push flags but come from the watch info
        // instead of Preferences.
        String notificationsSettings = BaseTabsActivity.info.getMailNotifications();

        Log.i(LOG, "notificationsSettings: " + notificationsSettings);
        List<ToggleButton> listButtons = new ArrayList();
        listButtons.add(null);
        listButtons.add(dialog.findViewById(R.id.tb_low_battery));
        listButtons.add(null);
        listButtons.add(null);
        listButtons.add(null);
        listButtons.add(dialog.findViewById(R.id.tb_safe_zone_leave));
        listButtons.add(dialog.findViewById(R.id.tb_safe_zone_enter));
        listButtons.add(null);
        listButtons.add(dialog.findViewById(R.id.tb_battery_saving));
        for (int i=0;i<listButtons.size(); i++) {
            if (listButtons.get(i) != null) {
                // Unlike the push dialog, missing flags default to '0' here; a null settings
                // string also throws inside the try, so every toggle shows as off.
                char state = '0';
                try {
                    state = notificationsSettings.charAt(i);
                } catch (Exception e) {
                }
                if (state == '1') {
                    listButtons.get(i).setChecked(true);
                }else {
                    listButtons.get(i).setChecked(false);
                }
            }
        }

        Button btnReject = dialog.findViewById(R.id.btn_cancel);
        btnReject.setVisibility(View.VISIBLE);
        btnReject.setOnClickListener(v -> dialog.dismiss());

        Button btnConfirm = dialog.findViewById(R.id.btn_save);
        btnConfirm.setOnClickListener(v -> {
            String newNotificationsSettings = "";
            for (int i=0;i<listButtons.size(); i++) {
                if (listButtons.get(i) == null) {
                    newNotificationsSettings = newNotificationsSettings + "0";
                } else {
                    if (listButtons.get(i).isChecked()) {
                        newNotificationsSettings = newNotificationsSettings + "1";
                    } else {
                        newNotificationsSettings = newNotificationsSettings + "0";
                    }
                }
            }
            Log.i(LOG,"new mail settings are " + newNotificationsSettings);
            // Mail flags are sent to the server as settings key permission_mail_notif and are not
            // stored in Preferences.
            Utils.sendNewSettings(activity, "permission_mail_notif", newNotificationsSettings);
            dialog.dismiss();
        });
        dialog.show();
    }



    private void openDialogConfirmLogOut() {
        final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
        dialog.setContentView(R.layout.custom_dialog_standart_confirmation);
        TextView title = dialog.findViewById(R.id.txt_dialog_title);
        title.setText(activity.getResources().getString(R.string.log_out_text));
        TextView description = dialog.findViewById(R.id.txt_dialog_information);
        description.setText(activity.getResources().getString(R.string.confirm_log_out_desc));
        Button btnLogOut = dialog.findViewById(R.id.btn_ok);
        btnLogOut.setText(activity.getResources().getString(R.string.log_out_text));
        // Utils.logOut is called before the dialog is dismissed.
        btnLogOut.setOnClickListener(v -> {
            Utils.logOut(activity);
            dialog.dismiss();
        });
        Button btnCancel = dialog.findViewById(R.id.btn_cancel);
        btnCancel.setText(activity.getResources().getString(R.string.cancel_text));
        btnCancel.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void sendAutoAnswerCommand(final int status) {
        // The watch id and the 0 or 1 status are carried in the query string, and an empty map is
        // passed as the request parameters.
        String localUrl = Utils.baseUrl + "watch/gsmant?id=" + Utils.getWatchId() + "&status=" + status;
        MyVolley.requestJSONObject(localUrl, response -> {
            Utils.logData("stopDndMode onResponse: " + response.toString());
            // optString turns both a JSON true and the string "true" into "true"; anything else,
            // or a missing key, counts as failure.
            boolean isOk = response.optString("isok", "false").equals("true");
            if (isOk) {
                // Local state and the list change only after the server accepts, so a failed call
                // leaves the row showing the old mode.
                BaseTabsActivity.info.setAutoAnswerModeActive(status);
                settingsAdapter.notifyDataSetChanged();
            }
        }, error -> Utils.getErrorResponse(activity, error, LOG, myToast, ""), new HashMap(), true, true);
    }

    /**
     * Each row carries an id that setAdapter switches on. The ids are not sequential, and the
     * order here is the display order. The nickname row uses id 2, which has no case in the
     * switch, so tapping it does nothing.
     */
    private ArrayList<ItemSettings> fillData() {
        ArrayList<ItemSettings> list = new ArrayList();
        list.add(new ItemSettings(getResources().getString(R.string.notifications), R.drawable.notifications_icon, 14));
        list.add(new ItemSettings(getResources().getString(R.string.log_out_text), R.drawable.disconnected, 1));
        list.add(new ItemSettings(Utils.getWatchNickname(), R.drawable.user_male, 2));
        list.add(new ItemSettings(getResources().getString(R.string.watch_info_text), R.drawable.plus_1hour_filled, 3));
        list.add(new ItemSettings(getResources().getString(R.string.low_battery_mode_title), R.drawable.battery_save, 11));
        list.add(new ItemSettings(getResources().getString(R.string.mail_notifications), R.drawable.mail2, 15));
        list.add(new ItemSettings(getResources().getString(R.string.watch_shutdown_text), R.drawable.shutdown, 9));
        list.add(new ItemSettings(getResources().getString(R.string.full_reset_text), R.drawable.trash, 10));
        return list;
    }




    /**
     * The order here must match the seconds-to-index mapping in openDialogUpdateInterval (60, 300,
     * 600, 1800, 3600), and the text must match the labels its OK button compares against.
     */
    private ArrayList<String> getIntervals() {
        ArrayList<String> listIntervals = new ArrayList<>();
        listIntervals.add("1 Minute");
        listIntervals.add("5 Minutes");
        listIntervals.add("10 Minutes");
        listIntervals.add("30 Minutes");
        listIntervals.add("1 Hour");
        return listIntervals;
    }

    /**
     * Sends the id, the new name and an empty phone number as request parameters; the cached
     * values change only after the server replies with isok true.
     */
    private void saveWatchInfo(final String watchId, final String newName) {
        String url = Utils.baseUrl + "watch/edit";
        HashMap<String, String> map = new HashMap<>();
        map.put("watchId", watchId);
        map.put("watchName", newName);
        map.put("watchPhone", "");
        MyVolley.requestJSONObject(url, response -> {
            Utils.logData("watch isok " + response.optBoolean("isok", false));
            if (response.optBoolean("isok", false)){
                // The cache and header updates sit inside the myToast check, so they run only when
                // myToast exists. A failing toast is caught separately so they still run.
                if (myToast != null) {
                    try {
                        myToast.showToast(activity, activity.getResources().getString(R.string.request_send_text), false);
                    } catch (Exception e) {
                        Utils.logData("exception in toast: " + e.toString());
                    }
                    Utils.setWatchId(watchId);
                    Utils.setWatchNickname(newName);
                    Utils.setWatchPhoneNumber("");
                    // Updates the nickname shown in BaseTabsActivity right away, without waiting
                    // for a reload.
                    BaseTabsActivity.txtNickname.setText(newName);
                }
            }
        }, error -> {
            Utils.getErrorResponse(activity, error, LOG, myToast, "");
            Utils.logData("onErrorResponse");
            error.printStackTrace();
        }, map, false, true);
    }

    /**
     * Asks the server to change the reporting interval to the given seconds. On success the cached
     * interval is updated, so the dialog highlights the new row the next time it opens.
     */
    private void changeInterval(final int seconds) {
        String url = Utils.baseUrl + "watch/upload?id=" + Utils.getWatchId() + "&interval=" + seconds;
        MyVolley.requestJSONObject(url, response -> {
            Utils.logData("watch isok " + response.optBoolean("isok", false));
            if (response.optBoolean("isok", false)){
                if (myToast != null) {
                    myToast.showToast(activity, activity.getResources().getString(R.string.request_send_text), false);
                    // This update runs only when myToast is non-null, the same as the toast.
                    BaseTabsActivity.info.setInterval(seconds);
                }
            }
        }, error -> {
            Utils.getErrorResponse(activity, error, LOG, myToast, "");
            Utils.logData("onErrorResponse");
            error.printStackTrace();
        }, new HashMap(), true, true);
    }

    private void saveTurnOff() {
        // Requests a power-off for the current watch id; nothing local changes, and success is
        // reported only by a toast.
        String url = Utils.baseUrl + "watch/poweroff?id=" + Utils.getWatchId();
        MyVolley.requestJSONObject(url, response -> {
            Utils.logData("watch isok " + response.optBoolean("isok", false));
            if (response.optBoolean("isok", false)) {
                if (myToast != null) {
                    myToast.showToast(activity, activity.getResources().getString(R.string.request_send_text), false);
                }
            }
        }, error -> {
            Utils.getErrorResponse(activity, error, LOG, myToast, "");
            Utils.logData("onErrorResponse");
            error.printStackTrace();
        }, new HashMap(), true, true);
    }

    private void resetSettings() {
        // Shows a progress dialog the user cannot cancel while the factory reset runs; pd must be
        // dismissed on every path.
        pd = new Dialog(activity, R.style.DialogTheme);
        pd.setContentView(R.layout.custom_progress_dialog);
        pd.setCancelable(false);
        pd.show();
        String url = Utils.baseUrl + "watch/factory?id=" + Utils.getWatchId();
        MyVolley.requestJSONObject(url, response -> {
            Log.i(LOG, "Full reset response: " + response.toString());
            Utils.logData("watch isok " + response.optBoolean("isok", false));

            // On success pd is left open and getNewDataAndRefreshUI dismisses it after reloading;
            // on failure it is dismissed here.
            boolean isok = response.optBoolean("isok", false);
            if (isok) {
                getNewDataAndRefreshUI();
            } else {
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The success toast is shown while the follow-up reload is still in flight.
            if (isok) {
                if (myToast != null) {
                    myToast.showToast(activity, activity.getResources().getString(R.string.request_send_text), false);
                }
            }
        }, error -> {
            // Network errors also close pd before the shared error handler runs, so the screen
            // never stays blocked.
            try {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Utils.getErrorResponse(activity, error, LOG, myToast, "");
            Utils.logData("onErrorResponse");
            error.printStackTrace();
        }, new HashMap(), true, true);
    }

    private void getNewDataAndRefreshUI() {
        // Reloads the full watch data after a reset so that the rows and shared info match the
        // server.
        String url = Utils.baseUrl + "watch/app-data?id=" + Utils.getWatchId();
        Utils.logData("watch info " + url);

        MyVolley.requestJSONObject(url, response -> {

            Utils.logData("123 OnResponse");
            boolean isOk = response.optBoolean("isok", false);
            Utils.logData("watch isok " + isOk);
            if (isOk) {
                // Replaces the shared BaseTabsActivity.info with the parsed "data" object and then
                // rebuilds this screen's rows from it.
                BaseTabsActivity.info = Utils.convertJsonToWatchInfo(response.optJSONObject("data"));
                updateTexts();
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // pd is closed on the failure branch as well, so both outcomes release the screen.
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }, error -> {

            try {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Utils.getErrorResponse(activity, error, LOG, myToast, "");
            Utils.logData("onErrorResponse");
            error.printStackTrace();
        },   new HashMap(), true, true);
    }

    /**
     * Draws one row per language, highlighting the row whose name equals the outer
     * selectedLanguage field.
     */
    private class LanguagesAdapter extends ArrayAdapter {

        List<ItemLanguages> list;
        Context context;

        public LanguagesAdapter(Context context, int resource, List<ItemLanguages> objects) {
            super(context, resource, objects);
            this.context = context;
            this.list = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Clears focus from the focused view in the activity, if any, before drawing the row;
            // the context must be an Activity for this cast.
            View focus_holder = ((Activity) context).getCurrentFocus();
            if (focus_holder != null) {
                focus_holder.clearFocus();
            }

            Utils.logData("currentLanguage is " + selectedLanguage);

            ItemLanguages language = list.get(position);
            // A new row is inflated for every call and convertView is ignored, so each redraw
            // rebuilds every visible row.
            View rowView = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_languages, parent, false);
            RelativeLayout rlLanguageBg = rowView.findViewById(R.id.rl_language_bg);

            if (language.getName().equals(selectedLanguage)) {
                rlLanguageBg.setBackgroundColor(activity.getResources().getColor(R.color.light_gray));
            } else {
                rlLanguageBg.setBackgroundColor(activity.getResources().getColor(R.color.white));
            }

            TextView txtLanguage = rowView.findViewById(R.id.txt_item_language);
            ImageView ivLanguage = rowView.findViewById(R.id.iv_item_language);
            // A language named "SQ", in any case, is labelled "AL", and every other name is shown
            // as it is.
            if (language.getName().equalsIgnoreCase("SQ")) {
                txtLanguage.setText("AL");
            } else {
                txtLanguage.setText(language.getName());
            }
            ivLanguage.setImageDrawable(language.getIvLanguage());
            return rowView;
        }
    }

    private void openDialogLanguages() {
        final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
        dialog.setContentView(R.layout.custom_dialog_languages);

        ListView lvLanguages = dialog.findViewById(R.id.lv_dialog_languages_list);
        // The language list is stored in a static field and rebuilt each time the dialog opens.
        listLanguages = Utils.getLanguages(activity);
        final LanguagesAdapter languageAdapter = new LanguagesAdapter(activity, R.layout.custom_dialog_languages, listLanguages);
        // The highlight starts on the watch's current language, so saving without a tap resends
        // that same language.
        selectedLanguage = BaseTabsActivity.info.getLang();
        lvLanguages.setAdapter(languageAdapter);
        lvLanguages.setOnItemClickListener((parent, view, position, id) -> {
            Utils.logData("item language clicked " + listLanguages.get(position).getName());
            // notifyDataSetChanged only schedules a redraw; the rows are drawn on a later layout
            // pass, by which time selectedLanguage holds the new name.
            languageAdapter.notifyDataSetChanged();
            selectedLanguage = listLanguages.get(position).getName();
        });
        Button btnReject = dialog.findViewById(R.id.btn_cancel);
        btnReject.setOnClickListener(v -> dialog.dismiss());
        Button btnConfirm = dialog.findViewById(R.id.btn_save);
        btnConfirm.setOnClickListener(v -> {
            // Save applies the change locally and on the server, stores it in Preferences under
            // "language", and then restarts SettingsActivity so the whole screen reloads its
            // strings.
            sendLanguageChange(selectedLanguage);
            txtSelectLanguage.setText(activity.getResources().getString(R.string.select_language));
            Log.i(LOG, "selected language is set to " + selectedLanguage);
            Preferences.putString(activity, "language", selectedLanguage);
            dialog.dismiss();

            // A fresh SettingsActivity is started before the current one is finished; a failure in
            // finish is caught and only printed.
            getActivity().startActivity(new Intent(getActivity(),SettingsActivity.class));
            try {
                getActivity().finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        dialog.show();
    }


    private void sendLanguageChange(String language) {
        // Local state is changed before the request is sent, and the response is only logged, so
        // the app uses the new language even if the server call fails.
        SettingsActivity.refreshOnBack = true;
        Utils.changeLanguage(activity, language);
        BaseTabsActivity.info.setLang(language);
        updateTexts();
        // Sends the language as the value for key lang in the query string, together with the
        // watch id.
        String url = Utils.baseUrl + "watch/save-settings?id=" + Utils.getWatchId() + "&key=lang&val=" + language;
        Utils.logData("language url = " + url);
        MyVolley.requestJSONObject(url, response -> {
            Utils.logData("watch isok " + response.optBoolean("isok", false));
        }, error -> {
            Utils.getErrorResponse(activity, error, LOG, myToast, "");
            Utils.logData("onErrorResponse");
            error.printStackTrace();
        }, new HashMap(), true, true);
    }


    /**
     * Re-reads the header, row and footer labels through the activity's resources, so they pick up
     * a changed language or a reloaded nickname.
     */
    private void updateTexts() {
        TextView txtAccSettings = headerAccount.findViewById(R.id.txt_account_settings);
        txtAccSettings.setText(activity.getResources().getString(R.string.account_settings));

        // A new list and a new adapter replace the old ones. The static settingsAdapter is
        // reassigned, so later notifyDataSetChanged calls reach the adapter the list is showing.
        list = fillData();
        settingsAdapter = new LvSettingsAdapter(activity, R.layout.item_settings_lv, list);
        lv.setAdapter(settingsAdapter);

        ((TextView) headerPP.findViewById(R.id.txt_select_language))
                .setText(activity.getResources().getString(R.string.privacy_policy));
        ((TextView) headerTC.findViewById(R.id.txt_select_language))
                .setText(activity.getResources().getString(R.string.terms_conditions));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stores the host activity so onCreateView, which runs after attach, and every dialog can
        // use it as their Context.
        this.activity = activity;
    }


}
