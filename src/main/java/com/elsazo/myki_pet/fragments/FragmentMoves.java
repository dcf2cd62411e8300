/*
 * Shows a pet's movement history from the server as bar charts, next to an editable profile of
 * breed, age, sex and picture. onCreateView binds the views, fills the profile from
 * BaseTabsActivity.info, draws today's hourly chart and calls getAllDays, which loads the recorded
 * days and groups them into months. graphicType chooses day or month mode, and selectedPeriod
 * indexes days or months to match. Swipes, the next and previous buttons and list taps change that
 * index, then redraw through getNewInfo or onItemClick, and each chart also fills the percentage
 * circles through animateData. onAttach must run before anything else, because nearly every method
 * reads the stored activity.
 */
package com.elsazo.myki_pet.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elsazo.myki_pet.ChartValueFormatter;
import com.elsazo.myki_pet.CircleView;
import com.elsazo.myki_pet.CustomToast;
import com.elsazo.myki_pet.Preferences;
import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.RoundImageView;
import com.elsazo.myki_pet.Utils;
import com.elsazo.myki_pet.activities.BaseTabsActivity;
import com.elsazo.myki_pet.activities.MainActivity;
import com.elsazo.myki_pet.items.ItemMoves;
import com.elsazo.myki_pet.items.MonthData;
import com.elsazo.myki_pet.onSwipeTouchListener;
import com.elsazo.myki_pet.volley.MyVolley;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is also the click listener of lvDays in both modes, so onItemClick must read
 * position against whichever list the current adapter shows.
 */
public class FragmentMoves extends Fragment implements AdapterView.OnItemClickListener{

    private final String LOG =  "FragmentMoves";
    //********************** Views for day graphic type **********************
    TextView txtChosedDay;
    /**
     * Passed to Utils.getErrorResponse so failed day-list requests can be reported to the user.
     */
    CustomToast myToast;
    BarChart chart;
    /**
     * Percentage circles for the five activity bands, in the order rest, low, normal, high,
     * extreme; the rl fields on the next line are their containers, which are made square after
     * the first layout.
     */
    CircleView cvRest, cvLow, cvNormal, cvHigh, cvExtreme;
    RelativeLayout rl_rest, rlLow, rlNormal, rlHigh, rlExtreme;
    LinearLayout llActivity;
    RoundImageView ivPetPicture;
    ImageView ivSmallCamera;
    /**
     * Columns holding the rest and extreme circles; the month chart hides both because it only
     * uses the low, normal and high bands.
     */
    LinearLayout llRest, llExtreme;
    RelativeLayout rlSelectBreed, rlSelectAge, rlSelectSex;
    TextView txtBreed, txtAge, txtSex;
    /**
     * Positions match the breed number that is stored in info and sent to the server, so the order
     * built in initArrays must not change.
     */
    String[] breeds;
    /**
     * Index 0 is female and 1 is male, the same codes onCreateView reads from info and
     * openDialogSelectSex sends.
     */
    String[] genders;
    /**
     * Three separate instances because animateData gives them different durations; one shared
     * instance could hold only one duration.
     */
    Animation anim, anim2, anim3;
    TextView txtNoData;
    RelativeLayout rlAverage;
    Activity activity;
    /**
     * Mirrors whether lvDays is shown; rlListDown toggles it and onItemClick resets it when the
     * list closes.
     */
    boolean daysVisability = false;
    RelativeLayout rlListDown;
    ImageView ivChangeGraphicType;
    /**
     * Index into days in day mode or into months in month mode; 0 is the first entry in server
     * order, and the previous button and right swipe raise it.
     */
    int selectedPeriod = 0;
    ListView lvDays;
    RelativeLayout rlNext, rlPrevious;
    byte graphicType = 0; // 0 - day; 1 - month
    RelativeLayout rlChangeGraphicType;
    /**
     * Day entries keyed by the same string stored in days, e.g. "5.03.2019".
     */
    HashMap<String, ItemMoves> list = new HashMap<>();
    /**
     * Month aggregates keyed "MM.yyyy", e.g. "03.2019", the same string stored in months.
     */
    HashMap <String, MonthData> listMonths = new HashMap<>();
    /**
     * Recorded days as day.month.year with the day unpadded and the month padded, in server order;
     * daysConverted holds the display label at the same index, e.g. "5 March".
     */
    List<String> days = new ArrayList<>();
    List<String> daysConverted = new ArrayList<>();
    /**
     * Month keys in the order their first day appeared in the server's list.
     */
    List<String> months = new ArrayList<>();
    /**
     * Last picture loaded by the broadcast receiver.
     */
    Bitmap bitmap = null;

    /**
     * dateFormatter reads the keys in days; serverDateFormatter writes the yyyy-MM-dd form that
     * updateMovesByHours puts in its request.
     */
    SimpleDateFormat dateFormatter, serverDateFormatter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without info there is no profile to show, so the user is sent back to MainActivity and
        // no view is returned; this early return also skips registering the receiver.
        if(BaseTabsActivity.info == null){
            Utils.logData("info is null");
            startActivity(new Intent(activity, MainActivity.class));
            activity.finish();
            return null;
        }

        // Must run before the breed lookup below, which indexes breeds.
        initArrays();

