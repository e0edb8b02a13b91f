/*
 * Stand-in for the redbooth demo's LockTypeAnimator, written for this project: animates the views of
 * the lock type page (page 1), coming in from the right (see PageAnimator).
 */
package com.redbooth.demo.animators;

import com.redbooth.WelcomeCoordinatorLayout;

public class LockTypeAnimator extends PageAnimator {
    public LockTypeAnimator(WelcomeCoordinatorLayout coordinator) {
        super(coordinator, 1, 60f, 0f);
    }
}
