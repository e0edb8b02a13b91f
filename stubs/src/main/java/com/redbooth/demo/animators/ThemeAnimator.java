/*
 * Stand-in for the redbooth demo's ThemeAnimator, written for this project: animates the views of
 * the theme page (page 2), coming in from the left (see PageAnimator).
 */
package com.redbooth.demo.animators;

import com.redbooth.WelcomeCoordinatorLayout;

public class ThemeAnimator extends PageAnimator {
    public ThemeAnimator(WelcomeCoordinatorLayout coordinator) {
        super(coordinator, 2, -60f, 0f);
    }
}
