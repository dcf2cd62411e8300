/*
 * Watches every global layout pass of the given layout and compares the bottom of the visible
 * window with the root view's height. The callback fires only when the shown or hidden state
 * flips, not on every layout pass.
 */
package com.elsazo.myki_pet;

import android.graphics.Rect;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Reports when the soft keyboard shows or hides, judged from the layout's visible window height:
 * a visible area more than 15% shorter than the root view means the keyboard is up.
 */
public class SoftKeyboard {

    public interface SoftKeyboardChanged {
        void onSoftKeyboardHide();
        void onSoftKeyboardShow();
    }

    private SoftKeyboardChanged callback;
    private boolean shown = false;

    public SoftKeyboard(final ViewGroup layout, InputMethodManager imm) {
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                layout.getWindowVisibleDisplayFrame(visible);
                int rootHeight = layout.getRootView().getHeight();
                // A root height of 0 means no layout has been measured yet; returning here keeps
                // that case from being taken as a keyboard change.
                if (rootHeight == 0) {
                    return;
                }
                // Example: with a root height of 2000 px and a visible bottom of 1200 px, the gap
                // is 800, which exceeds the 300 threshold, so the keyboard counts as shown. A
                // visible bottom of 1900 leaves a gap of 100, under the threshold.
                boolean nowShown = rootHeight - visible.bottom > rootHeight * 0.15;
                if (nowShown == shown) {
                    return;
                }
                // The state is stored even when no callback is set, so a callback added later
                // hears only about later flips.
                shown = nowShown;
                if (callback != null) {
                    if (shown) {
                        callback.onSoftKeyboardShow();
                    } else {
                        callback.onSoftKeyboardHide();
                    }
                }
            }
        });
    }

    public void setSoftKeyboardCallback(SoftKeyboardChanged callback) {
        this.callback = callback;
    }
}
