/*
 * Shows a training screen where a background image holds five touch areas: four send a numbered
 * command to the server and the fifth opens the training video screen. After the first layout
 * pass, the touch areas are rescaled from a reference layout to the current display and image
 * size, and then touch listeners are attached. Pressing an area swaps the background to that
 * button's pressed image, and releasing restores the idle image. Server replies appear as toasts
 * only while the fragment is still attached. Tooltip progress is a counter stored in Preferences
 * under one key, which this fragment shares with the dismiss-listener classes in this package;
 * those classes read the fragment's view and tooltip fields directly.
 */
package com.elsazo.myki_pet.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.elsazo.myki_pet.CustomToast;
import com.elsazo.myki_pet.Preferences;
import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.Utils;
import com.elsazo.myki_pet.activities.BaseTabsActivity;
import com.elsazo.myki_pet.activities.TrainingVideoActivity;
import com.elsazo.myki_pet.volley.MyVolley;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.HashMap;

import org.json.JSONObject;

public class FragmentPaw extends Fragment {

    private final String LOG_TAG = FragmentPaw.class.getSimpleName();

    /**
     * Inflated root view, kept because the tooltip code and the dismiss listeners in this package
     * take their Context from it; it is null until onCreateView runs.
     */
    View view;

    RelativeLayout rlBackground;
    ImageView ivBackground;
    Button button_calculate;

    private View btnSignal1;
    private View btnSignal2;
    private View btnSignal3;
    private View btnSignal4;
    private View btnSignal5;
    /**
     * Preferences key for the tooltip step counter. The listener classes repeat the same literal,
     * so both must change together.
     */
    private final String TOOLTIP_KEY = "tooltipcount_paw";
    /**
     * Reference sizes that initButtons divides by: the display width by testDeviceWidth and the
     * background image height by viewHeight.
     */
    final int testDeviceWidth = 768;
    final int testDeviceHeight = 1038;
    final int viewHeight = 728;
    double originalProportion = 1.21875;
    //btn1
    final double btn1Const1 = 15.36;
    final double btn1Const2 = 3.744;
    final double btn1Const3 = 2.7529411764705882;
    final double btn1Const4 = testDeviceWidth / 170.0;
    //btn2
    final double btn2Const1 = 3.84;
    final double btn2Const2 = 9.36;
    final double btn2Const3 = 2.7529411764705882;
    final double btn2Const4 = testDeviceWidth / 170.0;
    //btn3
    final double btn3Const1 = 2.0;
    final double btn3Const2 = 9.36;
    final double btn3Const3 = 2.7529411764705882;
    final double btn3Const4 = testDeviceWidth / 170.0;
    //btn4
    final double btn4Const1 = 1.37142857142857142857142857142857142857142857142857;
    final double btn4Const2 = 3.60;
    final double btn4Const3 = 2.7529411764705882;
    final double btn4Const4 = testDeviceWidth / 170.0;
    //btn5
    final double btn5Const1 = 4.26666666666666666666666666666666666666666666666667;
    final double btn5Const2 = 1.38461538461538461538461538461538461538461538461538;
    final double btn5Const3 = 8.50909090909091;
    final double btn5Const4 = testDeviceWidth / 100.0;
    //btn6
    final double btn6Const1 = 2.25882352941176470588235294117647058823529411764706;
    final double btn6Const2 = 1.872;
    final double btn6Const3 = 8.50909090909091;
    final double btn6Const4 = testDeviceWidth / 100.0;
    //btn7
    final double btn7Const1 = 1.5360000;
    final double btn7Const2 = 1.38461538461538461538461538461538461538461538461538;
    final double btn7Const3 = 8.50909090909091;
    final double btn7Const4 = testDeviceWidth / 100.0;

    private SimpleTooltip.Builder myTooltipBuilder;
    /**
     * Package-visible so that the tooltip dismiss-listener classes can check and dismiss them;
     * each one may be null.
     */
    SimpleTooltip myTooltip, tooltipNext, tooltipSkip;

