/*
 * Stand-in for the redbooth demo's AlertAnimator, written for this project: animates the views of
 * the alert page (page 3), dropping in (see PageAnimator).
 */
package com.redbooth.demo.animators;

import com.redbooth.WelcomeCoordinatorLayout;

public class AlertAnimator extends PageAnimator {
    public AlertAnimator(WelcomeCoordinatorLayout coordinator) {
        super(coordinator, 3, 0f, -40f);
    }
}
