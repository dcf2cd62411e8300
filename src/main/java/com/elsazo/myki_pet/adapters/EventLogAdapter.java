/*
 * Renders event log entries as rows with an icon, a message and a time. The entry's type string
 * picks the icon and text from resources. Its date string, expected in a "yyyy-MM-dd HH:mm" form,
 * is split by hand: entries from today show only the time part, and older ones are rebuilt into a
 * Date and shown as "dd MMM HH:mm". Each call inflates a new row and clears the activity's focus,
 * so the context must be an Activity.
 */
package com.elsazo.myki_pet.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.Utils;
import com.elsazo.myki_pet.items.ItemLogEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class EventLogAdapter extends ArrayAdapter<ItemLogEvent> {

    Context context;
    List<ItemLogEvent> objects;

    public EventLogAdapter(Context context, int resourceId, List<ItemLogEvent> objects) {
        super(context, resourceId, objects);
        this.context = context;
        this.objects = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View currentFocus = ((Activity) context).getCurrentFocus();
        if (currentFocus != null) {
            currentFocus.clearFocus();
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        View view = inflater.inflate(R.layout.item_event_log, parent, false);

        ImageView iv = view.findViewById(R.id.iv_item_event_log);
        TextView tvLog = view.findViewById(R.id.txt_item_log);
        TextView tvDate = view.findViewById(R.id.txt_item_date);

        String type = objects.get(position).getType();

        final Resources res = context.getResources();

        // Only six types are recognised; any other type leaves the icon and message as the layout
        // defines them. The safe zone cases share one icon and pass the zone 1 or zone 2 name as
        // the format argument.
        if (type.equals("safe_zone_1_leave")){

            iv.setImageDrawable(res.getDrawable(R.drawable.drop_zone));
            tvLog.setText(res.getString(R.string.left_safe_zone, res.getString(R.string.save_zona1_text)));

        } else if (type.equals("safe_zone_1_entry")) {

            iv.setImageDrawable(res.getDrawable(R.drawable.drop_zone));
            tvLog.setText(res.getString(R.string.entered_safe_zone, res.getString(R.string.save_zona1_text)));

        } else if (type.equals("safe_zone_2_leave")) {

            iv.setImageDrawable(res.getDrawable(R.drawable.drop_zone));
            tvLog.setText(res.getString(R.string.left_safe_zone, res.getString(R.string.save_zona2_text)));

        } else if (type.equals("safe_zone_2_entry")) {

            iv.setImageDrawable(res.getDrawable(R.drawable.drop_zone));
            tvLog.setText(res.getString(R.string.entered_safe_zone, res.getString(R.string.save_zona2_text)));

        } else if (type.equals("sos_alarm")) {

            iv.setImageDrawable(res.getDrawable(R.drawable.high_importance));
            tvLog.setText(res.getString(R.string.sos_button_text));

        } else if (type.equals("low_battery")){
            iv.setImageDrawable(res.getDrawable(R.drawable.no_battery));
            tvLog.setText(res.getString(R.string.low_battery_text));
        }

        // The date needs a space, two dashes in its date part and a colon in its time part;
        // otherwise an index lookup below throws ArrayIndexOutOfBoundsException.
        String baseDateStr = objects.get(position).getDate();
        Utils.logData("event date is " + objects.get(position).getDate());
        String newDateStrDate = baseDateStr.split(" ")[0];
        String newDateStrTime = baseDateStr.split(" ")[1];

        String newDateStrYear = newDateStrDate.split("-")[0];
        String newDateStrMonth = newDateStrDate.split("-")[1];
        String newDateStrDay = newDateStrDate.split("-")[2];

        String newDateStrHour = newDateStrTime.split(":")[0];
        String newDateStrMinute = newDateStrTime.split(":")[1];

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Today is taken in the device's default time zone, and the match is an exact string
        // comparison with the date part of the entry.
        String todayDate = sdf.format(new Date());
        Utils.logData("today time is " + todayDate);
        Utils.logData("geten time is " + newDateStrDate);
        if (todayDate.equals(newDateStrDate)){


            // The raw time part is shown as received, including seconds when it has them, for
            // example "14:07:22".
            tvDate.setText(newDateStrTime);

        } else {


            // The month abbreviation follows the device's default locale.
            SimpleDateFormat sdf2 = new SimpleDateFormat("dd MMM HH:mm");
            Date date = new Date();
            // Start from the first day so that changing year and month cannot roll over
            date.setDate(1);
            // Date.setYear counts years from 1900 and setMonth is zero-based, hence the -1900 and
            // -1; a month of "12" becomes 11.
            date.setYear(Integer.parseInt(newDateStrYear) - 1900);
            date.setMonth(Integer.parseInt(newDateStrMonth)-1);
            date.setDate(Integer.parseInt(newDateStrDay));
            // Seconds keep the current time's value, but the display pattern does not show them.
            date.setHours(Integer.parseInt(newDateStrHour));
            date.setMinutes(Integer.parseInt(newDateStrMinute));



            tvDate.setText(sdf2.format(date));
        }



        return view;
    }
}
