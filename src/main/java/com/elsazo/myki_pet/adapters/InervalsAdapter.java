/*
 * Shows a list of interval strings, inflating a new row each time. The row at the static
 * FragmentBaseSettings.mSelectedInterval is shaded light gray and the others white. Every bound
 * row slides up into place. Each call clears the activity's current focus, so the context must be
 * an Activity.
 */
package com.elsazo.myki_pet.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.fragments.FragmentBaseSettings;

import java.util.List;

public class InervalsAdapter extends ArrayAdapter {

    List<String> list;
    Context context;

    public InervalsAdapter(Context context, int resourceId, List<String> objects) {
        super(context, resourceId, objects);

        this.context = context;
        this.list = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View currentFocus = ((Activity) context).getCurrentFocus();
        if (currentFocus != null) {
            currentFocus.clearFocus();
        }
        String item = list.get(position);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_intervals, parent, false);
        // The highlight follows a static field, so it moves only when rows are rebound after that
        // field changes.
        if (position == FragmentBaseSettings.mSelectedInterval) {
            view.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
        } else {
            view.setBackgroundColor(context.getResources().getColor(R.color.white));
        }
        TextView tv = view.findViewById(R.id.txt_intervals);

        tv.setText(item);

        // Every bind animates the row over 1000 ms. It starts a quarter of the row's height below
        // its place and moves to its final position; the height is taken once the row is laid out.
        TranslateAnimation ta = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.RELATIVE_TO_SELF, 0.25f, Animation.ABSOLUTE, 0);
        // The list rebinds rows while scrolling and when the data changes, so the slide plays
        // again for each row it rebinds.
        ta.setDuration(1000);

        view.startAnimation(ta);

        return view;
    }

}
