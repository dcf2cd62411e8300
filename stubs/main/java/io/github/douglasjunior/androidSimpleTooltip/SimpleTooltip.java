// Stand-in for the SimpleTooltip library: it is not served by the registries here. Only the members the app calls;
// the app never builds a tooltip, so there is no build()/show() and no tooltip is ever showing.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;

public class SimpleTooltip {

    public interface OnDismissListener {
        void onDismiss(SimpleTooltip tooltip);
    }

    private boolean showing;

    public boolean isShowing() {
        return showing;
    }

    public void dismiss() {
        showing = false;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder animated(boolean animated) { return this; }

        public Builder transparentOverlay(boolean transparentOverlay) { return this; }

        public Builder dismissOnOutsideTouch(boolean dismiss) { return this; }

        public Builder focusable(boolean focusable) { return this; }

        public Builder arrowColor(int color) { return this; }

        public Builder contentView(int layoutRes, int textViewId) { return this; }

        public Builder onDismissListener(OnDismissListener listener) { return this; }

        public Builder padding(float padding) { return this; }

        public Builder margin(float margin) { return this; }

        public Builder overlayMatchParent(boolean matchParent) { return this; }
    }
}