        // Starts in day mode each time the view is built, matching the day adapter attached
        // further down.
        graphicType = 0;
        myToast = new CustomToast();
        View v = inflater.inflate(R.layout.fragment_moves, null, false);
        txtChosedDay =v.findViewById(R.id.txt_chosed_day);
        chart = v.findViewById(R.id.chart);
        // Also reads unpadded days such as "5.03.2019", since SimpleDateFormat takes digits up to
        // the next dot.
        dateFormatter =new SimpleDateFormat("dd.MM.yyyy", Locale.US);
        serverDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);


        //******************** Views of Day graphic
        cvRest = v.findViewById(R.id.cvRest);
        rl_rest = v.findViewById(R.id.rl_rest);

        cvLow = v.findViewById(R.id.cvLow);
        rlLow = v.findViewById(R.id.rl_low);

        cvNormal = v.findViewById(R.id.cvNormal);
        rlNormal = v.findViewById(R.id.rl_normal);

        cvHigh = v.findViewById(R.id.cvHigh);
        rlHigh = v.findViewById(R.id.rl_high);

        cvExtreme = v.findViewById(R.id.cvExtreme);
        rlExtreme = v.findViewById(R.id.rl_extreme);

        llActivity = v.findViewById(R.id.ll_activity);

        ivPetPicture = v.findViewById(R.id.iv_pet_picture);
        ivSmallCamera = v.findViewById(R.id.iv_small_camera);

        llRest = v.findViewById(R.id.ll_rest);
        llExtreme = v.findViewById(R.id.ll_extreme);

        rlSelectBreed = v.findViewById(R.id.rl_select_breed);
        txtBreed = v.findViewById(R.id.txt_breed);
        rlSelectAge = v.findViewById(R.id.rl_select_age);
        txtAge = v.findViewById(R.id.txt_age);
        rlSelectSex = v.findViewById(R.id.rl_select_sex);
        txtSex = v.findViewById(R.id.txt_gender);
        rlAverage = v.findViewById(R.id.rl_average);
        txtNoData = v.findViewById(R.id.txt_no_data);

        // The breed is stored as an index into breeds; a non-numeric or out-of-range value lands
        // in the catch and leaves the layout's default text.
        if(! BaseTabsActivity.info.getBreed().isEmpty()){
            try{
                txtBreed.setText(breeds[Integer.parseInt(BaseTabsActivity.info.getBreed())]);
            } catch (Exception e){
                e.printStackTrace();
            }
        }


        // The birth date is stored as day.month.year; "5.3.2019" splits into ["5", "3", "2019"],
        // so getAge receives year 2019, month 3, day 5, the same order mDateSetListener uses.
        if(! BaseTabsActivity.info.getDateOfBirth().isEmpty()){
            Utils.logData("dob: " + BaseTabsActivity.info.getDateOfBirth());
            String [] date = BaseTabsActivity.info.getDateOfBirth().split("\\.");
            Log.i(LOG, "date length: "  + date.length);
            if(date.length > 2){
                try {
                    txtAge.setText(Utils.getAge(activity, Integer.parseInt(date[2]), Integer.parseInt(date[1]), Integer.parseInt(date[0])));
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        Log.i(LOG, "gender is: " + BaseTabsActivity.info.getSex());
        // Sex codes: "0" is female and "1" is male; any other value leaves the layout's text in
        // place.
        if(!BaseTabsActivity.info.getSex().isEmpty()){
            if(BaseTabsActivity.info.getSex().equals("0")){
                txtSex.setText(activity.getResources().getText(R.string.female));
            } else if(BaseTabsActivity.info.getSex().equals("1")){
                txtSex.setText(activity.getResources().getText(R.string.male));
            }
        }

        // Lifts txtSex by 10 pixels; moveView also makes rlAverage visible as a side effect.
        moveView(txtSex, 10);

        // Scales height from zero to full with the Y pivot at the bottom edge, so each circle
        // grows upward from below while its width stays fixed.
        anim = new ScaleAnimation(
                1f, 1f, // Start and end values for the X axis scaling
                0f, 1f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 1f);
        anim2 = new ScaleAnimation(
                1f, 1f, // Start and end values for the X axis scaling
                0f, 1f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 1f);
        anim3 = new ScaleAnimation(
                1f, 1f, // Start and end values for the X axis scaling
                0f, 1f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 1f);

        // Runs after the first layout, when widths are known: every band container gets the rest
        // container's width as its height, which makes all five square. The listener removes
        // itself first, so the height change does not trigger it again.
        rl_rest.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                rl_rest.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                rl_rest.getLayoutParams().height = rl_rest.getWidth();
                rlLow.getLayoutParams().height = rl_rest.getWidth();
                rlNormal.getLayoutParams().height = rl_rest.getWidth();
                rlHigh.getLayoutParams().height = rl_rest.getWidth();
                rlExtreme.getLayoutParams().height = rl_rest.getWidth();
                rl_rest.requestLayout();
                rlLow.requestLayout();
                rlNormal.requestLayout();
                rlHigh.requestLayout();
                rlExtreme.requestLayout();
            }
        });


        // Swipes over the activity area move between periods. A press turns off the view pager's
        // swiping so the gesture is not taken as a page change; a release turns it back on.
        llActivity.setOnTouchListener(new onSwipeTouchListener(activity){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        ((BaseTabsActivity)activity).viewPager.setSwipeable(false);
                        break;
                    case MotionEvent.ACTION_UP:
                        ((BaseTabsActivity)activity).viewPager.setSwipeable(true);
                        break;
                }
                return super.onTouch(v, event);
            }

            // A right swipe moves to the next higher index, like the previous button, and stops at
            // the last entry for the current mode; with an empty days list size() - 1 is -1, so it
            // returns at once.
            public void onSwipeRight(){
                Log.i(LOG, "onSwipeRight");
                if(graphicType == 0){
                    if(selectedPeriod >= days.size() -1){
                        return;
                    }
                } else if(graphicType == 1){
                    if(selectedPeriod >= months.size() - 1){
                        return;
                    }
                }
                selectedPeriod ++;
                getNewInfo();
            }

            // A left swipe moves back toward index 0, like the next button.
            public void onSwipeLeft(){
                Log.i(LOG, "onSwipeLeft");
                if(selectedPeriod == 0){
                    return;
                }
                selectedPeriod --;
                getNewInfo();
            }
        });
        // Draws today's hourly chart straight away, before the day list arrives; today is sent in
        // yyyy-MM-dd form, e.g. "2019-03-05".
        updateMovesByHours(serverDateFormatter.format(new Date()));

        //********** Initialize views *************//
        rlChangeGraphicType = v.findViewById(R.id.rl_month_graphic);
        ivChangeGraphicType = v.findViewById(R.id.iv_graphic_type);
        // getAllDays only appends to daysConverted, so the list is emptied before each fetch.
        daysConverted.clear();
        // Sends the request and returns at once; the lists fill in its response listener, which
        // then notifies the adapter built on the next lines.
        getAllDays();

        lvDays = v.findViewById(R.id.lv_days_moves);
        // The adapter reads daysConverted directly, so days added later appear once
        // notifyDataSetChanged runs.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.item_days_picker, R.id.txt_days, daysConverted);
        lvDays.setAdapter(adapter);

        lvDays.setOnItemClickListener(this);
        rlListDown = v.findViewById(R.id.rl_currnet_day);
        // Tapping the header shows or hides the period list; daysVisability records which state it
        // is in.
        rlListDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!daysVisability){
                    daysVisability = true;
                    lvDays.setVisibility(View.VISIBLE);
                } else {
                    daysVisability = false;
                    lvDays.setVisibility(View.GONE);
                }
            }
        });

        rlChangeGraphicType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeGraphicType();
            }
        });

        rlNext = v.findViewById(R.id.rl_next_day);
        rlPrevious = v.findViewById(R.id.rl_previous_day);
        // Next lowers the index toward 0 and previous raises it toward the last entry, matching
        // the left and right swipes.
        rlNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedPeriod == 0){
                    return;
                }
                selectedPeriod --;
                getNewInfo();
            }
        });
        rlPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(graphicType == 0){
                    if(selectedPeriod >= days.size() -1){
                        return;
                    }
                } else if(graphicType == 1){
                    if(selectedPeriod >= months.size() - 1){
                        return;
                    }
                }
                selectedPeriod ++;
                getNewInfo();
            }
        });
        // Choosing the source is left to the activity; the receiver registered below reloads the
        // picture when an "image" broadcast arrives.
        ivPetPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseTabsActivity)activity).openDialogChooseImageSource();
            }
        });

        setProfilePicture();

        rlSelectBreed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialogSelectBreed();
            }
        });
        rlSelectAge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored birth date seeds the picker; an empty value opens it at today.
                openDialogSelectBirthDate(BaseTabsActivity.info.getDateOfBirth());
            }
        });
        rlSelectSex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialogSelectSex();
            }
        });

        // Paired with unregisterReceiver in onDestroyView.
        IntentFilter in = new IntentFilter();
        in.addAction("image");
        activity.registerReceiver(receiver, in);
        return v;
    }

    /**
     * Builds the localised label tables from resources; it needs activity, so it can only run
     * after onAttach.
     */
    private void initArrays() {
        breeds = new String[]{
                activity.getResources().getString(R.string.dog),
                activity.getResources().getString(R.string.buldog),
                activity.getResources().getString(R.string.american_pitbul),
                activity.getResources().getString(R.string.basset_hound),
                activity.getResources().getString(R.string.bull_terrier),
                activity.getResources().getString(R.string.beagle),
                activity.getResources().getString(R.string.vizsla),
                activity.getResources().getString(R.string.golden_retriever),
                activity.getResources().getString(R.string.scenthound),
                activity.getResources().getString(R.string.dogo_argentibo),
                activity.getResources().getString(R.string.jack_russel),
                activity.getResources().getString(R.string.eurasian_dog),
                activity.getResources().getString(R.string.irish_setter),
                activity.getResources().getString(R.string.terrier),
                activity.getResources().getString(R.string.caucasian_shepherd),
                activity.getResources().getString(R.string.karakachan_dog),
                activity.getResources().getString(R.string.labrador),
                activity.getResources().getString(R.string.mastiff),
                activity.getResources().getString(R.string.pug),
                activity.getResources().getString(R.string.newfoundland),
                activity.getResources().getString(R.string.german_shepherd),
                activity.getResources().getString(R.string.pointer),
                activity.getResources().getString(R.string.rottweiler),
                activity.getResources().getString(R.string.siberian_husky),
                activity.getResources().getString(R.string.french_buldog),
                activity.getResources().getString(R.string.chihuahua),
                activity.getResources().getString(R.string.chow_chow),
                activity.getResources().getString(R.string.jagterrier),
                activity.getResources().getString(R.string.japanese_spitz),
                activity.getResources().getString(R.string.other_dog),
                activity.getResources().getString(R.string.cat),
                activity.getResources().getString(R.string.devon_rex),
                activity.getResources().getString(R.string.german_rex),
                activity.getResources().getString(R.string.manx),
                activity.getResources().getString(R.string.scottish_fold),
                activity.getResources().getString(R.string.japanese_bobtail),
                activity.getResources().getString(R.string.oriental_shorthair),
                activity.getResources().getString(R.string.norwegian_forest),
                activity.getResources().getString(R.string.persian),
                activity.getResources().getString(R.string.eiropean_shorthair),
                activity.getResources().getString(R.string.maine_coon),
                activity.getResources().getString(R.string.siamese_cat),
                activity.getResources().getString(R.string.cymric),
                activity.getResources().getString(R.string.ragdoll),
                activity.getResources().getString(R.string.turkish_angora),
                activity.getResources().getString(R.string.siberian_cat),
                activity.getResources().getString(R.string.somali_cat),
                activity.getResources().getString(R.string.russian_blue_cat),
                activity.getResources().getString(R.string.burmese),
                activity.getResources().getString(R.string.british_shorthair),
                activity.getResources().getString(R.string.birman),
                activity.getResources().getString(R.string.abussinian_cat),
                activity.getResources().getString(R.string.other_cat),
                activity.getResources().getString(R.string.ohter_pet)
        };

        genders = new String[]{
                activity.getResources().getString(R.string.female),
                activity.getResources().getString(R.string.male)
        };
    }

    /**
     * Shows a number picker over genders; OK puts the chosen label in txtSex and sends the picker
     * index, 0 for female or 1 for male, as the gender setting.
     */
    private void openDialogSelectSex() {
        final Dialog genderDialog = new Dialog(activity, R.style.DialogTheme);
        genderDialog.setContentView(R.layout.custom_dialog_selector);
        // The selector layout is shared with the breed dialog, so both dialogs look up np_gender.
        final NumberPicker myNumberPicker = genderDialog.findViewById(R.id.np_gender);

        myNumberPicker.setMinValue(0);
        // Picker values are indexes into genders, hence the maximum is length minus one.
        myNumberPicker.setMaxValue(genders.length - 1);
        myNumberPicker.setDisplayedValues(genders);

        TextView okButton = genderDialog.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtSex.setText(genders[myNumberPicker.getValue()]);
                Utils.sendNewSettings(activity, "gender", String.valueOf(myNumberPicker.getValue()));
                genderDialog.dismiss();
            }
        });
        genderDialog.show();
    }

    /**
     * Opens a date picker at the stored birth date, or at today when none is stored; the chosen
     * date is handled by mDateSetListener.
     */
    private void openDialogSelectBirthDate(String birth_date) {

        int year, month, day;
        if (birth_date.isEmpty()) {
            final Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        } else {
            // Reads unpadded forms such as "5.3.2019" too, since each number is read up to the
            // next dot.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
            Date startDate = null;
            try {
                startDate = sdf.parse(birth_date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            final Calendar c = Calendar.getInstance();
            c.setTime(startDate);
            year = c.get(Calendar.YEAR);
            // Calendar months are 0-based, which is what DatePickerDialog expects, so month goes
            // in unchanged.
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(activity,
                R.style.DialogTheme, new mDateSetListener(), year, month, day);
        datePickerDialog.show();
    }

    /**
     * DatePicker reports 0-based months, so one is added before display and storage; picking 5
     * March 2019 (month 2) stores "5.3.2019", the day.month.year form onCreateView splits.
     */
    class mDateSetListener implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            txtAge.setText(Utils.getAge(activity, year, month + 1, day));

            // Updating info keeps a reopened picker at the newly chosen date.
            BaseTabsActivity.info.setDateOfBirth(day +"." + (month + 1) + "." + year);
            Utils.sendNewSettings(activity, "birth_date", day + "." + (month + 1) + "."+ year);
        }
    }

    /**
     * Same picker flow as the sex dialog, over breeds; the value sent is the index, which
     * onCreateView maps back to a label on the next load.
     */
    private void openDialogSelectBreed() {

        final Dialog breedDialog = new Dialog(activity, R.style.DialogTheme);
        breedDialog.setContentView(R.layout.custom_dialog_selector);
        final NumberPicker myNumberPicker = breedDialog.findViewById(R.id.np_gender);

        myNumberPicker.setMinValue(0);
        myNumberPicker.setMaxValue(breeds.length - 1);
        myNumberPicker.setDisplayedValues(breeds);

        TextView okButton = breedDialog.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtBreed.setText(breeds[myNumberPicker.getValue()]);
                Utils.sendNewSettings(activity, "breed", myNumberPicker.getValue() + "");
                breedDialog.dismiss();
            }
        });
        breedDialog.show();

    }

    /**
     * The picture path is kept in Preferences under the watch nickname, and an empty string means
     * no picture is set. The file is loaded, then rotated, squared and cropped by Utils, and shown
     * in place of the camera icon.
     */
    private void setProfilePicture() {
        String path = Preferences.getString(activity, Utils.getWatchNickname(), "");
        if (!path.equals("")) {
            Utils.logData("set image profile 2");
            //try to open the saved image file

            Bitmap bitmap = null;
            try {
                // The stored path is turned into a file URI so the content resolver can open it.
                bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), Uri.parse("file:///" + path));
                Utils.logData("set image profile 3");
                bitmap = Utils.rotateBitmap(bitmap, path);
                // cut picture to square
                bitmap = Utils.getQuadradBitmap(bitmap);
                bitmap = Utils.getCroppedBitmap(bitmap);
            } catch(OutOfMemoryError e){
                e.printStackTrace();
            } catch (Exception e) {
                Utils.logData("set image profile 4");
                e.printStackTrace();
            }
            // An unreadable file leaves the default picture and the camera icon in place.
            if (bitmap == null) {
                return;
            }

            try {
                ivPetPicture.setImageBitmap(bitmap);
                ivSmallCamera.setVisibility(View.GONE);
            } catch(OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e){
                Utils.logData("set image profile 6");
            }
        }
    }

    /**
     * Redraws for selectedPeriod in the current mode. Day mode turns a key such as "5.03.2019"
     * into "2019-03-05" and fetches that day's hours. Month mode turns "03.2019" into 1 March
     * 2019, shows the month name and draws the matching chart from listMonths.
     */
    private void getNewInfo(){

        if(graphicType == 0){
            // Guards against a swipe or button press before the day list has loaded.
            if(days.size() > 0){
                String selectedDay = days.get(selectedPeriod);
                String correctDay = "";
                try {
                    Date date = dateFormatter.parse(selectedDay);
                    correctDay = serverDateFormatter.format(date);
                    updateMovesByHours(correctDay);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // daysConverted holds the label at the same index as days.
                txtChosedDay.setText(daysConverted.get(selectedPeriod));
            }
        }
        else if(graphicType == 1){
            String selectedDate = months.get(selectedPeriod);
            Log.i(LOG, "Selected date is: " + selectedDate);
            // The key is month.year, so part 1 is the year and part 0 the month, lowered by one
            // for GregorianCalendar.
            Calendar monthCalndar = new GregorianCalendar(Integer.parseInt(selectedDate.split("\\.")[1]),
                    Integer.parseInt(selectedDate.split("\\.")[0]) - 1,
                    1);
            // The month name comes from the default locale.
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
            txtChosedDay.setText(monthFormat.format(monthCalndar.getTime()));
            try{
                setChart(listMonths.get(selectedDate));
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Switches between day and month mode and shows the first entry of the new mode, so both modes
     * restart at index 0. Nothing switches while months is empty, which is before the day list has
     * loaded, though the index is still reset. Each month key is added in the same step as a day,
     * so a non-empty months list means days is non-empty and days.get(0) below has an entry.
     */
    private void changeGraphicType() {
        // The average line belongs to the month chart only, so it is taken down before either mode
        // is drawn.
        rlAverage.clearAnimation();
        rlAverage.setVisibility(View.GONE);
        selectedPeriod = 0;
        if(months.size() == 0){
            return;
        }
        if(graphicType == 0){ // select graphic for months
            graphicType = 1;
            // The icon shows the mode that the next tap will switch to.
            ivChangeGraphicType.setImageDrawable(activity.getResources().getDrawable(R.drawable.calendar_day));
        }else { // select graphic for Days
            graphicType = 0;
            ivChangeGraphicType.setImageDrawable(activity.getResources().getDrawable(R.drawable.calendar_month));
        }

        if(graphicType == 1){
            MonthsAdapter adapter = new MonthsAdapter(activity, R.layout.item_days_picker, months);
            lvDays.setAdapter(adapter);
            lvDays.setOnItemClickListener(this);
            setChart(listMonths.get(months.get(0)));
            String selectedDate = months.get(0);
            Log.i(LOG, "Selected date is: " + selectedDate);
            Calendar monthCalndar = new GregorianCalendar(Integer.parseInt(selectedDate.split("\\.")[1]),
                    Integer.parseInt(selectedDate.split("\\.")[0]) - 1,
                    1);
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
            txtChosedDay.setText(monthFormat.format(monthCalndar.getTime()));
        } else {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.item_days_picker, R.id.txt_days, daysConverted);
            lvDays.setAdapter(adapter);
            lvDays.setOnItemClickListener(this);

            String selectedDay = days.get(0);
            String correctDay = "";
            try {
                Date date = dateFormatter.parse(selectedDay);
                correctDay = serverDateFormatter.format(date);
                updateMovesByHours(correctDay);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            txtChosedDay.setText(daysConverted.get(0));
        }
    }

    /**
     * The stored activity is read by nearly every method, including initArrays, the dialogs and
     * the receiver.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * position indexes days or months, whichever the current adapter shows; daysConverted follows
     * days and MonthsAdapter follows months, so the tapped row and the list entry agree. The list
     * is closed afterwards.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedPeriod = position;
        daysVisability = false;
        if(graphicType == 0){
            String selectedDay = days.get(position);
            String correctDay = "";
            try {
                Date date = dateFormatter.parse(selectedDay);
                correctDay = serverDateFormatter.format(date);
                updateMovesByHours(correctDay);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            txtChosedDay.setText(daysConverted.get(position));
        } else {

            String selectedDate = months.get(position);
            Log.i(LOG, "Selected date is: " + selectedDate);
            Calendar monthCalndar = new GregorianCalendar(Integer.parseInt(selectedDate.split("\\.")[1]),
                    Integer.parseInt(selectedDate.split("\\.")[0]) - 1,
                    1);
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
            txtChosedDay.setText(monthFormat.format(monthCalndar.getTime()));
            try{
                setChart(listMonths.get(selectedDate));
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        lvDays.setVisibility(View.GONE);
    }

    /**
     * Lists the entries of months as month names; it is built over months, so positions match
     * those read in onItemClick.
     */
    private class MonthsAdapter extends ArrayAdapter<String>{

        public MonthsAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Takes focus off whichever view holds it before each row is built.
            View view = activity.getCurrentFocus();
            if (view != null) {
                view.clearFocus();
            }

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated for every position; convertView is not reused.
            View rowView = inflater.inflate(R.layout.item_days_picker, parent, false);
            TextView txtMonth = rowView.findViewById(R.id.txt_days);
            // Reads months directly, the same list the adapter was built on.
            String selectedDate = months.get(position);
            Calendar monthCalndar = new GregorianCalendar(Integer.parseInt(selectedDate.split("\\.")[1]),
                    Integer.parseInt(selectedDate.split("\\.")[0]) - 1,
                    1);
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
            txtMonth.setText(monthFormat.format(monthCalndar.getTime()));

            return rowView;
        }
    }

    /**
     * Fetches the watch's daily step totals and fills days, daysConverted, list, months and
     * listMonths in server order. It returns the days list itself, which is still empty at that
     * moment because the response arrives later.
     */
    private List<String> getAllDays() {
        days.clear();
        String url = Utils.baseUrl + "watch/history/steps?id=" + Utils.getWatchId();
        Log.i(LOG, "get days steps url: " + url);
        MyVolley.requestJSONObject(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Utils.logData("watch isok " + response.optBoolean("isok", false));
                // When isok is missing or false none of the lists change.
                if (response.optBoolean("isok", false)) {
                    try {
                        JSONArray daysSteps = response.getJSONObject("data").getJSONArray("days");
                        for (int i = 0; i < daysSteps.length(); i ++){
                            JSONObject dayStep = daysSteps.optJSONObject(i);
                            ItemMoves dayMoves = new ItemMoves();
                            String day = dayStep.optString("day", "");
                            String year, month;
                            // All-zero dates are skipped entirely, so they appear in no list.
                            if(day.equals("0000-00-00")){
                                continue;
                            }
                            // For "2019-03-05" this gives year "2019", month "03" and day "05",
                            // then the leading zero is cut to "5" while the month keeps its zero;
                            // the day key becomes "5.03.2019" and the month key "03.2019".
                            String[] dayParts = day.split("-");
                            year = dayParts[0];
                            month = dayParts[1];
                            day = dayParts[2];
                            if(day.startsWith("0")){
                                day = day.substring(1);
                            }
                            dayMoves.setDay(day + "." + month + "." + year);
                            days.add(day + "." + month + "." + year);

                            SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
                            // Only the month name of this Date is shown, giving labels like "5
                            // March".
                            daysConverted.add(day + " " +monthFormat.format(new Date(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day))));

                            dayMoves.setTotalMoves(dayStep.optInt("totalMoves", 0));
                            list.put(day + "." + month + "." + year, dayMoves);
                            // The first day seen in a month creates its MonthData and appends the
                            // key to months, so months follows first appearance.
                            if(!listMonths.containsKey(month + "." + year)){
                                listMonths.put(month + "." + year, new MonthData());
                                months.add(month + "." + year);
                            }
                            MonthData monthData = listMonths.get(month + "." + year);
                            // The month total adds up across its days; days with 120 and 80 moves
                            // give 200.
                            monthData.setTotalMoves(listMonths.get(month + "." + year).getTotalMoves() + dayMoves.getTotalMoves());
                            // Days within a month are keyed by the unpadded day number, e.g. "5",
                            // which is the form setChart(MonthData) looks up as (i + 1).
                            monthData.getDays().put(day, dayMoves);
                            monthData.setYear(Integer.parseInt(year));
                            monthData.setMonth(Integer.parseInt(month));
                            Log.i(LOG, "month: " + monthData.getMonth() + " day: " + day + " moves: " + monthData.getTotalMoves());
                        }
                    } catch (JSONException e) {
                        // A parse error stops the loop but keeps the entries already added, and
                        // the adapter below is still notified.
                        e.printStackTrace();
                    }
                    // The list view shows daysConverted, which has just grown.
                    ((ArrayAdapter) lvDays.getAdapter()).notifyDataSetChanged();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reports the failure through Utils using the fragment's toast.
                Utils.getErrorResponse(activity, error, LOG, myToast, "");
                Utils.logData("onErrorResponse");
                error.printStackTrace();
            }
        }, new HashMap<>(), true, true);
        return days;
    }

    /**
     * Fetches one day, given as yyyy-MM-dd, whose data holds moves per hour under the keys "0" to
     * "23", and draws it with setChart(ItemMoves). An hour missing from the response is stored as
     * -1, which the chart treats as no data.
     */
    private void updateMovesByHours(String day) {
        String url = Utils.baseUrl + "watch/history/steps?id=" + Utils.getWatchId() + "&day=" + day;

        MyVolley.requestJSONObject(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i(LOG, "day request is: " + response.toString());
                if (response.optBoolean("isok", false)) {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        ItemMoves moves = new ItemMoves();
                        moves.setDay(data.optString("day"));
                        moves.setTotalMoves(data.optInt("totalMoves"));
                        HashMap<Integer, Integer> movesByHour = new HashMap<>();
                        for (int i = 0; i < 24; i ++){
                            int movesAtHour = data.optInt(String.valueOf(i), -1);
                            movesByHour.put(i, movesAtHour);
                        }
                        moves.setMovesByHours(movesByHour);

                        setChart(moves);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {}
        }, new HashMap<>(), true, true);
    }

    /**
     * Draws one bar per calendar day of the month, then places the average line and sets the low,
     * normal and high percentages. Days without a record get an empty bar and are left out of the
     * average and the percentages.
     */
    private void setChart(MonthData monthData){
        txtNoData.setVisibility(View.GONE);
        chart.setVisibility(View.VISIBLE);
        rlAverage.clearAnimation();
        rlAverage.setVisibility(View.GONE);
        // February 2020 gives 29 days; the month is stored 1-based, so it is lowered for
        // GregorianCalendar.
        int daysInMonth = new GregorianCalendar(monthData.getYear(), monthData.getMonth() -1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);

        chart.getXAxis().setValueFormatter(new ChartValueFormatter(3));
        chart.getLegend().setEnabled(false);

        List<BarEntry> entries = new ArrayList<BarEntry>();

        float average = 0, daysAverage = 0;
        float max = 0;
        float lowDays = 0, normalDays = 0, highDays = 0;
        for (int i = 0; i < daysInMonth; i ++){
            // Looks up "1" to "31", matching the unpadded keys getAllDays writes.
            ItemMoves day = monthData.getDays().get((i + 1) +"");
            if(day != null){
                Log.i(LOG, "day: " + day.getDay() + " moves: " + day.getTotalMoves());
            } else {
                Log.i(LOG, "day: is null");
            }
            float moves = day == null ? 0 : day.getTotalMoves();
            Log.i(LOG, "Month data: " + i + " " + moves);
            if(day != null){
                average += day.getTotalMoves();
                daysAverage ++;
            }
            // max is taken before a zero day is raised to 2, so it reflects the real totals.
            if(moves > max){
                max = moves;
            }
            if(day != null){
                // A recorded day with zero moves gets a bar of height 2, so it stays visible and
                // differs from a day with no record; it counts as low.
                if(moves == 0){
                    moves = 2;
                }
                // Bands: under 200 is low, 200 to 499 normal, 500 and above high.
                if(moves < 200){
                    lowDays ++;
                } else if(moves < 500){
                    normalDays ++;
                } else {
                    highDays ++;
                }
            }

            Log.i(LOG, "Month data2: " + i + " " + moves);

            // The Y axis spans at least 100 so small totals don't fill the whole height; the last
            // pass of the loop sets the final value.
            if(max > 100){
                chart.getAxisLeft().setAxisMaxValue(max);
            } else {
                chart.getAxisLeft().setAxisMaxValue(100);
            }
            entries.add(new BarEntry((i + 1), moves));
        }

        // The average covers recorded days only and is truncated to int. Days with 100 and 300
        // moves give 200, max 300 and a ratio of about 0.667, so on a chart 600 pixels high the
        // line rises about 400 pixels.
        int aver = (int)(average / daysAverage);
        float ratio =  aver / max;
        Log.i(LOG, "Average moves are: " + aver);
        Log.i(LOG, "ratio : " + ratio );
        Log.i(LOG, "chart height : " + chart.getHeight());
        Log.i(LOG, "Move pixels: " + chart.getHeight() * ratio );
        animateAverageLine(chart.getHeight() * ratio);

        // The month chart uses three bands, and -1 hides rest and extreme; for the two days above,
        // low and normal each get 50.
        animateData(-1, Math.round(lowDays / daysAverage * 100),
                Math.round(normalDays / daysAverage * 100),
                Math.round(highDays / daysAverage * 100),
                -1);


        BarDataSet dataSet = new BarDataSet(entries, ""); // add entries to dataset
        dataSet.setValueFormatter(new ChartValueFormatter(1));
        //Creating a ColorList which you are going to use to fill your data on chart.
        List<Integer> colors = new ArrayList<>();
        // Three colours, low to high; the hourly chart passes all five bands.
        colors.add(activity.getResources().getColor(R.color.low));
        colors.add(activity.getResources().getColor(R.color.normal));
        colors.add(activity.getResources().getColor(R.color.high));
        dataSet.setColors(entries, colors, 2);
        dataSet.setValueTextColor(activity.getResources().getColor(R.color.black));

        BarData data = new BarData(dataSet);
        data.setBarWidth(.8f);
        data.setHighlightEnabled(false);

        chart.setData(data);
        // Bars grow from the axis over 2000 ms.
        chart.animateY(2000);
    }

    /**
     * Moves the average line up by pixelsToMove and keeps it at the end position. Its layout
     * position does not change, which is why callers run clearAnimation before drawing another
     * chart, returning the line to its base.
     */
    private void animateAverageLine(float pixelsToMove){
        rlAverage.setVisibility(View.VISIBLE);
        TranslateAnimation moveAnim = new TranslateAnimation(0, 0, 0, -pixelsToMove);
        moveAnim.setDuration(1000);
        moveAnim.setFillAfter(true);
        rlAverage.startAnimation(moveAnim);
    }

    /**
     * Lifts any view by pixelsToMove and keeps it there; rlAverage is shown as well, even when it
     * is not the view moved.
     */
    private void moveView(View v, float pixelsToMove){
        rlAverage.setVisibility(View.VISIBLE);
        TranslateAnimation moveAnim = new TranslateAnimation(0, 0, 0, -pixelsToMove);
        moveAnim.setDuration(1000);
        moveAnim.setFillAfter(true);
        v.startAnimation(moveAnim);
    }

    /**
     * Writes each band's percentage into its circle and replays the grow animations: rest and
     * extreme take 1000 ms, low and high 750 ms, normal 500 ms. A value of -1 hides the rest or
     * extreme column with INVISIBLE, so the other columns keep their places.
     */
    private void animateData(int rest, int low, int normal, int high, int extreme){
        Log.i(LOG, "animate rest:" + rest + " low:" + low + " normal:" + normal + " high:" + high + " extreme:" + extreme);

        if(rest == -1){
            llRest.setVisibility(View.INVISIBLE);
        } else {
            llRest.setVisibility(View.VISIBLE);
        }

        anim.setDuration(1000);
        anim2.setDuration(750);
        anim3.setDuration(500);

        cvRest.setShowText(String.valueOf(rest));
        cvRest.startAnimation(anim);
        // translationY sets an absolute offset of 10 pixels, so repeated calls don't add up.
        cvRest.animate().translationY(10);

        cvLow.setShowText(String.valueOf(low));
        cvLow.startAnimation(anim2);
        cvLow.animate().translationY(10);

        cvNormal.setShowText(String.valueOf(normal));
        cvNormal.startAnimation(anim3);
        cvNormal.animate().translationY(10);

        cvHigh.setShowText(String.valueOf(high));
        cvHigh.startAnimation(anim2);
        cvHigh.animate().translationY(10);

        if(extreme == -1){
            llExtreme.setVisibility(View.INVISIBLE);
        } else {
            llExtreme.setVisibility(View.VISIBLE);
        }

        cvExtreme.setShowText(String.valueOf(extreme));
        cvExtreme.startAnimation(anim);
        cvExtreme.animate().translationY(10);
    }

    /**
     * Draws 24 hourly bars and the five band percentages for one day. Hours marked -1 get an empty
     * bar and are left out of the percentages; when no hour has data the chart is hidden and the
     * no-data text shown instead.
     */
    private void setChart(ItemMoves day) {
        rlAverage.clearAnimation();
        rlAverage.setVisibility(View.GONE);
        chart.setHighlightFullBarEnabled(true);

        chart.getLegend().setEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setLabelRotationAngle(15);
        xAxis.setLabelCount(8);
        xAxis.setGranularity(1);
        xAxis.setValueFormatter(new ChartValueFormatter(2));
        xAxis.setTextSize(8);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        YAxis axisLeft = chart.getAxisLeft();
        axisLeft.setAxisMinValue(0f);
        axisLeft.setValueFormatter(new ChartValueFormatter(3));
        axisLeft.setGridColor(activity.getResources().getColor(R.color.white));
        axisLeft.setDrawGridLines(false);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setPinchZoom(false);
        // Zooming works only horizontally, up to three times.
        chart.getViewPortHandler().setMaximumScaleX(3f);
        chart.getViewPortHandler().setMaximumScaleY(1f);
        // Same pager handling as the swipe area; returning false leaves each touch to the chart's
        // own dragging and zooming.
        chart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        ((BaseTabsActivity)activity).viewPager.setSwipeable(false);
                        break;
                    case MotionEvent.ACTION_UP:
                        ((BaseTabsActivity)activity).viewPager.setSwipeable(true);
                        break;
                }
                return false;
            }
        });
        chart.setExtraRightOffset(20f);
        chart.getAxisLeft().setAxisMinValue(0);
        chart.getAxisLeft().setDrawGridLines(true);
        chart.getAxisLeft().setAxisLineColor(activity.getResources().getColor(R.color.chart_line_color));
        chart.getAxisLeft().setGridColor(activity.getResources().getColor(R.color.chart_line_color));
        chart.getAxisLeft().setTextColor(activity.getResources().getColor(R.color.white));
        chart.getAxisRight().setEnabled(false);

        Description description = new Description();
        description.setText("");
        chart.setDescription(description);

        List<BarEntry> entries = new ArrayList<BarEntry>();
        boolean dayHasPoints = false;

        float max = 0;
        float averageHours = 0;
        float rest = 0, low = 0, normal = 0, high = 0, extreme = 0;
        for (int i = 0; i < 24; i ++){
            // -1 marks an hour the server did not report.
            if(day.getMovesByHours().get(i) == -1){
                entries.add(new BarEntry(i, 0));
            } else {
                averageHours ++;
                // Bands per hour: under 10 rest, under 50 low, under 200 normal, under 400 high,
                // otherwise extreme.
                if(day.getMovesByHours().get(i) < 10){
                    rest ++;
                } else if(day.getMovesByHours().get(i) < 50){
                    low ++;
                } else if(day.getMovesByHours().get(i) < 200){
                    normal ++;
                } else if(day.getMovesByHours().get(i) < 400){
                    high ++;
                } else {
                    extreme ++;
                }
                float y = 0;
                if(day.getMovesByHours().get(i) == -1){
                    y = 0;
                } else if(day.getMovesByHours().get(i) == 0){
                    y = 1;
                } else {
                    y = day.getMovesByHours().get(i);
                }
                if(y> max){
                    max = y;
                }
                entries.add(new BarEntry(i, y));
                dayHasPoints = true;
            }
        }


        // Same minimum axis height of 100 as the month chart.
        if(max > 100){
            chart.getAxisLeft().setAxisMaxValue(max);
        } else {
            chart.getAxisLeft().setAxisMaxValue(100);
        }

        if(dayHasPoints){
            chart.setVisibility(View.VISIBLE);
            txtNoData.setVisibility(View.GONE);
            BarDataSet dataSet = new BarDataSet(entries, ""); // add entries to dataset
            dataSet.setValueFormatter(new ChartValueFormatter(1));
            //Creating a ColorList which you are going to use to fill your data on chart.
            List<Integer> colors = new ArrayList<>();
            colors.add(activity.getResources().getColor(R.color.rest));
            colors.add(activity.getResources().getColor(R.color.low));
            colors.add(activity.getResources().getColor(R.color.normal));
            colors.add(activity.getResources().getColor(R.color.high));
            colors.add(activity.getResources().getColor(R.color.extreme));
            dataSet.setColors(entries, colors, 1);
            dataSet.setValueTextColor(activity.getResources().getColor(R.color.black));

            BarData data = new BarData(dataSet);
            data.setBarWidth(.8f);
            data.setHighlightEnabled(false);

            chart.setData(data);
            chart.animateY(2000);
        } else {
            chart.setVisibility(View.GONE);
            txtNoData.setVisibility(View.VISIBLE);
        }

        // Percentages of the hours with data. Hours with 5, 30, 250 and 0 moves give 4 hours: rest
        // 2 (the 5 and the 0), low 1, high 1, so rest 50, low 25, normal 0, high 25, extreme 0.
        animateData(
                Math.round(rest/averageHours * 100),
                Math.round(low/averageHours * 100),
                Math.round(normal/averageHours * 100),
                Math.round(high/averageHours * 100),
                Math.round(extreme/averageHours * 100));
    }

    /**
     * When the page becomes visible, asks the activity to reload info. This can be called before
     * onAttach, while activity is still null, and the resulting exception is caught.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Utils.logData("123 onsetUserVisibleHint " + isVisibleToUser);
        if (isVisibleToUser) {
            try {
                ((BaseTabsActivity) activity).getInfo(false, true);
                Utils.logData("Update info()");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * On an "image" broadcast, reloads the picture saved under the watch nickname with the same
     * rotate, square and crop steps as setProfilePicture and keeps it in the bitmap field. The
     * outer catches log out-of-memory errors and other exceptions.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("image")) {
                try {
                    Utils.logData("BroadCast recieve");
                    String path = Preferences.getString(activity, Utils.getWatchNickname(), "");
                    if (!path.equals("")) {
                        //try to open the saved image file
                        try {
                            Utils.logData("Position 1");
                            bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), Uri.parse("file:///" + path));
                        } catch (Exception e) {
                            Utils.logData("profile image exception occured 1" + e.toString());
                            e.printStackTrace();
                        }

                        bitmap = Utils.rotateBitmap(bitmap, path);

                        // cut picture to square
                        bitmap = Utils.getQuadradBitmap(bitmap);
                        bitmap = Utils.getCroppedBitmap(bitmap);
                        try {
                            ivPetPicture.setImageBitmap(bitmap);
                            ivSmallCamera.setVisibility(View.GONE);
                        } catch (Exception e) {
                            Utils.logData("profile image exception occured 2" + e.toString());
                            e.printStackTrace();
                        }
                    }
                } catch(OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    Utils.logData("profile image exception occured 3" + e.toString());
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Empties the data collections because getAllDays only appends and skips months already in
     * listMonths; without this a recreated view would repeat entries or add days to old months.
     * daysConverted is emptied in onCreateView instead.
     */
    @Override
    public void onDestroyView() {

        listMonths.clear();
        list.clear();
        months.clear();
        days.clear();
        // unregisterReceiver throws when the receiver was never registered, as happens when
        // onCreateView returned early, so the call is wrapped.
        try {
            activity.unregisterReceiver(receiver);
        } catch (Exception e) {
            Utils.logData("Exception in unregistering receiver " + e.toString());
        }

        super.onDestroyView();
    }
}
