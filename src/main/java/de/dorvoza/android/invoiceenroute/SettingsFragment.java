/*
 * Shows one settings page, chosen by the "settings" argument, and attaches behaviour to its
 * preferences. onCreate loads the page's XML and attaches change and click listeners. For the
 * fonts and demo pages it only sets a flag, and onActivityCreated reads that flag to fill the font
 * lists or set up the demo controls. onActivityCreated then offers to import a font when the host
 * SettingsActivity asks for it. A picked logo image comes back through onActivityResult and is
 * saved as a PNG on a background thread.
 */
package de.dorvoza.android.invoiceenroute;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import de.dorvoza.android.invoiceenroute.util.UriUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * onCreate calls setRetainInstance(true), so one instance, with its mode flags below, survives
 * configuration changes of the host activity.
 */
public class SettingsFragment extends PreferenceFragment {

	/**
	 * Set in onCreate for the fonts page, including the case with no arguments; onActivityCreated
	 * reads it to fill the font lists.
	 */
	boolean fontsMode = false;
	/**
	 * Set in onCreate for the demo page and read in onActivityCreated only when fontsMode is
	 * false; onCreate never sets both flags.
	 */
	boolean demoMode = false;
	
	/**
	 * Lists the labels from R.array.backup_array. Index 0 starts GoogleDriveActivity with the
	 * extra action=save; any other choice closes the dialog and does nothing else.
	 */
	private void showBackupDialog() {
		String backupArray[] = getResources().getStringArray(R.array.backup_array);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.prefs_backup);
		builder.setItems(backupArray, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == 0){
					Intent intent = new Intent(getActivity(), GoogleDriveActivity.class);
					intent.putExtra("action", "save");
					startActivity(intent);
				} 				
			}
		});
		builder.create().show();
	}

	/**
	 * The chooser result comes back through onActivityResult, which recognises it by the request
	 * code 30100, so the two numbers must stay equal.
	 */
	private void pickLogoImage() {
		Intent intent_pick_logo_image = new Intent();
        intent_pick_logo_image.setType("image/*");
        intent_pick_logo_image.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent_pick_logo_image, "Select Picture"), 30100);		
	}

	/**
	 * Asks for confirmation first; the No button only closes the dialog, and nothing changes until
	 * Yes is pressed.
	 */
	private void resetSettings() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.reset_settings);
		builder.setMessage(R.string.reset_settings_to_defaults);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		        SharedPreferences.Editor editor = sp.edit();
		        // clear removes every key in the default preferences file. After this step only
		        // keys that have a default in one of the XML files below get a value again.
		        editor.clear();
		        editor.apply();
				// The third argument true makes each call write the XML defaults again; with
				// false, defaults that had been applied once before would be skipped.
				PreferenceManager.setDefaultValues(getActivity(), R.xml.settings_texts, true);
	            PreferenceManager.setDefaultValues(getActivity(), R.xml.settings_fonts, true);
	            PreferenceManager.setDefaultValues(getActivity(), R.xml.settings_layout, true);
	            PreferenceManager.setDefaultValues(getActivity(), R.xml.settings_logo, true);
	            PreferenceManager.setDefaultValues(getActivity(), R.xml.settings_demo, true);
	            PreferenceManager.setDefaultValues(getActivity(), R.xml.settings_backup, true);
				Toast.makeText(getActivity(), getString(R.string.settings_reset), Toast.LENGTH_LONG).show();
			}
		});
		builder.setNegativeButton(android.R.string.no, null);
		builder.create().show();		
	}

	/**
	 * Same shape as the backup dialog: only index 0 of R.array.restore_array acts, starting
	 * GoogleDriveActivity with action=restore.
	 */
	private void showRestoreDialog() {
		String restoreArray[] = getResources().getStringArray(R.array.restore_array);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.prefs_restore);
		builder.setItems(restoreArray, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == 0){
					Intent intent = new Intent(getActivity(), GoogleDriveActivity.class);
					intent.putExtra("action", "restore");
					startActivity(intent);
				} 			
			}
		});		
		builder.create().show();
	}

	/**
	 * Compares canonical paths, so ".." parts and symbolic links are resolved before the check.
	 * The separator is appended so that a sibling such as /x/pdffonts2/a does not count as inside
	 * /x/pdffonts, and the directory does not count as inside itself. If either path can't be
	 * resolved the result is false, which both callers treat as a refusal.
	 */
	private static boolean isInDirectory(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(dirPath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Copies the stream behind the URI into the target file in 1024-byte chunks, overwriting any
	 * file with that name. Both streams are closed by try-with-resources. Failures show a toast
	 * and return nothing, so the caller carries on either way.
	 */
	private void copyUriToFile(Uri font_uri, File font_path) {
		try (InputStream in = ((SettingsActivity) getActivity()).getContentResolver().openInputStream(font_uri);
				OutputStream out = new FileOutputStream(font_path)) {
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			// A partly copied font is not offered; a source or target that does not open has
			// written nothing.
			if (!(e1 instanceof FileNotFoundException)) {
				font_path.delete();
			}
			Toast.makeText(getActivity(), getString(R.string.error_while_reading_from_the_file), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the choice list for the PDF font: four built-in Roboto names at indexes 0 to 3, then
	 * each file name found in the directory. With two files, fonta.ttf and fontb.ttf, both arrays
	 * get length 6 and the files land at indexes 4 and 5. Labels and stored values are the same
	 * strings, so the saved preference is the file name itself. File.listFiles gives no guaranteed
	 * order.
	 */
	protected static void populateFontEntries(ListPreference lp, File dir_fonts) {
		File files[] = dir_fonts.listFiles();
		CharSequence[] entries = new CharSequence[4+files.length];
		CharSequence[] entryValues = new CharSequence[4+files.length];
		
		entries[0] = "Roboto Sans Serif Normal";
		entryValues[0] = "Roboto Sans Serif Normal";
		
		entries[1] = "Roboto Sans Serif Italic";
		entryValues[1] = "Roboto Sans Serif Italic";
		
		entries[2] = "Roboto Serif Normal";
		entryValues[2] = "Roboto Serif Normal";
		
		entries[3] = "Roboto Serif Italic";
		entryValues[3] = "Roboto Serif Italic";
	
		for(int i=0;i<files.length;++i){
			entries[i+4] = files[i].getName();
			entryValues[i+4] = files[i].getName();
		}		
		
		lp.setEntries(entries);
		lp.setEntryValues(entryValues);
		
		// A value already stored is kept even when it is not among the new entries; only an unset
		// value falls back to the first built-in font.
		if(lp.getValue() == null){
			lp.setValue(String.valueOf(entryValues[0]));
		}
	}

	/**
	 * Like populateFontEntries, but lists only the directory's files, with no built-ins and no
	 * default value; an empty directory gives empty lists. Because it feeds the delete list,
	 * built-in fonts can never be chosen for deletion.
	 */
	protected static void populateFileEntries(ListPreference lp, File dir_fonts) {
		File files[] = dir_fonts.listFiles();
		CharSequence[] entries = new CharSequence[files.length];
		CharSequence[] entryValues = new CharSequence[files.length];
		
		for(int i=0;i<files.length;++i){
			entries[i] = files[i].getName();
			entryValues[i] = files[i].getName();
		}
		
		lp.setEntries(entries);
		lp.setEntryValues(entryValues);
	}

	/**
	 * Sets up the demo page: gives the language list a starting value and ties its enabled state
	 * to the demo checkbox.
	 */
	private void setupDemoPreferences(){
		final CheckBoxPreference demoPref = (CheckBoxPreference) findPreference("prefs_demo");
		final ListPreference languagePref = (ListPreference) findPreference("prefs_demo_lang");
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A missing or empty stored language is replaced by the device language code, such as "de"
        // for a German locale.
        if(sp.getString("prefs_demo_lang", "").isEmpty()){
        	languagePref.setValue(Locale.getDefault().getLanguage());
        }
        demoPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The checkbox state when the listener runs decides whether the language list can
				// be edited.
				if (((CheckBoxPreference)preference).isChecked()) {
					languagePref.setEnabled(true);
				}
				else{
					languagePref.setEnabled(false);
				}				
				// Every click on the demo checkbox, checking or unchecking it, removes the stored
				// article, customer, invoice, quote and text block ids from the separate ids
				// preferences file.
				SharedPreferences sp_ids = getActivity().getSharedPreferences(getString(R.string.preference_file_ids), Context.MODE_PRIVATE);
	        	SharedPreferences.Editor editor = sp_ids.edit();
	        	editor.remove(getString(R.string.pref_article_id));
	        	editor.remove(getString(R.string.pref_customer_id));
	        	editor.remove(getString(R.string.pref_invoice_id));
	        	editor.remove(getString(R.string.pref_quote_id));
	        	editor.remove(getString(R.string.pref_textblock_id));
	        	editor.apply();								
				// Returning false lets the normal click handling continue.
				return false;
			}

        });
	}

	/**
	 * Fills both font lists from the app-private pdffonts directory and attaches their listeners.
	 * It runs again after each import and deletion, which refills the lists and replaces the
	 * listeners with new ones.
	 */
	private void setupFontPreferences() {
		final ListPreference fontPref = (ListPreference) findPreference("prefs_font");		
		final ListPreference fontDeletePref = (ListPreference) findPreference("prefs_font_delete");
		File pdf_fonts_path = getActivity().getDir("pdffonts", Context.MODE_PRIVATE);
		populateFontEntries(fontPref, pdf_fonts_path);
		populateFileEntries(fontDeletePref, pdf_fonts_path);
		// Refills the entries on each click from the current directory contents.
		fontPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				File dir_fonts = getActivity().getDir("pdffonts", Context.MODE_PRIVATE);
				populateFontEntries(fontPref, dir_fonts);
				return false;
			}
			
		});
		// The delete list works as an action picker. The listener always returns false, so the
		// chosen name is never stored as this preference's value, and the deletion itself waits
		// for the Yes button.
		fontDeletePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final String fontName = newValue.toString();
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());				
				builder.setTitle("Delete font");
				builder.setMessage(String.format("Delete font %s?", fontName));
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						File dir_fonts = getActivity().getDir("pdffonts", Context.MODE_PRIVATE);
						File font = new File(dir_fonts, fontName);
						// A file is deleted only when it resolves inside the fonts directory, so a
						// name containing path parts cannot remove anything elsewhere.
						if (isInDirectory(dir_fonts, font)) {
							font.delete();
						}
						// The PDF's font goes back to the first choice when its file is deleted.
						if (fontName.equals(fontPref.getValue())) {
							// entryValues[0] is the first built-in name, "Roboto Sans Serif
							// Normal", set by populateFontEntries.
							fontPref.setValue(String.valueOf(fontPref.getEntryValues()[0]));
						}
						// Rebuilds both lists so the deleted file no longer appears in either.
						setupFontPreferences();
					}
				});
				builder.setNegativeButton("No", null);
				builder.create().show();				
				// This refill runs as soon as the dialog is shown, before any answer, so it
				// reflects the directory as it was before the deletion.
				File dir_fonts = getActivity().getDir("pdffonts", Context.MODE_PRIVATE);
				populateFileEntries(fontDeletePref, dir_fonts);
				return false;
			}

		});		
	}
	
	/**
	 * Runs the setup chosen in onCreate, then handles a pending font import. It casts the host to
	 * SettingsActivity, so the fragment must be hosted by that activity.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(fontsMode){
			setupFontPreferences();
		}
		else if(demoMode){
			setupDemoPreferences();
		}
		// An import dialog appears only when the host has set importRequested and holds a non-null
		// importUri. The dialog shows the name that UriUtils reads for that URI.
		if(((SettingsActivity)getActivity()).importRequested){
			if(((SettingsActivity)getActivity()).importUri != null){
				final String fontName = UriUtils.getFileName((SettingsActivity) getActivity(), ((SettingsActivity)getActivity()).importUri);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());				
				builder.setTitle("Import font");
				builder.setMessage(String.format("Import font %s?", fontName));
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						File dir_fonts = getActivity().getDir("pdffonts", Context.MODE_PRIVATE);
						// A name that cannot be read imports nothing.
						if (fontName == null) {
							return;
						}
						// The file takes the URI's name, so importing a name that already exists
						// in the directory overwrites that font.
						File font = new File(dir_fonts, fontName);
						if (!isInDirectory(dir_fonts, font)) {
							return;
						}
						// importUri is read from the host again when Yes is pressed, not captured
						// when the dialog was built.
						copyUriToFile(((SettingsActivity)getActivity()).importUri, font);
						// Refills both font lists so the new file can be chosen for the PDF and
						// offered for deletion.
						setupFontPreferences();
					}
				});
				builder.setNegativeButton("No", null);
				builder.create().show();
			}
		}
	}

	/**
	 * Acts only on the logo picker's result; a cancelled pick or any other request code returns
	 * without doing anything.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Activity activity = getActivity();
		if (!(resultCode == Activity.RESULT_OK))
			return;		
		
		// import logo image
		if(requestCode == 30100 && intent != null && intent.getData() != null) {
			final Uri uri = intent.getData();
			String logoPath = "";
			String scheme = uri.getScheme();
			// The shown name comes from the URI: the last path segment for file URIs, or the name
			// UriUtils reads for content URIs. Any other scheme shows a toast, but the empty name
			// is still stored and the image is still loaded below.
			if(scheme.equals("file")) {
				logoPath = uri.getLastPathSegment();
			} else if (scheme.equals("content")) {
				try {
					logoPath = UriUtils.getFileName(getActivity(), uri);
				} catch (IllegalArgumentException ex) {
					Toast.makeText(getActivity(), "Error: loading image from (probably) Google Drive not supported!", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(getActivity(), "Error: loading image from " + scheme + " not supported!", Toast.LENGTH_LONG).show();
			}
			// A null name becomes the label "unknown", so the summary and the stored value are
			// never null.
			if(logoPath == null) {
				logoPath = "unknown";
			}
			final File dir_images = activity.getDir("images", Context.MODE_PRIVATE);
			// The image is always written to the same logo.png, so each pick replaces the previous
			// logo. The preference holds only the name shown to the user, not this path.
			final File logoImageFile = new File(dir_images, "logo.png");
			final Preference logoPreference = (Preference) findPreference("prefs_logo");
			logoPreference.setSummary(logoPath);

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor editor = sp.edit();
			// The name is stored before the bitmap is decoded, so it stays set when the copy fails
			// with an I/O error; only the general Exception branch below clears it.
			editor.putString("prefs_logo", logoPath);
			editor.apply();
			// Decoding and compressing run off the main thread. Toasts are posted back with
			// runOnUiThread, and each post is skipped when the fragment no longer has an activity.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if(getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									 Toast.makeText(getActivity(), "Loading image...", Toast.LENGTH_LONG).show();
								}
							});							
						}
						Bitmap bm = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
						try (FileOutputStream fos = new FileOutputStream(logoImageFile)) {
							// PNG is lossless, so Bitmap.compress ignores the quality value 95.
							bm.compress(Bitmap.CompressFormat.PNG, 95, fos);
						}
						if(getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getActivity(), "Finished loading image", Toast.LENGTH_LONG).show();
								}
								});
						}
					} catch (FileNotFoundException e) {
						// FileNotFoundException is caught before IOException because it is a
						// subclass; both branches only log.
						Log.e("SettingsFragment", "File not found: " + e.getMessage());
					} catch (IOException e) {
						Log.e("SettingsFragment", "Error accessing file: " + e.getMessage());
					} catch (Exception e) {
						// Any other failure is treated as an unusable picture: the stored name and
						// the summary are both cleared.
						Log.e("SettingsFragment", "Exception: " + e.getMessage());
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("prefs_logo", "");
						editor.apply();
						if(getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									findPreference("prefs_logo").setSummary("");
									Toast.makeText(getActivity(), "Error: invalid picture", Toast.LENGTH_LONG).show();
								}
								});
						}
					}
				}
			});
			thread.start();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Picks the page from the "settings" argument and loads its XML. An unrecognised value loads
	 * nothing and sets no flag; missing arguments fall back to the fonts page.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		Bundle args = getArguments();
		if (args != null) {
			String whichSettings = args.getString("settings");
			if ("texts".equals(whichSettings)) {
				addPreferencesFromResource(R.xml.settings_texts);
			} else if ("layout".equals(whichSettings)) {
				addPreferencesFromResource(R.xml.settings_layout);
				// changing the mediasize also changes the template -> display this info in
				// a toast to make the user aware of the template changing!
				final Preference mediasize_pref = (Preference) findPreference("prefs_mediasize");
				final ListPreference template_pref = (ListPreference) findPreference("prefs_template");
				mediasize_pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						Map<String, String> template_map = new HashMap<String, String>();
						template_map.put("A4_A", "DIN 5008 Form A (A4)");
						template_map.put("A4_B", "DIN 5008 Form B (A4)");
						template_map.put("Legal_A", "DIN 5008 Form A (Legal)");
						template_map.put("Legal_B", "DIN 5008 Form B (Legal)");
						template_map.put("Letter_A", "DIN 5008 Form A (Letter)");
						template_map.put("Letter_B", "DIN 5008 Form B (Letter)");
						String form_template_key = "";
						boolean change_template = true;
						// get the form part of the currently selected template
						String current_template = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("prefs_template", "DIN 5008 Form B (A4)");
						if(current_template.contains("Form A")) {
							form_template_key = "_A";
						} else if(current_template.contains("Form B")) {
							form_template_key = "_B";
						} else {
							change_template = false;
						}
						String new_mediasize = (String) newValue;
						// A media size other than A4, Legal or Letter also leaves the template
						// unchanged.
						if(change_template &&
								(new_mediasize.equals("A4") || new_mediasize.equals("Legal") || new_mediasize.equals("Letter"))) {
							// Example: with the template "DIN 5008 Form A (Legal)" and the new
							// size "A4", the key is "A4_A" and the template becomes "DIN 5008 Form
							// A (A4)".
							String new_template = template_map.get(new_mediasize + form_template_key);
							template_pref.setValue(new_template);
							Toast.makeText(getActivity(), "New Mediasize: " + new_mediasize + " - changed template to " + new_template, Toast.LENGTH_LONG).show();
						}
						// Always accepts the new media size, whether or not the template changed
						// with it.
						return true;
					}
				});
				
				// The listeners from here on share one rule. An empty string is refused with a
				// toast, and returning false keeps the old value; any non-empty text is accepted
				// as it is, with no other check.
				final Preference heading_pos_pref = (Preference) findPreference("prefs_heading_pos");
				heading_pos_pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String new_heading_pos = (String) newValue;
						if(new_heading_pos.isEmpty()) {
							Toast.makeText(getActivity(), R.string.value_empty_not_changing, Toast.LENGTH_LONG).show();
							return false;
						}
						return true;
					}
				});

				final Preference line_spacing = (Preference) findPreference("prefs_line_spacing");
				line_spacing.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String new_line_spacing = (String) newValue;
						if(new_line_spacing.isEmpty()) {
							Toast.makeText(getActivity(), R.string.value_empty_not_changing, Toast.LENGTH_LONG).show();
							return false;
						}
						return true;
					}
				});

				final Preference paragraph_spacing = (Preference) findPreference("prefs_paragraph_spacing");
				paragraph_spacing.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String new_paragraph_spacing = (String) newValue;
						if(new_paragraph_spacing.isEmpty()) {
							Toast.makeText(getActivity(), R.string.value_empty_not_changing, Toast.LENGTH_LONG).show();
							return false;
						}
						return true;
					}
				});

				final Preference textsize = (Preference) findPreference("prefs_textsize");
				textsize.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String new_textsize = (String) newValue;
						if(new_textsize.isEmpty()) {
							Toast.makeText(getActivity(), R.string.value_empty_not_changing, Toast.LENGTH_LONG).show();
							return false;
						}
						return true;
					}
				});

				final Preference textsize_heading = (Preference) findPreference("prefs_textsize_heading");
				textsize_heading.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String new_textsize_heading = (String) newValue;
						if(new_textsize_heading.isEmpty()) {
							Toast.makeText(getActivity(), R.string.value_empty_not_changing, Toast.LENGTH_LONG).show();
							return false;
						}
						return true;
					}
				});
				
				final Preference textsize_return_address = (Preference) findPreference("prefs_textsize_return_address");
				textsize_return_address.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String new_textsize_return_address = (String) newValue;
						if(new_textsize_return_address.isEmpty()) {
							Toast.makeText(getActivity(), R.string.value_empty_not_changing, Toast.LENGTH_LONG).show();
							return false;
						}
						return true;
					}
				});
				
				final Preference line_spacing_return_address = (Preference) findPreference("prefs_line_spacing_return_address");
				line_spacing_return_address.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String new_line_spacing_return_address = (String) newValue;
						if(new_line_spacing_return_address.isEmpty()) {
							Toast.makeText(getActivity(), R.string.value_empty_not_changing, Toast.LENGTH_LONG).show();
							return false;
						}
						return true;
					}
				});
				
				// The decimals settings follow the same rule: since only emptiness is checked, any
				// non-empty text is stored.
				final Preference prices_decimals = (Preference) findPreference("prefs_prices_decimals");
				prices_decimals.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String new_prices_decimals = (String) newValue;
						if(new_prices_decimals.isEmpty()) {
							Toast.makeText(getActivity(), R.string.value_empty_not_changing, Toast.LENGTH_LONG).show();
							return false;
						}
						return true;
					}
				});
				
				final Preference prices_decimals_sum_item = (Preference) findPreference("prefs_prices_decimals_sum_item");
				prices_decimals_sum_item.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String new_prices_decimals_sum_item = (String) newValue;
						if(new_prices_decimals_sum_item.isEmpty()) {
							Toast.makeText(getActivity(), R.string.value_empty_not_changing, Toast.LENGTH_LONG).show();
							return false;
						}
						return true;
					}
				});
				// LAYOUT: single price decimals
				final Preference single_price_decimals = (Preference) findPreference("prefs_single_price_decimals");
				// This key is looked up with a null check, so the layout XML may leave it out
				// without stopping the rest of the setup.
				if (single_price_decimals != null) {
					single_price_decimals.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							String new_single_price_decimals = (String) newValue;
							if (new_single_price_decimals.isEmpty()) {
								Toast.makeText(getActivity(), R.string.value_empty_not_changing, Toast.LENGTH_LONG).show();
								return false;
							}
							return true;
						}
					});
				}// end if null
				// Each column width below gets its own listener with the same empty-value rule.
				final Preference prefs_col_pos_width = (Preference) findPreference("prefs_col_pos_width");
				prefs_col_pos_width.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String new_prefs_col_pos_width = (String) newValue;
						if(new_prefs_col_pos_width.isEmpty()) {
							Toast.makeText(getActivity(), R.string.value_empty_not_changing, Toast.LENGTH_LONG).show();
							return false;
						}
						return true;
					}
				});

				final Preference prefs_col_desc_width_tax_pos = (Preference) findPreference("prefs_col_desc_width_tax_pos");
				prefs_col_desc_width_tax_pos.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String new_prefs_col_desc_width_tax_pos = (String) newValue;
						if(new_prefs_col_desc_width_tax_pos.isEmpty()) {
							Toast.makeText(getActivity(), R.string.value_empty_not_changing, Toast.LENGTH_LONG).show();
							return false;
						}
						return true;
					}
				});
				
				final Preference prefs_col_desc_width_tax = (Preference) findPreference("prefs_col_desc_width_tax");
				prefs_col_desc_width_tax.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String new_prefs_col_desc_width_tax = (String) newValue;
						if(new_prefs_col_desc_width_tax.isEmpty()) {
							Toast.makeText(getActivity(), R.string.value_empty_not_changing, Toast.LENGTH_LONG).show();
							return false;
						}
						return true;
					}
				});

				
				final Preference prefs_col_desc_width_pos = (Preference) findPreference("prefs_col_desc_width_pos");
				prefs_col_desc_width_pos.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String new_prefs_col_desc_width_pos = (String) newValue;
						if(new_prefs_col_desc_width_pos.isEmpty()) {
							Toast.makeText(getActivity(), R.string.value_empty_not_changing, Toast.LENGTH_LONG).show();
							return false;
						}
						return true;
					}
				});

				
				final Preference prefs_col_desc_width = (Preference) findPreference("prefs_col_desc_width");
				prefs_col_desc_width.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String new_prefs_col_desc_width = (String) newValue;
						if(new_prefs_col_desc_width.isEmpty()) {
							Toast.makeText(getActivity(), R.string.value_empty_not_changing, Toast.LENGTH_LONG).show();
							return false;
						}
						return true;
					}
				});
			
				final Preference prefs_col_ust_width = (Preference) findPreference("prefs_col_ust_width");
				prefs_col_ust_width.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String new_prefs_col_ust_width = (String) newValue;
						if(new_prefs_col_ust_width.isEmpty()) {
							Toast.makeText(getActivity(), R.string.value_empty_not_changing, Toast.LENGTH_LONG).show();
							return false;
						}
						return true;
					}
				});

				final Preference prefs_col_count_width = (Preference) findPreference("prefs_col_count_width");
				prefs_col_count_width.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String new_prefs_col_count_width = (String) newValue;
						if(new_prefs_col_count_width.isEmpty()) {
							Toast.makeText(getActivity(), R.string.value_empty_not_changing, Toast.LENGTH_LONG).show();
							return false;
						}
						return true;
					}
				});

				final Preference prefs_col_unit_width = (Preference) findPreference("prefs_col_unit_width");
				prefs_col_unit_width.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String new_prefs_col_unit_width = (String) newValue;
						if(new_prefs_col_unit_width.isEmpty()) {
							Toast.makeText(getActivity(), R.string.value_empty_not_changing, Toast.LENGTH_LONG).show();
							return false;
						}
						return true;
					}
				});		

				final Preference prefs_col_price_width = (Preference) findPreference("prefs_col_price_width");
				prefs_col_price_width.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String new_prefs_col_price_width = (String) newValue;
						if(new_prefs_col_price_width.isEmpty()) {
							Toast.makeText(getActivity(), R.string.value_empty_not_changing, Toast.LENGTH_LONG).show();
							return false;
						}
						return true;
					}
				});
				
				final Preference prefs_col_sum_width = (Preference) findPreference("prefs_col_sum_width");
				prefs_col_sum_width.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String new_prefs_col_sum_width = (String) newValue;
						if(new_prefs_col_sum_width.isEmpty()) {
							Toast.makeText(getActivity(), R.string.value_empty_not_changing, Toast.LENGTH_LONG).show();
							return false;
						}
						return true;
					}
				});
				
			} else if ("logo".equals(whichSettings)) {
				addPreferencesFromResource(R.xml.settings_logo);
				// Shows the stored logo name, or "invoice_en_route.png" when nothing is stored
				// yet; after a removal the stored empty string shows as a blank summary.
				String logo_path = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("prefs_logo", "invoice_en_route.png");
				final Preference logoPreference = (Preference) findPreference("prefs_logo");
				logoPreference.setSummary(logo_path);
				logoPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The picked image is handled in onActivityResult under request code
						// 30100.
						pickLogoImage();
						return false;
					}

				});
				final Preference remove_logo_pref = findPreference("prefs_logo_remove");
				// Removal only empties the stored name and the summary; the saved logo.png file
				// stays in the images directory.
				remove_logo_pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Toast.makeText(getActivity(), "Logo removed", Toast.LENGTH_LONG).show();
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("prefs_logo", "");
						editor.apply();
						findPreference("prefs_logo").setSummary("");
						return false;
					}
					
				});
				// The logo offsets and scale use the same empty-value rule as the layout page.
				final Preference logo_position_offset_x_pref = findPreference("prefs_logo_position_offset_x");
				logo_position_offset_x_pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String new_prefs_logo_position_offset_x = (String) newValue;
						if(new_prefs_logo_position_offset_x.isEmpty()) {
							Toast.makeText(getActivity(), R.string.value_empty_not_changing, Toast.LENGTH_LONG).show();
							return false;
						}
						return true;
					}
				});
				final Preference logo_position_offset_y_pref = findPreference("prefs_logo_position_offset_y");
				logo_position_offset_y_pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String new_prefs_logo_position_offset_y = (String) newValue;
						if(new_prefs_logo_position_offset_y.isEmpty()) {
							Toast.makeText(getActivity(), R.string.value_empty_not_changing, Toast.LENGTH_LONG).show();
							return false;
						}
						return true;
					}
				});
				final Preference logo_scale_pref = findPreference("prefs_logo_scale");
				logo_scale_pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String new_prefs_logo_scale = (String) newValue;
						if(new_prefs_logo_scale.isEmpty()) {
							Toast.makeText(getActivity(), R.string.value_empty_not_changing, Toast.LENGTH_LONG).show();
							return false;
						}
						return true;
					}
				});
			} else if ("fonts".equals(whichSettings)) {
				// Only the flag and the XML are set here; setupFontPreferences fills the lists
				// later, from onActivityCreated.
				fontsMode = true;
				addPreferencesFromResource(R.xml.settings_fonts);
			} else if ("demo".equals(whichSettings)) {
				demoMode = true;
				addPreferencesFromResource(R.xml.settings_demo);
				// The reset button asks for confirmation through resetSettings before clearing
				// anything.
				Preference demoResetSettingsPref = findPreference("prefs_demo_reset_settings");
				demoResetSettingsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						resetSettings();
						return false;
					}
				});
			} else if ("backup".equals(whichSettings)) {
				addPreferencesFromResource(R.xml.settings_backup);
				// Backup and restore each open a choice dialog; the Drive work happens in
				// GoogleDriveActivity.
				Preference prefs_backup_pref = findPreference("prefs_backup");
				prefs_backup_pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						showBackupDialog();
						return false;
					}
				});
				Preference prefs_restore_pref = findPreference("prefs_restore");
				prefs_restore_pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						showRestoreDialog();
						return false;
					}
				});
			} else if ("other".equals(whichSettings)) {
				// The other page loads its XML with no listeners attached here.
				addPreferencesFromResource(R.xml.settings_other);
			} 
		} else {
			// Without arguments the fragment shows the fonts page, so onActivityCreated fills the
			// font lists.
			fontsMode = true;
			addPreferencesFromResource(R.xml.settings_fonts);			
		}
	}	
	
}
