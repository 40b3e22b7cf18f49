/*
 * Shows and edits one article in a form, taking it either from ArticleStore right away or, if the
 * store does not have it yet, once the store calls onDataReady after an asynchronous load. For a
 * new article it fills in a default tax and proposes the next free article id. Three TextWatchers
 * keep the net price, tax and gross price fields in step, and they share the updating flag so
 * their own setText calls do not set off further recalculation. The call order is onAttach, then
 * onCreate (resolves the id and may start a load), then onActivityCreated (sets up the views and
 * calls showArticle unless a load is pending). onPause calls saveArticle, which reads the form
 * back and stores it only when it changed.
 */
package de.dorvoza.android.invoiceenroute;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Form for editing a single article
 */
public class ArticleFragment extends Fragment implements ArticleStore.DataReadyListener {

    /**
     * Set in onAttach from a resource; decides how onCreateView builds the view and whether the
     * name field toggles the accept menu item.
     */
    boolean singlePane = true;
    /**
     * The article currently shown; saveArticle compares the form against it and replaces it after
     * a save. Null with isNew false means showArticle has nothing to show.
     */
    Article mArticle = null;
	boolean dirty = false;
    /**
     * Set by onCreate when the id is -1; showArticle clears it after building the new article, so
     * the defaults are filled in only once.
     */
    boolean isNew = false;
    /**
     * Only the next onPause is affected, because onPause resets the flag instead of saving.
     */
    boolean skipSave = false; // Skip saving if set to true
    // Prevent multiple runs of text-change-listener
    boolean updating = false;
    // -3 means no article is being loaded
    long pendingId = -3L;

	/**
	 * Create a new instance, providing the article id
	 * as an argument.
	 */
    public static ArticleFragment newInstance(long currId) {
        // The id travels in the arguments under "id"; onCreate reads it there when there is no
        // saved state, and -1 makes the form start a new article.
        Bundle args = new Bundle();
        args.putLong("id", currId);

        ArticleFragment f = new ArticleFragment();
        f.setArguments(args);
        return f;
    }

	/**
	 * Fragments are recreated by the framework through a public no-argument constructor, so the id
	 * must come through newInstance arguments, not a constructor parameter.
	 */
	public ArticleFragment() {
	}

    /**
     * Runs once ArticleStore has loaded the article requested in onCreate. The listener is cleared
     * first so later store events do not call back here, and pendingId goes back to -3 so
     * onSaveInstanceState uses mArticle from now on.
     */
    @Override
    public void onDataReady() {
        ArticleStore store = ArticleStore.getInstance(getActivity());
        store.setDataReadyListener(null);
        mArticle = store.getArticle(pendingId);
        pendingId = -3L;
        showArticle();
    }

    /**
     * Convert net price in gross price
     *
     * @param priceNet  price before adding tax
     * @param tax       the tax
     * @return big decimal with price including tax
     */
    BigDecimal addTax(BigDecimal priceNet, BigDecimal tax) {
        // Tax is a percentage: net plus net times tax divided by 100, with the division limited to
        // 16 significant digits (DECIMAL64). Example: 9.99 at 19 gives 189.81 / 100 = 1.8981, so
        // the result is 11.8881, unrounded.
        return priceNet.add(priceNet.multiply(tax).divide(new BigDecimal("100"), MathContext.DECIMAL64));
    }

    /**
     * Convert gross price in net price
     *
     * @param priceBrutto   price including tax
     * @param tax           the tax
     * @return big decimal with price without tax
     */
    BigDecimal removeTax(BigDecimal priceBrutto, BigDecimal tax) {
        // Inverse of addTax: gross times 100 divided by (100 + tax). Example: 11.90 at 19 gives
        // 1190 / 119 = 10. A tax of -100 makes the divisor zero and the division throws
        // ArithmeticException.
        BigDecimal divisor = tax.add(new BigDecimal("100.0"));
        return priceBrutto.multiply(new BigDecimal("100.0")).divide(divisor, MathContext.DECIMAL64);
    }

    /**
     * Used before leaving the form without storing its contents; the flag is consumed by the next
     * onPause.
     */
    public void skipNextSave() {
        skipSave = true;
    }

