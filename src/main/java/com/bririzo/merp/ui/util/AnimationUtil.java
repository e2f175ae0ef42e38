package com.bririzo.merp.ui.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;

import com.bririzo.merp.R;

/**
 * Helper class which creates the animations
 */

public class AnimationUtil {

    /**
     * Hides view immediately with animation
     *
     * @param heightView view
     * @param visibility visibility to apply after animation ends
     */
    public static void hideView(@NonNull final View heightView,
                                final int visibility) {

        // A delay of 0 schedules the fade-out to start right away.
        hideView(heightView, 0, visibility);
    }

    /**
     * Hides view with delay and animation
     *
     * @param heightView view
     * @param delay      delay before animation start
     * @param visibility visibility to apply after animation ends
     */
    public static void hideView(@NonNull final View heightView,
                                long delay,
                                final int visibility) {

        // Visibility is applied only when the fade ends, so the view stays visible while it fades.
        Animation anim = AnimationUtils.loadAnimation(heightView.getContext(), R.anim.anim_activity_fade_out);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation hideAnimation) {
                heightView.setVisibility(visibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // setAnimation schedules rather than starts. The start time below defers it, so a delay of
        // 300 starts it 300 ms from now.
        heightView.setAnimation(anim);
        anim.setStartTime(AnimationUtils.currentAnimationTimeMillis() + delay);
    }

    /**
     * Shows view with animation
     *
     * @param heightView view
     */
    public static void showView(@NonNull final View heightView) {
        showView(heightView, null);
    }

    /**
     * Shows view with animation, and will run animationComplete after animation is finished
     *
     * @param heightView        view
     * @param animationComplete runnable to run after animation
     */
    public static void showView(@NonNull final View heightView, final Runnable animationComplete) {

        // Visibility is set when the fade begins so the fade-in can be seen. animationComplete
        // runs only after it ends.
        Animation anim = AnimationUtils.loadAnimation(heightView.getContext(), R.anim.anim_activity_fade_in);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation showAnimation) {
                heightView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation showAnimation) {
                if (animationComplete != null) {
                    animationComplete.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        Animation oldAnimation = heightView.getAnimation();

        if (oldAnimation != null) {
            // A pending animation that has not started, such as a delayed hide, is cancelled so it
            // cannot hide the view after this show.
            if (!oldAnimation.hasStarted()) {
                oldAnimation.cancel();
            } else if (oldAnimation.hasEnded()) {
                return;
            }
        }

        // Replaces any earlier animation on the view before starting the fade-in.
        heightView.setAnimation(anim);
        anim.start();
    }
}
