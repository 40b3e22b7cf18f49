/*
 * Edits one text block (number, name, text) in a form that it looks up through the hosting
 * activity, in one pane or two. onCreate decides whether the block is new or existing. If the
 * store has not loaded an existing block yet, the fragment waits for onTextBlocksLoaded to bind
 * it; otherwise onActivityCreated binds it. A new block gets the next free number after the one
 * last saved in shared preferences. onPause writes changed fields back to the store unless
 * suppressNextSave was called.
 */
package de.dorvoza.android.invoiceenroute;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextBlockFragment extends Fragment implements TextBlockStore.LoadedListener {

    /**
     * Last bound or saved state; saveTextBlock compares the form with it and replaces it on save.
     */
    TextBlock textBlock = null;
    boolean singlePane = true;
    boolean dirty = false;
    boolean isNew = false;
    boolean skipSave = false;
    /**
     * -3 means no load is pending; any other value is the id awaited from the store.
     */
    long pendingId = -3L;

    /**
     * onCreate reads this id when there is no saved state; -1 asks for a new block.
     */
    public static TextBlockFragment newInstance(long itemId) {
        Bundle args = new Bundle();
        args.putLong("id", itemId);

        TextBlockFragment f = new TextBlockFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onTextBlocksLoaded() {
        // Unregisters before binding, then takes the awaited block from the store and clears the
        // pending marker.
        TextBlockStore store = TextBlockStore.getInstance(getActivity());
        store.setLoadedListener(null);
        textBlock = store.getTextBlock(pendingId);
        pendingId = -3L;
        bindFields();
    }

    public void suppressNextSave() {
        skipSave = true;
    }

    /**
     * Group 1 is the prefix and group 2 the trailing digits, incremented and zero-padded to the
     * old digit count: INV007 becomes INV008, and 999 becomes 1000 because padding only sets a
     * minimum width. Digits too long for a long, or exactly Long.MAX_VALUE, show a toast and
     * return the id unchanged, which bindFields takes as the end of its search.
     */
    String incrementId(String textBlockId, Matcher matcher) {

        try {
            long numericValueOfSerialNumber = Long.valueOf(matcher.group(2));
            if (numericValueOfSerialNumber < Long.MAX_VALUE) {
                String formatString = "%0" + matcher.group(2).length() + "d";
                textBlockId = matcher.group(1) + String.format(formatString, ++numericValueOfSerialNumber);
            } else {
                Toast.makeText(getActivity(), R.string.number_too_large, Toast.LENGTH_LONG).show();
            }
        } catch (NumberFormatException nfe) {
            Toast.makeText(getActivity(), R.string.number_too_large, Toast.LENGTH_LONG).show();
        }
        return textBlockId;
    }

    /**
     * An existing block is copied into the form; a new block gets a fresh number once, and an
     * otherwise empty block carrying it.
     */
    void bindFields() {

        if (textBlock != null) {
            if (this.getActivity() != null) {
                EditText eT = (EditText) getActivity().findViewById(R.id.textBlockId);
                // Returns when the form is not in the activity's layout; the other fields are then
                // looked up without a check.
                if (eT == null) {
                    return;
                }
                eT.setText(textBlock.getNumber());
                eT = (EditText) getActivity().findViewById(R.id.name);
                eT.setText(textBlock.getName());
                eT = (EditText) getActivity().findViewById(R.id.text);
                eT.setText(textBlock.getDescription());
            }
        } else {
            if (isNew) {

                SharedPreferences sharedPreferences =
                        getActivity().getSharedPreferences(getString(R.string.preference_file_ids), Context.MODE_PRIVATE);
                // Starts from the number last saved by saveTextBlock; a missing or empty value
                // falls back to 000, so the first new block gets 001.
                String newId = sharedPreferences.getString(getString(R.string.pref_textblock_id), "-1");

                if (newId.equals("-1") || newId.isEmpty()) {
                    newId = "000";
                }

                TextBlock test = null;

                // Lazy prefix and trailing digits, so only the final run of digits changes:
                // A12B034 splits into A12B and 034.
                Pattern p = Pattern.compile("(.*?)(\\d+)$");
                boolean noDigits = false;
                // Increment the trailing number until no text block uses the id
                do {
                    Matcher matcher = p.matcher(newId);
                    if (matcher.find()) {
                        String candidateId = incrementId(newId, matcher);
                        // An id that could not be incremented ends the search
                        test = candidateId.equals(newId) ? null
                                : TextBlockStore.getInstance(this.getActivity()).getTextBlockByTextblockId(candidateId);
                        newId = candidateId;
                    } else { // No trailing digits in the id to increment
                        noDigits = true;
                    }
                } while (test != null && !noDigits);

                // An id without trailing digits resets to 000, which is used without checking the
                // store.
                if (noDigits) {
                    newId = "000";
                }

                EditText textBlockId = (EditText) getActivity().findViewById(R.id.textBlockId);
                textBlockId.setText(newId);
                // Gives saveTextBlock a non-null block to compare the form against.
                textBlock = new TextBlock();
                textBlock.setNumber(newId);

                // Cleared so later calls do not pick yet another number.
                isNew = false;
            }
        }
    }


    /**
     * Copies the form into a new block with the bound block's id and saves only when it differs,
     * returning true only then. Returns false when nothing changed or the form is absent, and
     * after a toast when no block is bound.
     */
    public synchronized boolean saveTextBlock() {

        TextBlock _textBlockItem = new TextBlock();

        if (textBlock != null) {
            _textBlockItem.setId(textBlock.getId());
            EditText eT = (EditText) getActivity().findViewById(R.id.textBlockId);
            if (eT == null) {
                return false;
            }
            String temp = eT.getText().toString();
            _textBlockItem.setNumber(temp);
            eT = (EditText) getActivity().findViewById(R.id.name);
            _textBlockItem.setName(eT.getText().toString());
            eT = (EditText) getActivity().findViewById(R.id.text);
            _textBlockItem.setDescription(eT.getText().toString());

            // Relies on TextBlock.equals to compare the form with the last saved state.
            dirty = !_textBlockItem.equals(textBlock);

            if (dirty) {
                SharedPreferences.Editor editor = getActivity().getSharedPreferences(getString(R.string.preference_file_ids), Context.MODE_PRIVATE).edit();
                // The saved number becomes the starting point for the next new block in
                // bindFields.
                editor.putString(getString(R.string.pref_textblock_id), temp);
                editor.apply();
                dirty = false;
                // Replaced before storing so the next pause compares against what was just saved.
                textBlock = _textBlockItem;

                TextBlockStore.getInstance(getActivity())
                        .saveTextBlock(_textBlockItem);
                return true;
            }
        } else {
            Toast.makeText(getActivity(), "Something went wrong: mTextBlock == null!", Toast.LENGTH_LONG).show();
        }

        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // In two panes the accept action shows only while the name field is non-empty.
        if (!singlePane) {
            EditText eT = (EditText) getActivity().findViewById(R.id.name);
            eT.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!singlePane && getActivity() instanceof InvoiceEnRoute) {
                        if (s.length() > 0) {
                            ((InvoiceEnRoute) getActivity()).showMenuItem(R.id.action_accept);
                        } else {
                            ((InvoiceEnRoute) getActivity()).hideMenuItem(R.id.action_accept);
                        }
                    }
                }
            });
        }
        // While a load is pending, binding waits for onTextBlocksLoaded.
        if (pendingId == -3L) {
            bindFields();
        }
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // This resource value sets the pane mode used by onCreateView and the name watcher.
        if (getResources().getBoolean(R.bool.has_two_panes)) {
            singlePane = false;
        } else {
            singlePane = true;
        }
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = savedInstanceState;

        if (args == null) {
            args = getArguments();
        }

        // Bundle.getLong gives 0 for a missing key, so only a missing bundle or an explicit -1
        // marks a new block.
        long itemId = args != null ? args.getLong("id") : -1L;

        if (itemId == -1L) {
            isNew = true;
        } else {
            textBlock = TextBlockStore.getInstance(getActivity()).getTextBlock(itemId);
            if (textBlock == null) {
                // Not loaded yet; bind the fields once loading has finished
                pendingId = itemId;
                // Clears the store's other callbacks, registers this fragment, then starts the
                // load.
                TextBlockStore store = TextBlockStore.getInstance(getActivity());
                store.setRefreshCallback(null);
                store.setLoadCallback(null);
                store.setLoadedListener(this);
                store.loadTextBlock(itemId);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v;
        // In one pane inside TextBlockActivity the form replaces the activity content, and inside
        // InvoiceEnRoute no view is made. In two panes the form is inflated into the container.
        if (singlePane) {
            if (getActivity() instanceof TextBlockActivity) {
                getActivity().setContentView(R.layout.textblock_form);
                v = getView();
            } else if (getActivity() instanceof InvoiceEnRoute) {
                return null;
            } else {
                v = getView();
            }
        } else {
            v = inflater.inflate(R.layout.textblock_form, container, false);
        }
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();

        // suppressNextSave skips exactly one save; the flag is reset here.
        if (!skipSave) {
            saveTextBlock();
        } else {
            skipSave = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // onCreate reads this id before the arguments, so a recreated fragment shows the same
        // block.
        if (textBlock != null) {
            outState.putLong("id", textBlock.getId());
        } else if (pendingId != -3L) {
            // A block still loading is loaded again by the recreated form.
            outState.putLong("id", pendingId);
        }
    }


}
