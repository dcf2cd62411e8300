/*
 * Lists WatchNickname nicknames, inflating a new row for each position. The row whose index equals
 * the static BaseTabsActivity.mSelectedWatch is shaded light gray and the others white. Each call
 * also clears the activity's current focus, so the context must be an Activity.
 */
package com.elsazo.myki_pet.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.activities.BaseTabsActivity;
import com.elsazo.myki_pet.items.WatchNickname;

import java.util.ArrayList;
import java.util.List;

public class AllWatchesAdapter extends ArrayAdapter {

    List<WatchNickname> list;
    Context context;

    public AllWatchesAdapter(Context context, int resourceId, ArrayList<WatchNickname> objects) {
        super(context, resourceId, objects);

        this.context = context;
        this.list = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast throws ClassCastException if the adapter was built with a context that is not
        // an Activity.
        View currentFocus = ((Activity) context).getCurrentFocus();
        if (currentFocus != null) {
            currentFocus.clearFocus();
        }
        String item = list.get(position).getNickname();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored, so every call inflates a fresh row.
        View view = inflater.inflate(R.layout.item_intervals, parent, false);
        // The selection is read from a static field at bind time, so the highlight moves only when
        // the list rebinds its rows after that field changes.
        if (position == BaseTabsActivity.mSelectedWatch) {
            view.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
        } else {
            view.setBackgroundColor(context.getResources().getColor(R.color.white));
        }
        TextView tv = view.findViewById(R.id.txt_intervals);

        tv.setText(item);


        return view;
    }

}
