/*
 * Dismiss handler that closes the fragment's main tooltip if it is still showing. It leaves the
 * stored tooltip counter unchanged.
 */
package com.elsazo.myki_pet.fragments;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

class PawMainTooltipDismissListener implements SimpleTooltip.OnDismissListener {
   final FragmentPaw fragment;

   PawMainTooltipDismissListener(FragmentPaw fragPaw){
      fragment = fragPaw;
   }

   @Override
   public void onDismiss(SimpleTooltip tooltip) {

      if (fragment.myTooltip != null && fragment.myTooltip.isShowing()) {
         fragment.myTooltip.dismiss();

      }
   }
}
