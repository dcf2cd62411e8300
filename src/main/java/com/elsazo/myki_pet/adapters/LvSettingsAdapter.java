/*
 * Builds settings rows with a name and an icon, plus a toggle for three item ids: 11 battery save
 * mode, 12 do-not-disturb and 13 auto answer. Each toggle's starting state comes from the shared
 * BaseTabsActivity.info, and a change is sent at once. Battery save and do-not-disturb go through
 * Utils.sendNewSettings, and auto answer through ServerUtilities.sendAutoAnswerCommand. The row at
 * position 2 shows the selected watch: it is shaded gray and shows a round crop of the photo
 * stored in preferences under the watch nickname, or a default user icon.
 */
package com.elsazo.myki_pet.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elsazo.myki_pet.CustomToast;
import com.elsazo.myki_pet.Preferences;
import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.ServerUtilities;
import com.elsazo.myki_pet.Utils;
import com.elsazo.myki_pet.activities.BaseTabsActivity;
import com.elsazo.myki_pet.items.Dnd;
import com.elsazo.myki_pet.items.ItemSettings;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LvSettingsAdapter extends ArrayAdapter<ItemSettings> {

    private Activity context;
    private List<ItemSettings> objects;

    public LvSettingsAdapter(Activity context, int resource, List<ItemSettings> objects) {
        super(context, resource, objects);
        this.context = context;
        this.objects = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View currentFocus = context.getCurrentFocus();
        if (currentFocus != null) {
            currentFocus.clearFocus();
        }

        Utils.logData("getView()");
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With no inflater, the recycled view is returned unchanged, and it may be null.
        if (inflater == null)
            return convertView;

        View view = inflater.inflate(R.layout.item_settings_lv, parent, false);
        TextView tv = view.findViewById(R.id.txt_item_lv);
        ImageView iv = view.findViewById(R.id.iv_item_lv);
        ImageView ivBG = view.findViewById(R.id.iv_round_item_lv);

        tv.setText(objects.get(position).getName());

        ToggleButton tb = view.findViewById(R.id.tb_battery_save_mode);
        // Ids other than 11, 12 and 13 leave the toggle as the layout defines it.
        switch (objects.get(position).getId()) {

            case 11:
                tb.setVisibility(View.VISIBLE);
                // A value of 1 means on; any other value shows the toggle off.
                if (BaseTabsActivity.info.getBatterySaveMode() == 1)
                    tb.setChecked(true);
                else
                    tb.setChecked(false);


                // The listener is attached after setChecked, so setting the starting state sends
                // nothing. The value goes as the string "1" or "0" under battery_save_mode.
                tb.setOnCheckedChangeListener((buttonView, isChecked) -> Utils.sendNewSettings(context, "battery_save_mode", "" + (isChecked ? 1 : 0)));
                break;
            case 12:
                tb.setVisibility(View.VISIBLE);
                if (BaseTabsActivity.info.getDndMode().getStatus() == 1)
                    tb.setChecked(true);
                else
                    tb.setChecked(false);

                tb.setOnCheckedChangeListener((buttonView, isChecked) -> {

                    // The shared Dnd object is updated first, so the payload below carries the new
                    // status along with the existing days and time.
                    BaseTabsActivity.info.getDndMode().setStatus(isChecked ? 1 : 0);

                    Dnd dnd = BaseTabsActivity.info.getDndMode();
                    // The payload keys are dow, time and status. Each put has its own try, so a
                    // failure on one key still lets the others be added and sent.
                    JSONObject jsonObjectDnd = new JSONObject();
                    try {
                        jsonObjectDnd.put("dow", dnd.getDaysActive());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        jsonObjectDnd.put("time", dnd.getTimeActive());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        jsonObjectDnd.put("status", dnd.getStatus());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Sent as JSON text under the "dnd" key.
                    Utils.sendNewSettings(context, "dnd", jsonObjectDnd.toString());
                });

                break;
            case 13:
                tb.setVisibility(View.VISIBLE);
                if (BaseTabsActivity.info.getAutoAnswerModeActive() == 1)
                    tb.setChecked(true);
                else
                    tb.setChecked(false);

                tb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // Sends 1 for on and 0 for off, with this adapter's name as the tag and a new
                    // CustomToast.
                    ServerUtilities.sendAutoAnswerCommand(context, "LvSettingsAdapter", isChecked ? 1 : 0, new CustomToast());
                });
                break;
        }


        Utils.logData("getName() = " + objects.get(position).getName());
        // The key is the watch nickname as a string; an empty result means no photo is stored.
        String imagePath = Preferences.getString(context, "" + Utils.getWatchNickname(), "");
        // Position 2 is chosen by index, whatever that item's id.
        if (position == 2) {
            Utils.logData("item for selected watch");
            view.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
            if (!imagePath.equals("")) {

                Bitmap bitmap = null;
                try {
                    // If loading fails, bitmap stays null and the default user icon is shown.
                    bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse("file:///" + imagePath));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returns early, so the round photo view stays as the layout defines it and only
                // the default icon is set.
                if (bitmap == null) {
                    iv.setImageDrawable(context.getResources().getDrawable(R.drawable.user_male));
                    return view;
                }
                try {
                    // The bitmap is squared first and then cropped. If that throws, the error is
                    // printed and neither image view's visibility changes.
                    ivBG.setImageBitmap(Utils.getCroppedBitmap(Utils.getQuadradBitmap(bitmap)));
                    ivBG.setVisibility(View.VISIBLE);
                    // The plain icon is hidden so the round photo shows in its place.
                    iv.setVisibility(View.INVISIBLE);
                    Utils.logData("icon 1");
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();

                } catch (Exception e) {
                    Utils.logData("icon 2");
                    e.printStackTrace();
                }
            } else {
                iv.setImageDrawable(context.getResources().getDrawable(R.drawable.user_male));
                Utils.logData("icon 3");
            }

        } else {
            // Every other row uses the item's own image resource.
            iv.setImageResource(objects.get(position).getImage());
            Utils.logData("icon 4");
        }
        return view;
    }
}