    /**
     * The matcher must already have matched prefix (group 1) and trailing digits (group 2). The
     * number is raised by one and zero-padded to the old digit count, e.g. "ART009" becomes
     * "ART010"; "99" becomes "100" because the width is only a minimum. If the digits exceed the
     * long range, or already equal Long.MAX_VALUE, a toast is shown and the id comes back
     * unchanged, which showArticle reads as the signal to stop searching.
     */
    String incrementNumber(String articleId, Matcher matcher) {
        try {
            long toInc = Long.valueOf(matcher.group(2));
            if (toInc < Long.MAX_VALUE) {
                String format = "%0" + matcher.group(2).length() + "d";
                articleId = matcher.group(1) + String.format(format, ++toInc);
            } else {
                Toast.makeText(getActivity(), R.string.number_too_large, Toast.LENGTH_LONG).show();
            }
        } catch (NumberFormatException e) {
            Toast.makeText(getActivity(), R.string.number_too_large, Toast.LENGTH_LONG).show();
        }
        return articleId;
    }

    /**
     * With an article loaded, copies it into the fields. With none and isNew set, fills defaults
     * and creates an Article to edit. Otherwise it does nothing.
     */
    void showArticle() {
        if (mArticle != null) {
            if (getActivity() != null) {
                ((EditText) getActivity().findViewById(R.id.articleId)).setText(mArticle.getArticleId());
                ((EditText) getActivity().findViewById(R.id.name)).setText(mArticle.getName());
                ((EditText) getActivity().findViewById(R.id.unit)).setText(mArticle.getUnit());

                EditText tv;
                EditText tax = (EditText) getActivity().findViewById(R.id.tax);
                // Decimal values are split across two fields: intValue truncates the whole part
                // here, e.g. 7.5 shows "7".
                tax.setText(String.valueOf(mArticle.getTax().intValue()));

                tv = (EditText) getActivity().findViewById(R.id.taxDec);
                // remainder(ONE) keeps only the fraction, and substring(2) drops its leading "0.":
                // 0.5 gives "5", and 0.00 gives "00". A remainder with scale 0 prints as "0",
                // which becomes an empty field.
                String decimals = mArticle.getTax().remainder(BigDecimal.ONE).toString();
                if (decimals.length() >= 2) {
                    decimals = decimals.substring(2);
                } else {
                    if (decimals.equals("0")) {
                        decimals = "";
                    }
                }
                tv.setText(decimals);

                EditText price = (EditText) getActivity().findViewById(R.id.price);
                EditText priceDec = (EditText) getActivity().findViewById(R.id.priceDec);

                // Set listener for changes to price
                price.addTextChangedListener(priceWatcher);
                // The net watchers are attached before the net price is set, so setting it below
                // fills the gross fields through priceWatcher, using the tax already written
                // above.
                priceDec.addTextChangedListener(priceWatcher);

                // This setText runs priceWatcher synchronously. The priceDec text set next
                // triggers it again with the full decimal value.
                price.setText(String.valueOf(mArticle.getPrice().intValue()));
                decimals = mArticle.getPrice().remainder(BigDecimal.ONE).toString();
                if (decimals.length() >= 2) {
                    decimals = decimals.substring(2);
                } else {
                    if (decimals.equals("0")) {
                        decimals = "";
                    }
                }
                priceDec.setText(decimals);


                EditText priceGross = (EditText) getActivity().findViewById(R.id.priceGross);
                EditText priceDecGross = (EditText) getActivity().findViewById(R.id.priceDecGross);


                // Set listener for changes to tax and gross price
                tax.addTextChangedListener(taxWatcher);
                tv.addTextChangedListener(taxWatcher);
                // Gross watchers are attached only after priceWatcher has filled the gross fields,
                // so loading does not convert the gross price back into a net price.
                priceGross.addTextChangedListener(grossWatcher);
                priceDecGross.addTextChangedListener(grossWatcher);


                ((EditText) getActivity().findViewById(R.id.description)).setText(mArticle.getDescription());
            }
        } else {
            // New article: the tax comes from the default preferences, and the article id is
            // guessed from the last saved one.
            if (isNew) {
                // If preferences could not be retrieved, use a default of 19% tax
                BigDecimal tax = new BigDecimal("19");
                // A preference that is not a valid number keeps the 19 set above.
                String strTax = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("prefs_article_standard_tax", "19");
                try {
                    tax = new BigDecimal(strTax);
                } catch (NumberFormatException e) {
                    // Keep default
                }

                // Same split as for a loaded article: e.g. 7.5 becomes "7" and "5", and 19 becomes
                // "19" and an empty decimal field.
                String taxInt = String.valueOf(tax.intValue());
                String taxDec = tax.remainder(BigDecimal.ONE).toString();

                ((EditText) getActivity().findViewById(R.id.tax)).setText(taxInt);
                EditText tv = (EditText) getActivity().findViewById(R.id.taxDec);
                if (taxDec.length() >= 2) {
                    tv.setText(taxDec.substring(2));
                } else {
                    if (taxDec.equals("0")) {
                        taxDec = "";
                    }
                    tv.setText(taxDec);
                }

                // Get the last used article-id
                SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.preference_file_ids), Context.MODE_PRIVATE);
                // saveArticle writes this value after each changed save; a missing or empty value
                // starts the guess from "000".
                String articleId = sp.getString(getString(R.string.pref_article_id), "-1");

                if (articleId.equals("-1")) {
                    articleId = "000";
                } else {
                    if (articleId.isEmpty()) {
                        articleId = "000";
                    }
                }

                // Stays null when no candidate is taken, so the loop below ends after a single
                // pass.
                Article testArticle = null;

                // articleId does not end with a number
                boolean failedGuessingIds = false;
                String articleIdFound = "000";

                // Lazy prefix plus trailing digits: "INV-12" splits into "INV-" and "12". An id
                // such as "ABC" does not match, and the form then proposes "000".
                Pattern pattern = Pattern.compile("(.*?)(\\d+)$");
                Matcher matcher;

                // Increments until the candidate is not taken in the store. Example: last id A007
                // with A008 already stored tries A008, finds it, then tries A009 and stops there.
                do {
                    matcher = pattern.matcher(articleId);
                    if (matcher.find()) {
                        // Increment the number and test if the result is already in article-list
                        // If so, increment again
                        String candidate = incrementNumber(articleId, matcher);
                        // An unchanged candidate means incrementNumber could not raise the number;
                        // the loop ends and the unchanged last id is proposed.
                        if (candidate.equals(articleId)) {
                            // Number too large -> stop searching
                            testArticle = null;
                        } else {
                            testArticle = ArticleStore.getInstance(getActivity()).findByArticleId(candidate);
                        }
                        articleId = candidate;
                    } else {
                        failedGuessingIds = true;
                    }
                } while (testArticle != null && !failedGuessingIds);

                if (!failedGuessingIds) {
                    articleIdFound = articleId;
                }

                ((EditText) getActivity().findViewById(R.id.articleId)).setText(articleIdFound);
                // The price is 0.00 and the tax is the default, so saveArticle stores the new
                // article once the form differs from these values.
                mArticle = new Article();
                mArticle.setArticleId(articleIdFound);
                mArticle.setPrice(new BigDecimal("0.00"));
                mArticle.setTax(tax);

                // No text is set in these fields here, so none of the watchers fires while the new
                // form is built.
                EditText price = (EditText) getActivity().findViewById(R.id.price);
                EditText priceDec = (EditText) getActivity().findViewById(R.id.priceDec);

                // Set listener for changes to price
                price.addTextChangedListener(priceWatcher);
                priceDec.addTextChangedListener(priceWatcher);

                EditText tax1 = (EditText) getActivity().findViewById(R.id.tax);
                EditText tax2 = (EditText) getActivity().findViewById(R.id.taxDec);

                // Set listener for changes to tax
                tax1.addTextChangedListener(taxWatcher);
                tax2.addTextChangedListener(taxWatcher);

                EditText price1 = (EditText) getActivity().findViewById(R.id.priceGross);
                EditText price2 = (EditText) getActivity().findViewById(R.id.priceDecGross);
                price1.addTextChangedListener(grossWatcher);
                price2.addTextChangedListener(grossWatcher);

                // mArticle is now set, so any later call takes the first branch.
                isNew = false;
                return;
            }
        }
    }

    // Recalculate the gross price when the net price changes
    private final TextWatcher priceWatcher = new TextWatcher() {
        // All three watchers only use afterTextChanged; the other two callbacks are left empty.
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // When finished calculate tax and populate other fields (before -> after)
        @Override
        public void afterTextChanged(Editable s) {
            // Makes sure the updating routine only runs once
            if (updating) {
                return;
            } else {
                // The updating flag is shared by all three watchers. The setText calls below run
                // the other watchers synchronously, and those calls return at once, so one edit
                // causes one recalculation.
                updating = true;
            }


            EditText price1 = (EditText) getActivity().findViewById(R.id.price);
            EditText price2 = (EditText) getActivity().findViewById(R.id.priceDec);
            EditText price1Gross = (EditText) getActivity().findViewById(R.id.priceGross);
            EditText price2Gross = (EditText) getActivity().findViewById(R.id.priceDecGross);
            EditText tax1 = (EditText) getActivity().findViewById(R.id.tax);
            EditText tax2 = (EditText) getActivity().findViewById(R.id.taxDec);
            TextView grossCalcView = (TextView) getActivity().findViewById(R.id.textViewPriceGrossCalc);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Number of decimal places for displayed prices; a preference that is not a number
            // keeps 2.
            String decimalString = sharedPreferences.getString("prefs_prices_decimals", "2");
            int decimal = 2;
            try {
                decimal = Integer.parseInt(decimalString);
            } catch (NumberFormatException e) {
                // do nothing: leave default value in place;
            }


            // Empty fields count as zero, so a blank whole part with "5" in the decimal field
            // reads as 0.5.
            String priceString1 = price1.getText().toString().trim();
            if (priceString1.isEmpty()) {
                priceString1 = "0";
            }
            String priceString2 = price2.getText().toString().trim();
            if (priceString2.isEmpty()) {
                priceString2 = "00";
            }

            // Joined with '.' whatever the locale, because BigDecimal only parses '.'; the locale
            // separator appears only as a label next to the fields.
            String priceString = priceString1 + "." + priceString2;

            try {
                BigDecimal priceNet = new BigDecimal(priceString);

                String taxString = tax1.getText().toString().trim();
                if (taxString.isEmpty()) {
                    taxString = "0";
                }
                String taxString2 = tax2.getText().toString().trim();
                if (!taxString2.isEmpty()) {
                    taxString += "." + taxString2;
                }

                BigDecimal taxBigDecimal = new BigDecimal(taxString);
                BigDecimal priceGross = addTax(priceNet, taxBigDecimal);

                // Example with 2 decimals: net 10.00 at 7 gives 10.7, rounded to 10.70, which
                // fills the fields with "10" and "70".
                BigDecimal priceGrossRounded = priceGross.setScale(decimal, BigDecimal.ROUND_HALF_UP);

                price1Gross.setText(String.valueOf(priceGrossRounded.intValue()));
                String priceGrossRemainder = priceGrossRounded.remainder(BigDecimal.ONE).toString();
                if (priceGrossRemainder.length() >= 2) {
                    priceGrossRemainder = priceGrossRemainder.substring(2);
                } else {
                    if (priceGrossRemainder.equals("0")) {
                        priceGrossRemainder = "";
                    }
                }
                price2Gross.setText(priceGrossRemainder);

                // Shows the gross price with two more decimals than the fields, e.g. "( 11.8881 )"
                // for 9.99 at 19 percent, so the rounding can be seen.
                grossCalcView.setText("( " + priceGross.setScale(decimal + 2, BigDecimal.ROUND_HALF_UP).toString() + " )");
            } catch (NumberFormatException e) {
                // The error is shown on the net price field even when the tax text could not be
                // parsed. finally clears updating in both cases, so later edits still recalculate.
                price1.setError(getString(R.string.number_format_error));
            } finally {
                updating = false;
            }
        }
    };

    // Recalculate the gross price when the tax changes
    private final TextWatcher taxWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // When finished calculate tax and populate other fields (before -> after)
        @Override
        public void afterTextChanged(Editable s) {
            // Makes sure the updating routine only runs once
            if (updating) {
                return;
            } else {
                updating = true;
            }

            EditText price1 = (EditText) getActivity().findViewById(R.id.price);
            EditText price2 = (EditText) getActivity().findViewById(R.id.priceDec);
            EditText price1Gross = (EditText) getActivity().findViewById(R.id.priceGross);
            EditText price2Gross = (EditText) getActivity().findViewById(R.id.priceDecGross);
            EditText tax1 = (EditText) getActivity().findViewById(R.id.tax);
            EditText tax2 = (EditText) getActivity().findViewById(R.id.taxDec);
            TextView calcGross = (TextView) getActivity().findViewById(R.id.textViewPriceGrossCalc);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String decimalString = sharedPreferences.getString("prefs_prices_decimals", "2");
            int decimal = 2;
            try {
                decimal = Integer.parseInt(decimalString);
            } catch (NumberFormatException e) {
                // do nothing: leave default value in place;
            }

            // The decimal part is appended only when present, so "19" plus an empty field reads as
            // 19.
            String taxString1 = tax1.getText().toString().trim();
            if (taxString1.isEmpty()) {
                taxString1 = "0";
            }
            String taxString2 = tax2.getText().toString().trim();
            String taxString = !taxString2.isEmpty() ? taxString1 + "." + taxString2 : taxString1;

            try {
                BigDecimal taxRate = new BigDecimal(taxString);
                String priceString1 = price1.getText().toString().trim();
                if (priceString1.isEmpty()) {
                    priceString1 = "0";
                }
                String priceString2 = price2.getText().toString().trim();
                if (priceString2.isEmpty()) {
                    priceString2 = "00";
                }
                String priceString = priceString1 + "." + priceString2;

                // Same calculation as priceWatcher; only the field that starts it differs.
                BigDecimal priceNet = new BigDecimal(priceString);
                BigDecimal priceGross = addTax(priceNet, taxRate);

                BigDecimal priceGrossRounded = priceGross.setScale(decimal, BigDecimal.ROUND_HALF_UP);

                price1Gross.setText(String.valueOf(priceGrossRounded.intValue()));
                String priceGrossString = priceGrossRounded.remainder(BigDecimal.ONE).toString();
                if (priceGrossString.length() >= 2) {
                    priceGrossString = priceGrossString.substring(2);
                } else {
                    if (priceGrossString.equals("0")) {
                        priceGrossString = "";
                    }
                }
                price2Gross.setText(priceGrossString);

                calcGross.setText("( " + priceGross.setScale(decimal + 2, BigDecimal.ROUND_HALF_UP).toString() + " )");
            } catch (NumberFormatException e) {
                // The error marks the net price field, even though the tax edit started this run.
                price1.setError(getString(R.string.number_format_error));
            } finally {
                updating = false;
            }
        }
    };

    // Recalculate the net price when the gross price changes
    private final TextWatcher grossWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // When finished calculate tax and populate other fields (before -> after)
        @Override
        public void afterTextChanged(Editable s) {
            // Makes sure the updating routine only runs once
            if (updating) {
                return;
            } else {
                updating = true;
            }

            EditText price1 = (EditText) getActivity().findViewById(R.id.price);
            EditText price2 = (EditText) getActivity().findViewById(R.id.priceDec);
            EditText price1Gross = (EditText) getActivity().findViewById(R.id.priceGross);
            EditText price2Gross = (EditText) getActivity().findViewById(R.id.priceDecGross);
            EditText tax1 = (EditText) getActivity().findViewById(R.id.tax);
            EditText tax2 = (EditText) getActivity().findViewById(R.id.taxDec);
            TextView calcPriceGross = (TextView) getActivity().findViewById(R.id.textViewPriceGrossCalc);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String decimalString = sharedPreferences.getString("prefs_prices_decimals", "2");
            int decimal = 2;
            try {
                decimal = Integer.parseInt(decimalString);
            } catch (NumberFormatException e) {
                // do nothing: leave default value in place;
            }

            // Reads the gross fields with the same empty-field defaults as the net side.
            String priceString1 = price1Gross.getText().toString().trim();
            if (priceString1.isEmpty()) {
                priceString1 = "0";
            }
            String priceString2 = price2Gross.getText().toString().trim();
            if (priceString2.isEmpty()) {
                priceString2 = "00";
            }

            String priceString = priceString1 + "." + priceString2;

            try {
                BigDecimal priceBrutto = new BigDecimal(priceString);

                String taxString = tax1.getText().toString().trim();
                if (taxString.isEmpty()) {
                    taxString = "0";
                }
                String taxString2 = tax2.getText().toString().trim();
                if (!taxString2.isEmpty()) {
                    taxString += "." + taxString2;
                }

                BigDecimal taxBigDecimal = new BigDecimal(taxString);
                // The back-computed net price is rounded to the display decimals before it is
                // written, e.g. gross 10.00 at 19 gives 8.4033… and then 8.40.
                BigDecimal priceNet = removeTax(priceBrutto, taxBigDecimal);
                priceNet = priceNet.setScale(decimal, BigDecimal.ROUND_HALF_UP);

                price1.setText(String.valueOf(priceNet.intValue()));
                String priceNetRemainder = priceNet.remainder(BigDecimal.ONE).toString();
                if (priceNetRemainder.length() >= 2) {
                    priceNetRemainder = priceNetRemainder.substring(2);
                } else {
                    if (priceNetRemainder.equals("0")) {
                        priceNetRemainder = "";
                    }
                }
                price2.setText(priceNetRemainder);
                // The gross price is recomputed from the rounded net price, so the calc view shows
                // what the stored net price really yields: 8.40 at 19 gives "( 9.9960 )", not
                // 10.00.
                BigDecimal priceGross = addTax(priceNet, taxBigDecimal);
                calcPriceGross.setText("( " + priceGross.setScale(decimal + 2, BigDecimal.ROUND_HALF_UP).toString() + " )");
            } catch (NumberFormatException e) {
                // Here the error marks the gross field that was being edited.
                price1Gross.setError(getString(R.string.number_format_error));
            } finally {
                updating = false;
            }
        }
    };


    /**
     * Save the article from the form fields if it differs from the loaded article
     *
     * @return true if the article was saved
     */
    public synchronized boolean saveArticle() {
        // Built fresh from the form so it can be compared with mArticle; it keeps mArticle's id so
        // the store updates the same record.
        Article thisArticle = new Article();
        if (mArticle != null) {
            thisArticle.setId(mArticle.getId());

            // No field means the form is not on screen, and nothing is saved.
            EditText tempEditText = (EditText) getActivity().findViewById(R.id.articleId);
            if (tempEditText == null) {
                return false;
            }

            String articleId = tempEditText.getText().toString();

            thisArticle.setArticleId(articleId);
            thisArticle.setName(((EditText) getActivity().findViewById(R.id.name)).getText().toString());
            thisArticle.setUnit(((EditText) getActivity().findViewById(R.id.unit)).getText().toString());

            String str1 = ((EditText) getActivity().findViewById(R.id.price)).getText().toString();
            str1 = str1.isEmpty() ? "0" : str1;
            String str2 = ((EditText) getActivity().findViewById(R.id.priceDec)).getText().toString();
            // Unlike the watchers, these values are not trimmed; an empty decimal part counts as
            // "00".
            str2 = str1 + "." + (str2.isEmpty() ? "00" : str2);

            // A non-numeric price or tax field makes BigDecimal throw NumberFormatException; the
            // article is then not saved and a toast says why.
            try {
                thisArticle.setPrice(new BigDecimal(str2));

                str1 = (((EditText) getActivity().findViewById(R.id.tax)).getText().toString());
                str1 = str1.isEmpty() ? "0" : str1;
                str2 = ((EditText) getActivity().findViewById(R.id.taxDec)).getText().toString();
                // The dot is appended even when the decimal field is empty; "19." still parses as
                // 19.
                str1 += "." + str2;

                thisArticle.setTax(new BigDecimal(str1));
            } catch (NumberFormatException e) {
                Toast.makeText(getActivity(), R.string.number_format_error, Toast.LENGTH_LONG).show();
                return false;
            }
            thisArticle.setDescription(((EditText) getActivity().findViewById(R.id.description)).getText().toString());

            // Only a changed article is stored, and only then does its article id become the base
            // for the next new-article guess in showArticle.
            dirty = !thisArticle.equals(mArticle);
            if (dirty) {
                // The preferences are written with apply, which stores them in the background.
                SharedPreferences.Editor editor = getActivity().getSharedPreferences(getString(R.string.preference_file_ids), Context.MODE_PRIVATE).edit();
                editor.putString(getString(R.string.pref_article_id), articleId);
                editor.apply();

                dirty = false;
                mArticle = thisArticle;
                // mArticle is replaced first, so the next save compares against what was just
                // stored.
                ArticleStore.getInstance(getActivity()).saveArticle(mArticle);
                return true;
            }
            return false;
        } else {
            Toast.makeText(getActivity(),
                    "Something went wrong: mArticle == null!",
                    Toast.LENGTH_LONG).show();
        }
        return false;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // In two-pane mode the accept menu item follows whether the name field has text.
        if (!singlePane) {
            EditText edittext2 = (EditText) getActivity().findViewById(R.id.name);

            edittext2.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence charSequence, int i1, int i2, int i3) {
                    // not needed
                }

                public void onTextChanged(CharSequence charSequence, int i1, int i2, int i3) {
                    // not needed
                }

                /**
                 * If the name-text is changed, show the accept-menu-item only if it has characters
                 *
                 * @param editable Editable, the name-text
                 */
                public void afterTextChanged(Editable editable) {
                    // Checked again when the text changes, because the activity can change after
                    // the watcher is attached.
                    if (!singlePane && getActivity() instanceof InvoiceEnRoute) {
                        if (editable.length() > 0) {
                            ((InvoiceEnRoute) getActivity()).showMenuItem(R.id.action_accept);
                        } else {
                            ((InvoiceEnRoute) getActivity()).hideMenuItem(R.id.action_accept);
                        }
                    }
                }
            });
        }

        // Without the tax field the form is not on screen; the method returns before showArticle
        // as well.
        AutoCompleteTextView autoCompleteTxView = (AutoCompleteTextView)
                getActivity().findViewById(R.id.tax);
        if (autoCompleteTxView == null) {
            return;
        }
        autoCompleteTxView.setSingleLine();
        // Suggestions from the resource arrays appear after one typed character.
        autoCompleteTxView.setThreshold(1);
        ArrayAdapter<String> autoCompleteadapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_dropdown_item_1line,
                getResources().getStringArray(R.array.taxes_array));
        autoCompleteTxView.setAdapter(autoCompleteadapter);

        AutoCompleteTextView autoCompleteTxView2 = (AutoCompleteTextView)
                getActivity().findViewById(R.id.unit);
        autoCompleteTxView2.setSingleLine();
        autoCompleteTxView2.setThreshold(1);
        ArrayAdapter<String> autoCompleteadapter2 = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_dropdown_item_1line,
                getResources().getStringArray(R.array.units_array));
        autoCompleteTxView2.setAdapter(autoCompleteadapter2);

        // Falls back to '.' when the default NumberFormat is not a DecimalFormat.
        char decimalSeperator = '.';
        NumberFormat nf = NumberFormat.getInstance();
        if (nf instanceof DecimalFormat) {
            decimalSeperator = ((DecimalFormat) nf).getDecimalFormatSymbols().getDecimalSeparator();
        }

        TextView tv = (TextView) getActivity().findViewById(R.id.textViewPriceDecSep);
        if (tv != null) {
            tv.setText(String.valueOf(decimalSeperator));
        }
        tv = (TextView) getActivity().findViewById(R.id.textViewTaxDecSep);
        if (tv != null) {
            tv.setText(String.valueOf(decimalSeperator));
        }

        // If no article is being loaded, show it now
        if (pendingId == -3L) {
            showArticle();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Single-pane unless the has_two_panes resource is true for the current configuration; the
        // soft keyboard is kept hidden when the form opens.
        singlePane = !getResources().getBoolean(R.bool.has_two_panes);

        (activity).getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state is used before the arguments, so a recreated form reopens the article it
        // last held.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        long id = -1;
        if (savedInstanceState != null) {
            id = savedInstanceState.getLong("id");
        }
        // -1 marks a new article; showArticle builds it once the views exist.
        if (id == -1) {
            isNew = true;
        } else {
            // Not yet in the store: the id is kept in pendingId and the store is asked to load it.
            mArticle = ArticleStore.getInstance(getActivity()).getArticle(id);
            if (mArticle == null) {
                pendingId = id;
                ArticleStore store = ArticleStore.getInstance(getActivity());
                // The reload and load-complete listeners are set to null, and this fragment is
                // registered before the load starts, so the result reaches onDataReady.
                store.setReloadListener(null);
                store.setLoadCompleteListener(null);
                store.setDataReadyListener(this);
                store.loadArticle(id);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
        // Single pane: inside ArticleActivity the activity takes the form layout as its whole
        // content; inside InvoiceEnRoute no view is returned. Two panes inflate the form into the
        // container.
        if (singlePane) {
            if (getActivity() instanceof ArticleActivity) {
                ((Activity) getActivity()).setContentView(R.layout.article_form);
            } else if (getActivity() instanceof InvoiceEnRoute) {
                return null;
            }
            return this.getView();
        } else {
            return inflater.inflate(R.layout.article_form, container, false);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause stores edits when the user leaves; skipNextSave suppresses this once.
        if (!skipSave) {
            saveArticle();
        } else {
            skipSave = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id stored here is what onCreate reads back after recreation.
        if (mArticle != null) {
            outState.putLong("id", mArticle.getId());
        } else if (pendingId != -3L) {
            // An article still loading is loaded again by the recreated form.
            outState.putLong("id", pendingId);
        }
    }


}
