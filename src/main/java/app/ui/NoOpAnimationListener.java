/*
 * Implements all three animation callbacks with empty bodies, so it can be passed wherever a
 * listener is required and reacts to no event.
 */
package app.ui;

import android.view.animation.Animation;

public class NoOpAnimationListener implements Animation.AnimationListener {
    public NoOpAnimationListener() {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
