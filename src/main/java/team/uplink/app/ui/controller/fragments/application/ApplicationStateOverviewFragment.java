/*
 * Shows and changes the state of one application, identified by its topic. The topic and state id
 * come in through the fragment arguments and are read in onCreate. initSpinner then builds the
 * spinner from all stored application states and selects the one matching mStateId. A user's
 * choice sends the new state id through ApplicationsManager, while onApplicationUpdated only
 * rebuilds the spinner for a matching topic; mShownPosition tells the two apart.
 */
package team.uplink.app.ui.controller.fragments.application;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.List;

import team.uplink.app.R;
import team.uplink.app.model.manager.db.DbApplicationsManager;
import team.uplink.app.model.manager.messages.ApplicationsManager;
import team.uplink.app.model.objects.Application;
import team.uplink.app.model.objects.ApplicationState;
import team.uplink.app.ui.controller.adapters.application.StatesSpinAdapter;

/**
 * Details page of an application board: a spinner with the application's state. Choosing a state
 * sends it to the server, as ApplicationActivity does; onApplicationUpdated shows the state the
 * application has now without sending anything.
 */
public class ApplicationStateOverviewFragment extends Fragment {
    private String mTopic;
    private String mStateId;
    private Spinner mStatesSpinner;
    private StatesSpinAdapter mStateSpinAdapter;
    private int mShownPosition;

    public static ApplicationStateOverviewFragment newInstance(String topic, ApplicationState state) {
        Bundle args = new Bundle();
        args.putString("topic", topic);
        // A null state is stored as a null id, which leaves the spinner on its first entry.
        args.putString("state", state != null ? state.getId() : null);
        ApplicationStateOverviewFragment fragment = new ApplicationStateOverviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTopic = requireArguments().getString("topic");
        mStateId = requireArguments().getString("state");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_application_state_overview, container, false);
        mStatesSpinner = view.findViewById(R.id.states_spinner);
        initSpinner();
        return view;
    }

    public void onApplicationUpdated(Application application) {
        // Updates for other topics are ignored. The state is kept even before the view exists, so
        // a later onCreateView shows it.
        if (application != null && application.getTopic().equals(mTopic)) {
            mStateId = application.getState() != null ? application.getState().getId() : null;
            // The spinner is null until onCreateView has run.
            if (mStatesSpinner != null) {
                initSpinner();
            }
        }
    }

    private void initSpinner() {
        List<ApplicationState> states = DbApplicationsManager.getAllApplicationStates();
        // If no state's id equals mStateId, a null id included, the first entry stays selected.
        int indexToSelect = 0;
        for (int i = 0; i < states.size(); i++) {
            if (states.get(i).getId().equals(mStateId)) {
                indexToSelect = i;
                break;
            }
        }

        // The listener is set after the selection, so showing a state sends nothing.
        mStatesSpinner.setOnItemSelectedListener(null);
        // The second boolean tells StatesSpinAdapter whether a state is known.
        mStateSpinAdapter = new StatesSpinAdapter(requireContext(), R.layout.spinner_text_item, states, true, mStateId != null);
        mStatesSpinner.setAdapter(mStateSpinAdapter);
        // Passing false selects without animation.
        mStatesSpinner.setSelection(indexToSelect, false);
        // The position is recorded so the listener can tell this programmatic selection from the
        // user's.
        mShownPosition = indexToSelect;
        mStatesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports the position it was set to; only a change is sent.
                if (position != mShownPosition) {
                    mShownPosition = position;
                    mStateId = mStateSpinAdapter.getItem(position).getId();
                    // mStateId is set first, so a later rebuild keeps the chosen state; then the
                    // new id is sent for this topic.
                    ApplicationsManager.updateApplicationState(null, mTopic, mStateId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
