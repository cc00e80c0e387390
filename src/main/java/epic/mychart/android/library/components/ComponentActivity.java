package epic.mychart.android.library.components;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.general.CoreActivity;

import epic.mychart.android.library.R;
import epic.mychart.android.library.location.AppointmentLocationManager;

/**
 * The screen other screens are opened in: it shows the component fragment its intent names, and those the
 * fragments open in turn. While it shows the home page (the main screen), each time it shows, the monitoring of
 * appointments for arrival is checked.
 */
public class ComponentActivity extends CoreActivity implements IComponentHost {
    /**
     * Extra keys shared by makeIntent, putIntentExtra and createFirstFragment.
     */
    private static final String EXTRA_FRAGMENT_CLASS = "ComponentActivity#fragmentClass";
    private static final String EXTRA_FRAGMENT_ARGUMENTS = "ComponentActivity#fragmentArguments";

    private FrameLayout container;
    /**
     * False until the host is told the home page loaded; onResume reads it to check arrivals again
     * only while the home page is shown.
     */
    private boolean homePageLoaded;

    /**
     * The fragment does not travel itself: its class and arguments do, and the activity makes it again.
     *
     * @return the intent that opens the fragment in a ComponentActivity
     */
    public static Intent makeIntent(Context context, Fragment fragment) {
        Intent intent = new Intent(context, ComponentActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_CLASS, fragment.getClass().getName());
        // There is always an arguments bundle, so putIntentExtra and createFirstFragment find one.
        intent.putExtra(EXTRA_FRAGMENT_ARGUMENTS, fragment.getArguments() != null ? fragment.getArguments() : new Bundle());
        return intent;
    }

    /**
     * Adds a value to the arguments the opened fragment gets.
     */
    public static Intent putIntentExtra(Intent intent, String key, String value) {
        Bundle arguments = intent.getBundleExtra(EXTRA_FRAGMENT_ARGUMENTS);
        // An intent not made by makeIntent has no bundle yet; values already in one are kept.
        if (arguments == null) {
            arguments = new Bundle();
        }
        arguments.putString(key, value);
        return intent.putExtra(EXTRA_FRAGMENT_ARGUMENTS, arguments);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        // A fixed id lets the fragment manager find the container and put the fragments back after
        // the activity is made again.
        container.setId(R.id.wp_top_level);
        setContentView(container);
        // Insets go to the top fragment only once its view exists, and pass on unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(container, (view, insets) -> {
            Fragment top = getTopFragment();
            if (top instanceof IComponentFragment && top.getView() != null) {
                ((IComponentFragment) top).onApplyWindowInsets(insets, top.getView());
            }
            return insets;
        });
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Fragment top = getTopFragment();
                // The fragment may take the back press itself; if it doesn't, the top component
                // closes, and with an empty back stack the activity finishes.
                if (!(top instanceof IComponentFragment) || !((IComponentFragment) top).onBackPressed()) {
                    closeComponent(container.getId());
                }
            }
        });
        // After the activity is made again, the fragment manager restores the fragments itself;
        // adding the first one again would show a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = createFirstFragment();
            if (fragment == null) {
                // An intent that names no fragment has nothing to show, so the screen closes at
                // once.
                finish();
                return;
            }
            // The first fragment is not put on the back stack, so closing it finishes the
            // activity.
            getSupportFragmentManager().beginTransaction().replace(container.getId(), fragment).commitNow();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onHomePageLoaded covers the first showing of the home page; this covers each return to
        // it.
        if (homePageLoaded) {
            AppointmentLocationManager.startArrivalCheck(this, null);
        }
    }

    /**
     * @return the fragment the intent names, or null when it names none
     */
    @Nullable
    protected Fragment createFirstFragment() {
        String fragmentClass = getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS);
        if (fragmentClass == null) {
            return null;
        }
        // The class is made through the fragment factory from its name, so it needs a constructor
        // with no arguments.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), fragmentClass);
        fragment.setArguments(getIntent().getBundleExtra(EXTRA_FRAGMENT_ARGUMENTS));
        return fragment;
    }

    @Nullable
    private Fragment getTopFragment() {
        return container == null ? null : getSupportFragmentManager().findFragmentById(container.getId());
    }

    @Override
    public void setTitle(@NonNull String title) {
        super.setTitle(title);
    }

    /** Closes the component shown last; the activity finishes with its first one. */
    @Override
    public void closeComponent(int id) {
        // Every component opened without NEW_WORKFLOW has a back stack entry.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void navigateToFragment(@NonNull Fragment fragment, @NonNull NavigationType navigationType) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(container.getId(), fragment);
        if (navigationType == NavigationType.NEW_WORKFLOW) { // takes the place of the component that opens it, at once
            transaction.commitNow();
        } else {
            // The entry is named after the navigation type; commit runs later, not at once.
            transaction.addToBackStack(navigationType.name()).commit();
        }
    }

    @Override
    public void launchComponentFragment(@NonNull Fragment fragment, @NonNull NavigationType navigationType, @Nullable String title) {
        // A null title keeps the current one.
        if (title != null) {
            setTitle(title);
        }
        navigateToFragment(fragment, navigationType);
    }

    @Override
    public void setToolbarVisible(boolean visible) {
        // Without an action bar nothing changes.
        if (getSupportActionBar() != null) {
            if (visible) {
                getSupportActionBar().show();
            } else {
                getSupportActionBar().hide();
            }
        }
    }

    /** This screen has no navigation bar of its own. */
    @Override
    public void setNavigationBarVisible(boolean visible) {
    }

    @Override
    public boolean isHomePageLoaded() {
        return homePageLoaded;
    }

    @Override
    public void setHomePageLoaded(boolean loaded) {
        homePageLoaded = loaded;
    }

    @Override
    public void onHomePageLoaded() {
        AppointmentLocationManager.startArrivalCheck(this, null);
    }
}
