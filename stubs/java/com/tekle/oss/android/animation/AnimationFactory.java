/*
 * Replacement of the flip animation library (not served here): flips a ViewFlipper to its other
 * child, turning the old one away and the new one in around the vertical axis.
 */
package com.tekle.oss.android.animation;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ViewFlipper;

public class AnimationFactory {

    private static final int DURATION = 300;

    public enum FlipDirection {
        LEFT_RIGHT,
        RIGHT_LEFT
    }

    public static void flipTransition(ViewFlipper viewFlipper, FlipDirection direction) {
        viewFlipper.setOutAnimation(half(1f, 0f, 0));
        viewFlipper.setInAnimation(half(0f, 1f, DURATION));
        if (direction == FlipDirection.LEFT_RIGHT) {
            viewFlipper.showNext();
        } else {
            viewFlipper.showPrevious();
        }
    }

    private static Animation half(float fromX, float toX, int delay) {
        Animation animation = new ScaleAnimation(fromX, toX, 1f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(DURATION);
        animation.setStartOffset(delay);
        return animation;
    }
}
