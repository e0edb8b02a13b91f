/*
 * Stand-in for the redbooth demo's IntroAnimator, written for this project: animates the views of
 * the intro page (page 0), rising in (see PageAnimator).
 */
package com.redbooth.demo.animators;

import com.redbooth.WelcomeCoordinatorLayout;

public class IntroAnimator extends PageAnimator {
    public IntroAnimator(WelcomeCoordinatorLayout coordinator) {
        super(coordinator, 0, 0f, 40f);
    }
}
