package com.brivitra.patientengagement.homepage.splashscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.LayoutUtil;
import com.brivitra.patientengagement.homepage.R;

/**
 * The screen a user who can see others' records gets first: whose record to show.
 */
public class ProxySplashScreenView extends LinearLayout {
    /**
     * What the splash screen tells the home page.
     */
    public interface Listener {
        void onPersonChanged(IPEPerson person);

        void onSplashScreenFinished();
    }

    public ProxySplashScreenView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Lists the persons of the user context; choosing one selects it and ends the splash screen.
     */
    public void bind(UserContext userContext, Listener listener) {
        // Clears earlier views, so binding again does not repeat the title and the buttons.
        removeAllViews();
        TextView title = new TextView(getContext());
        title.setText(R.string.wp_home_proxy_splash_title);
        addView(title);
        // One button per person, in list order. With an empty list only the title shows and
        // nothing here ends the splash screen.
        for (IPEPerson person : userContext.getPersonList()) {
            Button choice = new Button(getContext());
            choice.setText(person.getNickname());
            choice.setOnClickListener(v -> {
                // The person is reported first, so the home page knows it before the splash screen
                // ends.
                listener.onPersonChanged(person);
                listener.onSplashScreenFinished();
            });
            addView(choice);
        }
        updateLayout();
    }

    /** Keeps the content below the status bar. */
    public void updateLayout() {
        setPadding(0, LayoutUtil.getTopPadding(getContext()), 0, 0);
    }
}
