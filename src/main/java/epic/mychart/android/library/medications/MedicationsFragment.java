/*
 * Hosts the medications web page as a child fragment: onCreateView returns an empty container with
 * a fixed id, and onViewCreated fills it with a MyChartWebViewFragment built from the signed-in
 * user's and current patient's contexts and a MedicationsWebViewManager.
 */
package epic.mychart.android.library.medications;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.PersonProvider;

/**
 * The medications list: the organization's medications page in the app's web view, for the current patient.
 */
public class MedicationsFragment extends Fragment {
    public static Fragment newInstance() {
        return new MedicationsFragment();
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(requireContext());
        // The child transaction replaces into this id, and the child fragment manager finds the
        // container again by it after recreation.
        layout.setId(R.id.wp_medications_container);
        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        UserContext userContext = PersonProvider.getUserContext();
        // After recreation the child fragment manager restores the web fragment itself, so it is
        // added only on first creation; with no user context the container stays empty.
        if (savedInstanceState == null && userContext != null) {
            MyChartWebArgs args = new MyChartWebArgs(userContext, PersonProvider.getPatientContext(), "medslist", null);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.wp_medications_container, MyChartWebViewFragment.newInstance(args, new MedicationsWebViewManager(),
                            null, MyChartWebViewFragment.ButtonStyle.NONE, false))
                    .commit();
        }
    }
}
