/*
 * Edits the project name of one time entry, either as the whole screen of TimeTrackingActivity or
 * embedded in another activity, and saves it through TimeEntryStore when the fragment pauses. The
 * entry id comes from saved state or the newInstance arguments; the entry is fetched in onCreate
 * and shown in onActivityCreated. Only when embedded does it watch the text field, showing the
 * accept menu item of InvoiceEnRoute while the field is not empty.
 */
package de.dorvoza.android.invoiceenroute;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class TimeEntryFragment extends Fragment {

    /**
     * The last loaded or saved entry; it is null when there is no id or no stored row, in which
     * case saving creates a new one.
     */
    TimeEntry entry;
    /**
     * Set in onAttach: true only when hosted by TimeTrackingActivity.
     */
    boolean inActivity = true;
    /**
     * Set by every text change while embedded, and recomputed by saveEntry from a comparison with
     * entry.
     */
    boolean modified = false;

    public TimeEntryFragment() {
    }

    public static TimeEntryFragment newInstance(long entryId) {
        Bundle args = new Bundle();
        args.putLong("id", entryId);
        TimeEntryFragment fragment = new TimeEntryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void loadEntry(long entryId) {
        entry = TimeEntryStore.getInstance(getActivity()).getEntry(entryId);
    }

    void showProject() {
        if (entry==null) return;
        if (getActivity()==null) return;
        EditText projectView = ((EditText)getActivity().findViewById(R.id.project));
        projectView.setText(entry.getProject());
    }

    /**
     * Builds a fresh entry from the text field, taking over entry's id if there is one, and saves
     * it only when it differs from entry and the project is not empty, so an empty field never
     * saves or clears anything. After saving, entry points to the new object, so a second call
     * with the same text saves nothing.
     */
    public synchronized void saveEntry() {
        TimeEntry temp = new TimeEntry();

        String project = ((EditText)getActivity().findViewById(R.id.project)).getText().toString();
        temp.setProject(project);
        if (entry!=null) {
            temp.setId(entry.getId());
        }
        modified = !temp.equals(entry);

        if (modified && ! project.isEmpty()) {
            // Save modified entry to DB
            modified = false;
            entry = temp;
            TimeEntryStore store = TimeEntryStore.getInstance(getActivity());
            store.saveEntry(entry);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the embedded form reacts to typing, and the cast requires the host to be
        // InvoiceEnRoute.
        if (inActivity==false) {
            ((EditText) getActivity().findViewById(R.id.project))
                    .addTextChangedListener(new TextWatcher() {

                        @Override
                        public void afterTextChanged(Editable e) {
                            modified = true;
                            if (inActivity==false) {
                                if (e.length() > 0) {
                                    ((InvoiceEnRoute)getActivity()).showMenuItem(R.id.action_accept);
                                } else {
                                    ((InvoiceEnRoute)getActivity()).hideMenuItem(R.id.action_accept);
                                }

                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s,
                                                      int start, int count, int after) {
                            // not used
                        }

                        @Override
                        public void onTextChanged(CharSequence s,
                                                  int start, int before, int count) {
                            // not used
                        }
                    });
        }
        showProject();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof TimeTrackingActivity) {
            inActivity = true;
        } else {
            inActivity = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments; onSaveInstanceState stores the shown entry's "id"
        // there, and without either the id stays -1.
        Bundle args = savedInstanceState;
        if (args == null) {
            args = getArguments();
        }
        long entryId = -1;
        if (args != null) {
            entryId = args.getLong("id");
        }

        // The store reads an entry that is not in its cache from the database; with no such row
        // entry stays null and a later save inserts a new row.
        if ((entryId != -1)) {
            TimeEntryStore store = TimeEntryStore.getInstance(getActivity());
            entry = store.getEntry(entryId);
            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        final View v;
        if (inActivity) {
            // Inside TimeTrackingActivity the layout becomes the activity's content view instead
            // of being inflated into the container.
            getActivity().setContentView(R.layout.time_tracking_form);
            v = getView();
        } else {
            v = inflater.inflate(R.layout.time_tracking_form,
                    container, false);
        }

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every pause saves, so leaving the screen stores a changed project without an explicit
        // action.
        saveEntry();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // With no entry, -1 is stored, which onCreate treats as no id.
        outState.putLong("id", entry != null ? entry.getId() : -1);
    }

    public void onEntrySaved() {
    }

}