    /**
     * Gesture callbacks that only log. Returning true from onSingleTapUp reports the tap as
     * handled.
     */
    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {

            Utils.logData("onSingleTapUp");
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            Utils.logData("onLongPress");
        }
    }

    private GestureDetector gestureDetector;

    public FragmentPaw() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_paw, container, false);

        rlBackground = view.findViewById(R.id.rl_background);
        ivBackground = view.findViewById(R.id.iv_background);
        btnSignal1 = view.findViewById(R.id.ib1);
        btnSignal2 = view.findViewById(R.id.ib2);
        btnSignal3 = view.findViewById(R.id.ib3);
        btnSignal4 = view.findViewById(R.id.ib4);
        btnSignal5 = view.findViewById(R.id.ib5);


        ViewTreeObserver vto = rlBackground.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                // button sizes are known only after the first layout pass
                ivBackground.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.training_btns_pet));
                initButtons();
                setButtonListeners();
                // Removing the listener makes this run once. initButtons scales the buttons'
                // current sizes, so running it on every layout pass, including the pass its own
                // setLayoutParams calls cause, would scale them again each time.
                rlBackground.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });


        return view;
    }


    /**
     * Each area forwards its touches with a fixed index from 1 to 5, which selects the pressed
     * image and the action in onButtonsTouch.
     */
    private void setButtonListeners() {
        btnSignal1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return onButtonsTouch(motionEvent, 1);
            }
        });
        btnSignal2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                return onButtonsTouch(motionEvent, 2);
            }
        });
        btnSignal3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                return onButtonsTouch(motionEvent, 3);
            }
        });
        btnSignal4.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                return onButtonsTouch(motionEvent, 4);
            }
        });
        btnSignal5.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                return onButtonsTouch(motionEvent, 5);
            }
        });
    }

    /**
     * A press swaps in the pressed image and fires the action, and a release or a cancel restores
     * the idle image.
     */
    private boolean onButtonsTouch(MotionEvent motionEvent, int button) {
        // Returning true for ACTION_DOWN is what makes the framework deliver the later ACTION_UP
        // or ACTION_CANCEL of the same gesture to this listener.
        if (motionEvent.getAction() == (MotionEvent.ACTION_DOWN)) {
            Utils.logData("btnSignal1 ACTION_DOWN");
            switch (button) {
                case 1:
                    ivBackground.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.training_btn1));
                    sendCommandToServer(1);
                    break;
                case 2:
                    ivBackground.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.training_btn2));

                    sendCommandToServer(2);
                    break;
                case 3:
                    ivBackground.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.training_btn3));

                    sendCommandToServer(3);
                    break;
                case 4:
                    ivBackground.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.training_btn4));

                    sendCommandToServer(4);
                    break;
                // The fifth area sends no command. It shows its own pressed image and starts the
                // training video screen instead.
                case 5:
                    ivBackground.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.training_btn6));
                    showTraingingVideo();
                    break;
            }
            return true;
        } else if (motionEvent.getAction() == (MotionEvent.ACTION_UP)
                || motionEvent.getAction() == (MotionEvent.ACTION_CANCEL)) {
            Utils.logData("btnSignal1 ACTION_UP");
            ivBackground.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.training_btns_pet));
            return true;
        }

        // Other actions such as moves are not consumed, so the background keeps the pressed image
        // until ACTION_UP or ACTION_CANCEL arrives.
        return false;

    }

    private void showTraingingVideo() {
        Intent intent = new Intent(getActivity(), TrainingVideoActivity.class);
        startActivity(intent);

    }

    private void sendCommandToServer(int position) {

        // Example: position 3 gives baseUrl, then test/audio/3?id= and the current watch id.
        String url = Utils.baseUrl + "test/audio/" + position + "?id=" + Utils.getWatchId();

        MyVolley.requestJSONObject(url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Utils.logData("response: " + response.toString());
                        // A toast confirms the request only when "isok" is true and the screen
                        // is still there. A missing or false flag shows nothing and does not go
                        // to the error path.
                        if (response.optBoolean("isok", false) && getActivity() != null) {
                            new CustomToast().showToast(getActivity(), getActivity().getResources().getString(R.string.request_send_text), false);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The reply can arrive after the fragment has left its activity, so errors
                        // are reported only while an activity is still attached.
                        if (getActivity() != null) {
                            Utils.getErrorResponse(getActivity(), error, "", new CustomToast(), "");
                        }
                    }
                },
                new HashMap<String, String>(), true, true);


    }

    /**
     * Rescales each touch area by two factors: contX is the display width over 768 and contY is
     * the background image height over 728. Width and left margin scale by contX, height and top
     * margin by contY, and each is truncated to int. Example: a display width of 1080 gives contX
     * 1.40625, so a 100 px wide button with a left margin of 20 becomes 140 px wide at margin 28.
     * Each new LayoutParams carries only the size and these two margins, so any other rules or
     * margins from the layout file are not kept.
     */
    private void initButtons() {

        Utils.logData("initButtons");

        Display d = getActivity().getWindowManager().getDefaultDisplay();
        Point p = new Point();
        d.getSize(p);
        int width = p.x;
        int height = p.y;

        // The cast requires the host to be a BaseTabsActivity; any other host throws
        // ClassCastException here.
        int height_full_view = ((BaseTabsActivity) getActivity()).rlFullView.getHeight();

        Utils.logData("Device width: " + d.getWidth() + " 2: " + width);
        Utils.logData("Image width: " + ivBackground.getHeight() + " 2: " + width);
        Utils.logData("Device height: " + d.getHeight() + " 2: " + height);

        Utils.logData("fragment height is: " + rlBackground.getHeight());
        Utils.logData("new difference: " + rlBackground.getHeight());

        double contX = d.getWidth() / (double) testDeviceWidth;
        double contY = (double) ivBackground.getHeight() / viewHeight;

        Utils.logData("contX: " + contX);
        Utils.logData("contY: " + contY);
        Utils.logData("statusbar height: " + getStatusBarHeight());
        Utils.logData("Full view height: " + ((BaseTabsActivity) getActivity()).rlFullView.getHeight());

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) btnSignal1.getLayoutParams();
        // getWidth and getHeight hold real values only after layout, which is why this method runs
        // from the global layout callback.
        RelativeLayout.LayoutParams paramsNew = new RelativeLayout.LayoutParams((int) (btnSignal1.getWidth() * contX), (int) (btnSignal1.getHeight() * contY));
        paramsNew.leftMargin = (int) (layoutParams.leftMargin * contX);
        paramsNew.topMargin = (int) (layoutParams.topMargin * contY);

        // the margin adjusted to the full view height is only logged, not applied
        Utils.logData("Top margin old: " + layoutParams.topMargin);
        // The multiply and the divide run in int arithmetic, so the quotient is truncated before
        // the double subtraction.
        double topMarginAdjusted = rlBackground.getHeight() * layoutParams.topMargin / height_full_view
                - height_full_view + rlBackground.getHeight();
        Utils.logData("Top margin new: " + (int) (topMarginAdjusted * contY));

        btnSignal1.setLayoutParams(paramsNew);

        layoutParams = (RelativeLayout.LayoutParams) btnSignal2.getLayoutParams();
        Utils.logData("width old: " + btnSignal2.getWidth() + " height old: " + btnSignal2.getHeight());
        paramsNew = new RelativeLayout.LayoutParams((int) (btnSignal2.getWidth() * contX), (int) (btnSignal2.getHeight() * contY));
        paramsNew.leftMargin = (int) (layoutParams.leftMargin * contX);
        paramsNew.topMargin = (int) (layoutParams.topMargin * contY);
        btnSignal2.setLayoutParams(paramsNew);

        //3
        layoutParams = (RelativeLayout.LayoutParams) btnSignal3.getLayoutParams();
        paramsNew = new RelativeLayout.LayoutParams((int) (btnSignal3.getWidth() * contX), (int) (btnSignal3.getHeight() * contY));
        paramsNew.leftMargin = (int) (layoutParams.leftMargin * contX);
        paramsNew.topMargin = (int) (layoutParams.topMargin * contY);
        btnSignal3.setLayoutParams(paramsNew);
        //4
        layoutParams = (RelativeLayout.LayoutParams) btnSignal4.getLayoutParams();
        paramsNew = new RelativeLayout.LayoutParams((int) (btnSignal4.getWidth() * contX), (int) (btnSignal4.getHeight() * contY));
        paramsNew.leftMargin = (int) (layoutParams.leftMargin * contX);
        paramsNew.topMargin = (int) (layoutParams.topMargin * contY);
        btnSignal4.setLayoutParams(paramsNew);
        // 5
        layoutParams = (RelativeLayout.LayoutParams) btnSignal5.getLayoutParams();
        paramsNew = new RelativeLayout.LayoutParams((int) (btnSignal5.getWidth() * contX), (int) (btnSignal5.getHeight() * contY));
        paramsNew.leftMargin = (int) (layoutParams.leftMargin * contX);
        Utils.logData(" 5 width old: " + btnSignal5.getWidth() + " height old: " + btnSignal5.getHeight());
        Utils.logData(" 5 width new: " + (btnSignal5.getWidth() * contX) + " height new: " + (btnSignal5.getHeight() * contY));
        paramsNew.topMargin = (int) (layoutParams.topMargin * contY);
        btnSignal5.setLayoutParams(paramsNew);


    }

    /**
     * Looks up the platform's status bar height resource by name. getIdentifier returns 0 when no
     * such resource exists, and the result then stays 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getActivity().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getActivity().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Builds the tooltip configuration with a dismiss listener that moves the stored step counter
     * forward and calls showTooltip again for the next step. If any step throws, the whole attempt
     * is retried after 350 ms on a Handler bound to the calling thread's Looper.
     */
    private void showTooltip() {
        try {
            myTooltipBuilder = new SimpleTooltip.Builder(getActivity())
                    .animated(true)
                    .transparentOverlay(false)
                    .dismissOnOutsideTouch(false)
                    .focusable(false)
                    .arrowColor(Color.WHITE)
                    .contentView(R.layout.tooltip_custom, R.id.tv_text)
                    .onDismissListener(new SimpleTooltip.OnDismissListener() {
                        @Override
                        public void onDismiss(SimpleTooltip tooltip) {
                            // Example: an unset counter reads as 1 and is stored as 2.
                            Preferences.putInt(view.getContext(),
                                    TOOLTIP_KEY, Preferences.getInt(getActivity(), TOOLTIP_KEY, 1) + 1);
                            showTooltip();
                        }
                    });

            if (tooltipSkip != null) {
                tooltipSkip.isShowing();
            }

            if (tooltipNext != null) {
                tooltipNext.isShowing();
            }

            if (myTooltip != null) {
                myTooltip.isShowing();
            }

        } catch (Exception e) {
            e.printStackTrace();


            new Handler().postDelayed(new Runnable() {
                public void run() {
                    showTooltip();
                }
            }, 350);
        }
    }

    /**
     * Becoming visible starts the tooltip flow. Becoming hidden dismisses any tooltip that is
     * still showing, each one in its own try, so a failure on one still lets the others be closed.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            showTooltip();
        } else {
            try {
                if (tooltipSkip != null)
                    if (tooltipSkip.isShowing()) {
                        // The counter is read before dismiss() and written back after it, so any
                        // change a dismiss listener makes during dismiss() is overwritten with the
                        // earlier value.
                        int count = Preferences.getInt(view.getContext(), TOOLTIP_KEY, 1);
                        tooltipSkip.dismiss();
                        Preferences.putInt(view.getContext(), TOOLTIP_KEY, count);
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (myTooltip != null)
                    if (myTooltip.isShowing()) {
                        int count = Preferences.getInt(view.getContext(), TOOLTIP_KEY, 1);
                        myTooltip.dismiss();
                        Preferences.putInt(view.getContext(), TOOLTIP_KEY, count);
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (tooltipNext != null)
                    if (tooltipNext.isShowing()) {
                        int count = Preferences.getInt(view.getContext(), TOOLTIP_KEY, 1);
                        tooltipNext.dismiss();
                        Preferences.putInt(view.getContext(), TOOLTIP_KEY, count);
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

}
