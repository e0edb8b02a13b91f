/*
 * Stand-in for the welcome page animations of the redbooth demo, written for this project: the
 * shared base of IntroAnimator, LockTypeAnimator, ThemeAnimator and AlertAnimator. It fades in the
 * views of one page of the WelcomeCoordinatorLayout one after another, each sliding in from an
 * offset, without needing any view id.
 */
package com.redbooth.demo.animators;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.ViewGroup;

import com.redbooth.WelcomeCoordinatorLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class PageAnimator {
    private static final long DURATION = 500;
    private static final long STAGGER = 120;

    private final View page;
    private final float dxDp;
    private final float dyDp;

    PageAnimator(WelcomeCoordinatorLayout coordinator, int pageIndex, float dxDp, float dyDp) {
        this.page = coordinator.getPage(pageIndex);
        this.dxDp = dxDp;
        this.dyDp = dyDp;
    }

    public void play() {
        if (page == null) {
            return;
        }
        View root = page;
        // step through single wrappers to reach the views that make up the page
        while (root instanceof ViewGroup && ((ViewGroup) root).getChildCount() == 1
                && ((ViewGroup) root).getChildAt(0) instanceof ViewGroup) {
            root = ((ViewGroup) root).getChildAt(0);
        }
        List<View> views = new ArrayList<>();
        if (root instanceof ViewGroup && ((ViewGroup) root).getChildCount() > 0) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views.add(((ViewGroup) root).getChildAt(i));
            }
        } else {
            views.add(root);
        }
        float density = page.getResources().getDisplayMetrics().density;
        List<Animator> animators = new ArrayList<>();
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(v,
                    PropertyValuesHolder.ofFloat(View.ALPHA, 0f, v.getAlpha()),
                    PropertyValuesHolder.ofFloat(View.TRANSLATION_X, dxDp * density, v.getTranslationX()),
                    PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, dyDp * density, v.getTranslationY()));
            animator.setDuration(DURATION);
            animator.setStartDelay(i * STAGGER);
            animators.add(animator);
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.start();
    }
}
