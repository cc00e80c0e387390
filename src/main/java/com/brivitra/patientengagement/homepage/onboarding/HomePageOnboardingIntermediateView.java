/*
 * Puts a HomePageOnboardingView fragment into this view's own container, using the child fragment
 * manager of the fragment that hosts the view, and removes it again when onboarding completes.
 * bind has to run while the view has an id and sits inside a fragment.
 */
package com.brivitra.patientengagement.homepage.onboarding;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.onboarding.IOnboardingListener;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * Holds the home page's welcome onboarding ({@link HomePageOnboardingView}, a child of the home page's fragment)
 * over the home page, and takes it away when it completes.
 */
public class HomePageOnboardingIntermediateView extends FrameLayout {
    public HomePageOnboardingIntermediateView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(UserContext userContext, IOnboardingListener listener) {
        // findFragment throws if the view is not within a fragment, so bind must come after the
        // view is attached to one.
        FragmentManager fragmentManager = FragmentManager.findFragment(this).getChildFragmentManager();
        HomePageOnboardingView onboardingView = new HomePageOnboardingView();
        onboardingView.initialize(userContext, showOnboardingScreen -> {
            // commitAllowingStateLoss lets the removal go through even after state was saved; the
            // listener is called after the removal is queued.
            fragmentManager.beginTransaction().remove(onboardingView).commitAllowingStateLoss();
            listener.onOnboardingComplete(showOnboardingScreen);
        }, getContext() instanceof IComponentHost ? (IComponentHost) getContext() : null);
        // replace puts the fragment into the container whose id is this view's id.
        fragmentManager.beginTransaction().replace(getId(), onboardingView).commit();
    }
}
