/*
 * Hides a given view once an animation finishes: onAnimationEnd sets it to GONE so it stops taking
 * layout space, and start and repeat events are ignored.
 */
package com.talvero.rmappsuite.listeners;

import android.view.View;
import android.view.animation.Animation;

public class AnimationEndHider implements Animation.AnimationListener {

    private View view;

    public AnimationEndHider(View view){
        this.view = view;
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
    }

    public void onAnimationRepeat(Animation animation) {
    }
}
