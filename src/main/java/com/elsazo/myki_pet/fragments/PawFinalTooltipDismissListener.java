/*
 * Dismiss handler for the last tooltip step. It sets the fragment's stored tooltip counter to a
 * fixed 3, then closes the main and next tooltips if they are still showing, reading both through
 * the fragment reference.
 */
package com.elsazo.myki_pet.fragments;

import com.elsazo.myki_pet.Preferences;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

class PawFinalTooltipDismissListener implements SimpleTooltip.OnDismissListener {
   final FragmentPaw fragment;

   PawFinalTooltipDismissListener(FragmentPaw fragment){
      this.fragment=fragment;
   }

   @Override
   public void onDismiss(SimpleTooltip tooltip) {

      Preferences.putInt(fragment.view.getContext(),
            "tooltipcount_paw", 3);
      if (fragment.myTooltip != null && fragment.myTooltip.isShowing()) {
         fragment.myTooltip.dismiss();

      }

      if (fragment.tooltipNext != null && fragment.tooltipNext.isShowing()) {
         fragment.tooltipNext.dismiss();

      }
   }
}
