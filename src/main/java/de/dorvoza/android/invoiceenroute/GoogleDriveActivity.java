/*
 * Backs up the app's SQLite database to the root folder of the user's Google Drive and restores it
 * from a chosen Drive file, optionally AES-encrypting the backup with a key derived from a
 * password. The launching intent's "action" extra selects save or restore, and once the
 * GoogleApiClient connects, onConnected either shows a password dialog or goes straight to
 * newDriveContents, whose callback creates a timestamped file and passes it to SaveTask. Restore
 * mode lists the root folder's children in a DriveListAdapter, and a tap opens a confirmation
 * dialog whose RestoreClickListener starts RestoreTask to download, optionally decrypt and swap
 * the file into the database path. The password is shared through the BillingSecurity singleton,
 * and the EditText fields are shared between the dialogs and their click listeners. After a
 * successful save the activity switches to restore mode and keeps that mode across recreation
 * through the saved instance state.
 */
package de.dorvoza.android.invoiceenroute;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.widget.DataBufferAdapter;

import de.dorvoza.android.invoiceenroute.billing.BillingSecurity;
import de.dorvoza.android.invoiceenroute.billing.DriveTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Acts as its own connection callback, failure listener and list click listener, so the whole save
 * or restore flow starts from onConnected or onConnectionFailed.
 */
public class GoogleDriveActivity extends Activity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, AdapterView.OnItemClickListener
{
	/**
	 * First part of every backup title, which becomes prefix + "_" + yyyy-MM-dd_kkmmss + ".db",
	 * with "_encrypted" appended when encrypting.
	 */
	private String fileNamePrefix = "Invoice_en_Route";
	/**
	 * Refreshed from the "prefs_backup_encryption" preference in onStart, so it decides both
	 * whether a save asks for a password and whether SaveTask encrypts.
	 */
	private boolean encryptBackups = true;

	/**
	 * The key length and iteration count are not written into the backup header, so changing
	 * either one makes existing encrypted backups undecryptable.
	 */
	private static int keyLength = 256;
	private static int iterationCount = 1000;
	/**
	 * One shared generator supplies both the salts and the IVs.
	 */
	private static SecureRandom random = new SecureRandom();
	
	/**
	 * Built in onCreate, connected in onStart and disconnected in onStop; the background tasks use
	 * getClient() from DriveTask instead of this client.
	 */
	private GoogleApiClient driveClient;
	/**
	 * True while a resolution activity or error dialog is showing; onStart then skips connecting
	 * and onConnectionFailed ignores further failures.
	 */
	private boolean resolvingError = false;
	/**
	 * Set only from the intent's "action" extra; when neither flag is set, onConnected does
	 * nothing.
	 */
	private boolean saveRequested = false;
	private boolean restoreRequested = false;
	/**
	 * Persisted in onSaveInstanceState so that a recreated activity shows the restore list instead
	 * of saving again.
	 */
	private boolean savedSuccessfully = false;
	private ListView resultsList;
	private DriveListAdapter adapter;
	/**
	 * Title of the tapped list row; its "_encrypted" suffix decides whether the restore dialog
	 * asks for a password and whether RestoreTask decrypts.
	 */
	private String selectedFileName = "";

	// Dialog input elements
	EditText passwordInput; 
	/**
	 * Recreated by each dialog; it is hidden in the restore dialog, where only one password entry
	 * is needed.
	 */
	EditText confirmInput;

	// Request code to use when launching the resolution activity
	private static final int REQUEST_CODE_RESOLUTION = 1001;
	// Key for the error code passed to the error dialog
	private static final String DIALOG_ERROR = "dialog_error";
	// Key for storing the setting for ResolvingError during configuration changes
	private static final String DIALOG_RESOLVING_ERROR = "resolving_error";
	// Key for storing the setting for savedSuccessfully during configuration changes
	private static final String DIALOG_SAVED_SUCCESSFULLY = "saved_successfully";

	/**
	 * Second step of a save, after newDriveContents: it builds the title and metadata, creates the
	 * file in the root folder and continues in fileCallback, while a failure is only logged and
	 * the save stops without a message to the user.
	 */
	final private ResultCallback<DriveApi.DriveContentsResult> contentsCallback = new
			ResultCallback<DriveApi.DriveContentsResult>() {
				@Override
				public void onResult(DriveApi.DriveContentsResult result) {
					Log.v ("GoogleDriveActivity", "contentsCallback");
					if (!result.getStatus().isSuccess()) {
						Log.e ("GoogleDriveActivity", "Error while trying to create new file contents");
						return;
					}

					// Get a Calendar object with current time
					Calendar cal = Calendar.getInstance();
					// The "kk" pattern gives hours 1 to 24, so midnight is written as 24.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_kkmmss");
					String fileNameSuffix = fileNamePrefix;
					fileNameSuffix += "_" + sdf.format(cal.getTime()) + ".db";

					// The suffix goes after ".db", so the title ends with "_encrypted", which is
					// what onItemClick, RestoreClickListener and RestoreTask test with endsWith.
					if (encryptBackups)
						fileNameSuffix += "_encrypted";

					String mimeType = MimeTypeMap.getSingleton().getExtensionFromMimeType("db");
					Log.v ("GoogleDriveActivity", "contentsCallback mimeType=" + mimeType);

					MetadataChangeSet.Builder metadataBuilder =
							new MetadataChangeSet.Builder();
					metadataBuilder.setTitle(fileNameSuffix);
					metadataBuilder.setMimeType(mimeType);
					metadataBuilder.setStarred(true);
					MetadataChangeSet metadataChangeSet = metadataBuilder.build();

					// Create the file on Google Drive
					Drive.DriveApi.getRootFolder(driveClient)
							.createFile(driveClient, metadataChangeSet, result.getDriveContents())
							.setResultCallback(fileCallback);
				}
			};

	/**
	 * Receives the newly created Drive file and starts SaveTask, which writes the database bytes
	 * on a background thread.
	 */
	final private ResultCallback<DriveFolder.DriveFileResult> fileCallback = new
			ResultCallback<DriveFolder.DriveFileResult>() {
				@Override
				public void onResult(DriveFolder.DriveFileResult result) {
					Log.v ("GoogleDriveActivity", "fileCallback");
					if (!result.getStatus().isSuccess()) {
						Log.v ("GoogleDriveActivity", "Error while trying to create the file");
						return;
					}

					DriveFile driveFile = result.getDriveFile();
					new SaveTask(GoogleDriveActivity.this).execute(driveFile);
				}
			};

	/**
	 * Needs the adapter that loadDriveList creates before it sends the list request; clearing
	 * first keeps the list from showing duplicates when it is loaded again after a save.
	 */
	ResultCallback<DriveApi.MetadataBufferResult> listCallback = new ResultCallback<DriveApi.MetadataBufferResult>() {
				@Override
				public void onResult(DriveApi.MetadataBufferResult result) {
					if (!result.getStatus().isSuccess()) {
						Toast.makeText(GoogleDriveActivity.this, getString(R.string.problem_retrieving_list), Toast.LENGTH_LONG)
						.show();
						return;
					}

					// Display the results.
					adapter.clear();
					adapter.append(result.getMetadataBuffer());
				}
			};



	/**
	 * Static, so the framework can recreate it without an outer activity instance; it reads the
	 * error code from its arguments, and dismissing it resets resolvingError so that the next
	 * onStart connects again.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		// Create a dialog with the error message
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Get the error code and return the error dialog
			Bundle args = getArguments();
			int errorCode = args.getInt(DIALOG_ERROR);
			return GoogleApiAvailability.getInstance().getErrorDialog(
					getActivity(), errorCode, REQUEST_CODE_RESOLUTION);
		}

		// Called when the dialog is dismissed
		@Override
		public void onDismiss(DialogInterface dialog) {
			// Tell the activity that the dialog has been dismissed
			((GoogleDriveActivity)getActivity()).clearResolvingError();
		}
	}

	/**
	 * Takes the DriveId from the adapter and the title from the tapped row, which is the TextView
	 * of simple_list_item_1; for encrypted files the confirmation dialog gets password fields
	 * prefilled from BillingSecurity.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		final DriveId driveId = adapter.getItem(position).getDriveId();
		selectedFileName = ((TextView)view).getText().toString();

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(GoogleDriveActivity.this);
				
				if (selectedFileName.endsWith("_encrypted"))
				{
					// Request a password for decryption
					passwordInput = new EditText(GoogleDriveActivity.this);
					passwordInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
					passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
					confirmInput = new EditText(GoogleDriveActivity.this);
					confirmInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
					confirmInput.setTransformationMethod(PasswordTransformationMethod.getInstance());

					// Set password
					if (!BillingSecurity.getInstance().password.isEmpty())
					{
						passwordInput.setText(BillingSecurity.getInstance().password);
						confirmInput.setText(BillingSecurity.getInstance().password);
					}
					
					LinearLayout layout = new LinearLayout(GoogleDriveActivity.this);
					layout.setOrientation(LinearLayout.VERTICAL);
					TextView hint = new TextView(GoogleDriveActivity.this);
					hint.setText(getString(R.string.please_enter_a_password));
					hint.setPadding(20, 0, 0, 0);
					layout.addView(hint);
					layout.addView(passwordInput);
					
					TextView hint2 = new TextView(GoogleDriveActivity.this);
					hint2.setText(getString(R.string.please_type_it_again));
					hint2.setPadding(20, 0, 0, 0);
					layout.addView(hint2);
					layout.addView(confirmInput);
					// The list is only loaded in restore mode, so the second password field is
					// hidden and a single entry is enough.
					if (restoreRequested)
					{
						hint2.setVisibility(View.GONE);
						confirmInput.setVisibility(View.GONE);
					}
					
					builder.setView(layout);
				}
				
				builder.setTitle(getString(R.string.restore_database_question));
				builder.setMessage(selectedFileName + " " + getString(R.string.current_database_overwritten));
				// The empty listener is replaced after show() with RestoreClickListener, so a
				// rejected password leaves the dialog open instead of closing it; getButton gives
				// null before show(), which is why the order matters.
				builder.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
					}
				});
				builder.setNegativeButton(android.R.string.no, null);
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				alertDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new RestoreClickListener(alertDialog, driveId));
			}
		});
	}

	/**
	 * The action bar's home button behaves like the back button.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch (id)
		{
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs when the user returns from the resolution UI started in onConnectionFailed; the client
	 * reconnects only on RESULT_OK and only if it is not already connecting or connected, so a
	 * cancel leaves it disconnected.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_CODE_RESOLUTION:
			resolvingError = false;
			if (resultCode == RESULT_OK && !driveClient.isConnecting() && !driveClient.isConnected())
			{
				driveClient.connect();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.google_drive_list);

		Intent intent = getIntent();
		if (intent != null)
		{
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				String action = bundle.getString("action");
				// A "save" action leads to a backup in onConnected and a "restore" action leads to
				// the file list.
				if (action.equals("save"))
					saveRequested = true;
				else if (action.equals("restore"))
					restoreRequested = true;
			}
		}
		
		// Restore the state
		resolvingError = savedInstanceState != null
				&& savedInstanceState.getBoolean(DIALOG_RESOLVING_ERROR, false);
		savedSuccessfully = savedInstanceState != null
				&& savedInstanceState.getBoolean(DIALOG_SAVED_SUCCESSFULLY, false);
		
		// A saved-success flag restored from state overrides the intent's action, so a rotation
		// after a finished save shows the list instead of uploading another backup.
		if (savedSuccessfully)
		{
			saveRequested = false;
			restoreRequested = true;
		}
		
		// Create the API client and bind it to an instance variable.
		// We use this instance as the callback for connection and connection failures.
		GoogleApiClient.Builder builder =
				new GoogleApiClient.Builder(this);
		builder.addApi(Drive.API);
		// SCOPE_FILE grants per-file access, so the listed children are limited to the files this
		// app may access.
		builder.addScope(Drive.SCOPE_FILE);
		builder.addConnectionCallbacks(this);
		builder.addOnConnectionFailedListener(this);
		driveClient = builder.build();
		
		// Set top menu
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Keeps both flags across configuration changes; onCreate reads them back under the same keys.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// Save the state
		outState.putBoolean(DIALOG_RESOLVING_ERROR, resolvingError);
		outState.putBoolean(DIALOG_SAVED_SUCCESSFULLY, savedSuccessfully);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Only connect if no error resolution is in progress - otherwise onActivityResult handles it
		if (!resolvingError) 
		{
			// See if password encryption is enabled
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// Read on each start, so a change made in the settings applies when the user comes
			// back to this screen.
			encryptBackups = sharedPreferences.getBoolean("prefs_backup_encryption", true);
			
			connectClient();
		}
	}

	@Override
	protected void onStop()
	{
		// Because onStart connects again, onConnected runs after each restart and repeats the
		// requested action.
		driveClient.disconnect();
		super.onStop();
	}

	// Called from the error dialog when it is dismissed to indicate that the error no longer exists
	public void clearResolvingError()
	{
		resolvingError = false;
	}

	
	// Shows a dialog asking for a password for encryption
	private void showPasswordDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Request a password for encryption
		passwordInput = new EditText(this);
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
		confirmInput = new EditText(this);
		confirmInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		confirmInput.setTransformationMethod(PasswordTransformationMethod.getInstance());

		// Set password
		if (!BillingSecurity.getInstance().password.isEmpty())
		{
			passwordInput.setText(BillingSecurity.getInstance().password);
			confirmInput.setText(BillingSecurity.getInstance().password);
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView hint = new TextView(this);
		hint.setText(getString(R.string.please_enter_a_password));
		hint.setPadding(20, 0, 0, 0);
		layout.addView(hint);
		layout.addView(passwordInput);

		TextView hint2 = new TextView(this);
		hint2.setText(getString(R.string.please_type_it_again));
		hint2.setPadding(20, 0, 0, 0);
		layout.addView(hint2);
		layout.addView(confirmInput);

		builder.setView(layout);

		builder.setTitle(getString(R.string.password_required));
		builder.setNegativeButton(getString(android.R.string.cancel), null);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		alertDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new SaveClickListener(alertDialog));
	}

	// Shows an error dialog if resolving the connection error didn't work
	private void showErrorDialog(int errorCode)
	{
		// Create a fragment for the error dialog
		ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
		// Pass the error that should be displayed
		Bundle args = new Bundle();
		// ErrorDialogFragment reads the code back under the same key.
		args.putInt(DIALOG_ERROR, errorCode);
		dialogFragment.setArguments(args);

		// Show the error dialog
		dialogFragment.show(getFragmentManager(), "errordialog");
	}

	// Checks if the password is valid
	private boolean isPasswordValid(String password)
	{
		// Check password length
		if (BillingSecurity.getInstance().password.isEmpty())
		{
			Toast.makeText(GoogleDriveActivity.this, getString(R.string.password_must_not_be_empty), Toast.LENGTH_SHORT).show();
			return false;
		}

		if (BillingSecurity.getInstance().password.length() < 6)
		{
			Toast.makeText(GoogleDriveActivity.this, getString(R.string.password_must_be_at_least_6_characters_long), Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	// Establishes connection to the Drive service
	private void connectClient()
	{
		// Connect the client.
		driveClient.connect();
	}

	// Encrypts a file with AES using a password and PBKDF2
	private boolean encryptFile(String inputFile, String targetFile)
	{
		// The written format is the ASCII "1" as a version byte, the 8-byte salt, the IV of one
		// AES block (16 bytes) and then the CBC ciphertext with PKCS5 padding; a 100-byte database
		// gives 1 + 8 + 16 + 112 = 137 bytes.
		try (FileInputStream inStream = new FileInputStream(inputFile);
				FileOutputStream fs = new FileOutputStream(targetFile))
		{
			// A fresh salt and IV for every backup mean the same password gives a different key
			// and ciphertext each time.
			byte[] salt = randomSalt();
			SecretKey secret = deriveKey(salt, BillingSecurity.getInstance().password);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			byte[] iv = randomBytes(cipher.getBlockSize());
			
			// Encrypt file
			cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));
			
			// Write version, salt & IV
			fs.write("1".getBytes());
			fs.write(salt);
			fs.write(iv);

			// update returns null while less than a full block is buffered, which is why its
			// output is checked before writing.
			byte[] buffer = new byte[64];
			int bytesRead;
			
			while ((bytesRead = inStream.read(buffer)) != -1)
			{
				byte[] out = cipher.update(buffer, 0, bytesRead);
				if (out != null)
				{
					fs.write(out);
				}
			}

			// doFinal adds the padding and writes the last block, so skipping it would cut the
			// data short.
			byte[] out = cipher.doFinal();
			if (out != null)
			{
				fs.write(out);
			}

			fs.flush();
		}
		catch (Exception e)
		{
			Log.e("GoogleDriveActivity", "encrypt Exception: " + e);
			// On any exception, including a key derivation failure wrapped by deriveKey, the
			// method returns false and the target may remain partly written.
			return false;
		}

		return true;
	}

	// Decrypts a file with AES using a password and PBKDF2
	private boolean decryptFile(String inputFile, String targetFile)
	{
		// Reads the header in the same order encryptFile writes it and returns false on a wrong
		// version or a short salt or IV; a wrong password usually fails in doFinal with a padding
		// exception, which the catch turns into false.
		try (FileInputStream inStream = new FileInputStream(inputFile);
				FileOutputStream fs = new FileOutputStream(targetFile))
		{
			
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			
			byte[] version = new byte["1".getBytes().length];
			byte[] salt = new byte[8];
			byte[] iv = new byte[cipher.getBlockSize()];
			
			// Read the header
			int bytesRead = inStream.read(version);
			// "1"
			if (bytesRead != "1".getBytes().length)
			{
				Log.e("GoogleDriveActivity", "decrypt version bytesRead=" + bytesRead);
			}
			if (!new String(version, StandardCharsets.UTF_8).equals("1"))
			{
				Log.e("GoogleDriveActivity", "decrypt wrong version");
				return false;
			}
			
			// Salt
			bytesRead = inStream.read(salt);
			if (bytesRead != 8)
			{
				Log.e("GoogleDriveActivity", "decrypt salt bytesRead=" + bytesRead);
				return false;
			}

			bytesRead = inStream.read(iv);
			if (bytesRead != cipher.getBlockSize())
			{
				Log.e("GoogleDriveActivity", "decrypt iv bytesRead=" + bytesRead);
				return false;
			}

			// Decrypt the content

			SecretKey secret = deriveKey(salt, BillingSecurity.getInstance().password);
			cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(iv));
			byte[] buffer = new byte[64];

			while ((bytesRead = inStream.read(buffer)) != -1)
			{
				byte[] out = cipher.update(buffer, 0, bytesRead);
				if (out != null)
				{
					fs.write(out);
				}
			}
			
			byte[] out = cipher.doFinal();
			if (out != null)
			{
				fs.write(out);
			}

			fs.flush();
		}
		catch (Exception e)
		{
			Log.e("GoogleDriveActivity", "decrypt Exception: " + e);
			return false;
		}

		return true;
	}

	// Generates a random salt for the password-based encryption
	public static byte[] randomSalt() 
	{
		byte[] salt = new byte[8];
		random.nextBytes(salt);
		return salt;
	}

	// Generates a given number of pseudo random bytes
	public static byte[] randomBytes(int size) 
	{
		byte[] iv = new byte[size];
		random.nextBytes(iv);
		return iv;
	}

	// Derives key from password-based inputs
	public static SecretKey deriveKey(byte[] salt, String password)
	{
		try
		{
			SecretKey key;

			PBEKeySpec ks = new PBEKeySpec(password.toCharArray(), salt, iterationCount, keyLength);
			SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			byte[] encoded = skf.generateSecret(ks).getEncoded();
			key = new SecretKeySpec(encoded, "AES");

			return key;
		}
		catch (GeneralSecurityException e)
		{
			throw new RuntimeException(e);
		}
	}

	// Loads the list of files from the Google Drive account
	private void loadDriveList()
	{
		// Display results in a ListView.
		resultsList = (ListView) findViewById(R.id.listViewResults);
		adapter = new DriveListAdapter(this);
		resultsList.setAdapter(adapter);

		// React to user tapping a result
		resultsList.setOnItemClickListener(this);

		// Request the files in the folder
		Drive.DriveApi.getRootFolder(driveClient).listChildren(driveClient)
				.setResultCallback(listCallback);
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		Log.v("GoogleDriveActivity", "Connected successfully");

		// A save request takes precedence over a restore request.
		if (saveRequested)
		{
			if (encryptBackups)
			{
				showPasswordDialog();
			}
			else
			{
				// Create new contents resource
				Drive.DriveApi.newDriveContents(driveClient).setResultCallback(contentsCallback);
			}
		}
		else if (restoreRequested)
		{
			loadDriveList();
		}
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		// The connection has been interrupted.
		Log.v("GoogleDriveActivity", "Connection suspended");
	}

	/**
	 * Ignores failures during a running resolution, starts the resolution UI when one exists
	 * (retrying the connection if launching it fails), and otherwise shows the error dialog.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		if (resolvingError)
		{
			// Already attempting to resolve an error
			Log.v("GoogleDriveActivity", "mResolvingError");
			return;
		}
		else if (result.hasResolution())
		{
			try
			{
				Log.v("GoogleDriveActivity", "result.hasResolution");
				resolvingError = true;
				result.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
			} 
			catch (IntentSender.SendIntentException e)
			{
				// There was an error with the resolution intent. Try again
				Log.v("GoogleDriveActivity", "catch");
				driveClient.connect();
			}
		}
		else
		{
			// Show the error dialog
			Log.v("GoogleDriveActivity", "showErrorDialog");
			showErrorDialog(result.getErrorCode());
			// The flag stays set until the error dialog is dismissed, which stops onStart from
			// reconnecting in the meantime.
			resolvingError = true;
		}
	}



	/**
	 * Shows only the title of each metadata entry that listChildren returns.
	 */
	public class DriveListAdapter extends DataBufferAdapter<Metadata>
	{

		public DriveListAdapter(Context context)
		{
			super(context, android.R.layout.simple_list_item_1 );
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuses the recycled row when one is given and inflates a new one only otherwise.
			if (convertView == null)
			{
				// Inflate the view.
				convertView = View.inflate(getContext(), android.R.layout.simple_list_item_1, null);
			}

			Metadata item = getItem(position);
			((TextView) convertView.findViewById(android.R.id.text1)).setText(item.getTitle());

			return convertView;
		}
	}

	/**
	 * Stores the entered password in BillingSecurity before any check, so even rejected input
	 * replaces the stored value; on a mismatch a toast appears and the dialog stays open, and when
	 * valid it starts the save chain and closes the dialog.
	 */
	class SaveClickListener implements View.OnClickListener
	{
		private final Dialog dialog;
		public SaveClickListener(Dialog dialog)
		{
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v)
		{
			BillingSecurity.getInstance().password = passwordInput.getText().toString();
			if (!passwordInput.getText().toString().equals(confirmInput.getText().toString()))
			{
				Toast.makeText(GoogleDriveActivity.this, getString(R.string.password_entries_do_not_match), Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (isPasswordValid(BillingSecurity.getInstance().password))
			{
				// Password checked, do the backup
				Drive.DriveApi.newDriveContents(driveClient).setResultCallback(contentsCallback);
				dialog.dismiss();
			}
		}
	}

	/**
	 * For an encrypted file it stores and checks the password before starting RestoreTask,
	 * comparing the two fields only in save mode; an unencrypted file is restored without any
	 * password check.
	 */
	class RestoreClickListener implements View.OnClickListener
	{
		private final Dialog dialog;
		private final DriveId driveId;
		public RestoreClickListener(Dialog dialog, DriveId driveId)
		{
			this.dialog = dialog;
			this.driveId = driveId;
		}

		@Override
		public void onClick(View v)
		{
			
			// Check password if file is encrypted
			if (selectedFileName.endsWith("_encrypted"))
			{
				BillingSecurity.getInstance().password = passwordInput.getText().toString();
				if (saveRequested)
				{
					if (!passwordInput.getText().toString().equals(confirmInput.getText().toString()))
					{
						Toast.makeText(GoogleDriveActivity.this, getString(R.string.password_entries_do_not_match), Toast.LENGTH_SHORT).show();
						return;
					}
				}

				if (isPasswordValid(BillingSecurity.getInstance().password))
				{
					// Password checked, do the restore
					new RestoreTask(GoogleDriveActivity.this).execute(driveId);
					dialog.dismiss();
				}
			}
			else
			{
				// File not encrypted, don't check password
				new RestoreTask(GoogleDriveActivity.this).execute(driveId);
				dialog.dismiss();
			}
		}
	}

	/**
	 * Runs on a background thread through DriveTask, where await() may block; with database path P
	 * it downloads to P_restored, decrypts through P_decrypted when needed, moves the current
	 * database to P_bak and renames P_restored to P.
	 */
	private final class RestoreTask extends DriveTask<DriveId, Void, Boolean>
	{
		public RestoreTask(Context context)
		{
			super(context);
		}

		@Override
		protected Boolean runWithClient(DriveId... params)
		{
			Boolean success = true;

			// Open file for reading (read-only mode)
			DriveApi.DriveContentsResult fileResult = 
					params[0].asDriveFile().open(getClient(), DriveFile.MODE_READ_ONLY, null).await();

			if (!fileResult.getStatus().isSuccess()) 
			{
				// null signals that the file could not be opened, and onPostExecute reports it the
				// same way as false.
				return null;
			}

			// Get contents
			DriveContents contents = fileResult.getDriveContents();

			// Overwrite current database
			// Current database file
			SQLiteOpenHelper db = InvoiceDatabase.getInstance(GoogleDriveActivity.this);
			String dbPath = getApplicationContext().getDatabasePath(db.getDatabaseName()).getPath();

			// Temporary file for restored database
			String tmpPath = dbPath + "_restored";
			
			// Temporary file for the backup
			String bakPath = dbPath + "_bak";
							
			// Cleanup temporary file if still exists
			File restoredFile = new File(tmpPath);
			// Removes a leftover from an earlier run before writing the download.
			restoredFile.delete();

			try
			{
				OutputStream output = new FileOutputStream(tmpPath);
				final byte[] buffer = new byte[8192];
				int n;
				InputStream input = contents.getInputStream();
				while ((n = input.read(buffer)) != -1)
				{
					output.write(buffer, 0, n);
				}
				output.close();
			}
			catch (Exception e)
			{
				Log.e("GoogleDriveActivity", "Exception: " + e);
				success = false;
			}
			
			Log.e ("GoogleDriveActivity", "success=" + (success ? "true" : "false"));
			if (success)
			{
				// Check if we need to decrypt the file
				if (selectedFileName.endsWith("_encrypted"))
				{
					// File is encrypted, decrypt it now
					
					String tmpDecryptPath = dbPath + "_decrypted";
					boolean decrypted = false;
					
					try
					{
						File tmpDecryptFile = new File(tmpDecryptPath);
						restoredFile = new File(tmpPath);
						
						// Delete temp file if it still exists
						tmpDecryptFile.delete();

						// Even when decryption fails, the encrypted temp file is deleted and the
						// decrypted output is renamed into its place, but decrypted stays false,
						// so the task returns before the database is swapped.
						success = decryptFile(tmpPath, tmpDecryptPath);
						if (!success)
						{
							Log.e("GoogleDriveActivity", "Problem while decrypting (Wrong password?)");
							// Show toast
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									Toast.makeText(GoogleDriveActivity.this, getString(R.string.problem_while_decrypting), Toast.LENGTH_LONG).show();
								}
							});
						}
						
						// Get rid of the encrypted temp file
						restoredFile.delete();

						// Move the decrypted file to the place of the restored one
						if (!tmpDecryptFile.renameTo(restoredFile))
							Log.e("GoogleDriveActivity", "Cannot rename " + restoredFile.getAbsolutePath()+ " to " + tmpDecryptFile.getAbsolutePath());
						else
							decrypted = success;
					}
					catch (Exception e)
					{
						Log.e("GoogleDriveActivity", "Cannot decrypt " + tmpPath + " to " + tmpDecryptPath + ", Exception: " + e);
						// After an exception, the result of decryptFile decides, so a failed
						// decryption still ends the task.
						decrypted = success;
					}

					if (!decrypted)
						return false;
				}
				
				if (success)
				{
					// Close reference to old database before renaming
					InvoiceDatabase.clearInstance();
					
					ArticleStore.reset();
					AddressStore.reset();
					InvoiceManager.reset();
					TimeEntryStore.reset();
					TextBlockStore.reset();
					
					// Backup current database if exists
					File currentFile = new File(dbPath);
					File backupFile = new File(bakPath);
					// A failed backup rename is only logged; the restored file is still moved into
					// place.
					if (!currentFile.renameTo(backupFile))
					{
						Log.e("GoogleDriveActivity", "Cannot rename " + currentFile.getAbsolutePath() + " to " + backupFile.getAbsolutePath());
					}

					// Overwrite current database
					restoredFile = new File(tmpPath);
					File newFile = new File(dbPath);
					if (!restoredFile.renameTo(newFile))
					{
						Log.e("GoogleDriveActivity", "Cannot rename " + restoredFile.getAbsolutePath() + " to " + newFile.getAbsolutePath());
					}
				}
			}

			// Close contents
			contents.discard(getClient());

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			if (result == null || !result)
			{
				Toast.makeText(GoogleDriveActivity.this, getString(R.string.error_while_reading_from_the_file), Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(GoogleDriveActivity.this, getString(R.string.successfully_restored_db), Toast.LENGTH_LONG).show();
			}
		}
	}


	/**
	 * Opens the Drive file write-only and uploads either the database file itself or an encrypted
	 * copy in the cache directory, then commits the contents and waits for the result.
	 */
	public class SaveTask extends DriveTask<DriveFile, Void, Boolean>
	{

		public SaveTask(Context context)
		{
			super(context);
		}

		@Override
		protected Boolean runWithClient(DriveFile... params)
		{
			// Stays false when the Drive file cannot be opened.
			Boolean success= false;
			DriveFile file = params[0];

			// Open file for writing (write-only mode)
			DriveApi.DriveContentsResult fileResult = 
					file.open(getClient(), DriveFile.MODE_WRITE_ONLY, null).await();

			if (fileResult.getStatus().isSuccess()) 
			{
				// Get contents
				DriveContents contents = fileResult.getDriveContents();

				// Put database into file

				// Database file path
				SQLiteOpenHelper db = InvoiceDatabase.getInstance(GoogleDriveActivity.this);
				String dbPath = getApplicationContext().getDatabasePath(db.getDatabaseName()).getPath();
				String encryptedPath = dbPath;
				try
				{
					success = true;
					if (encryptBackups)
					{
						// Encrypt the database
						File cacheDir = getCacheDir();

						try
						{
							// Creates a uniquely named file from the "Invoice.db" prefix and the
							// "db" suffix in the cache directory, which holds the encrypted copy.
							File tmpFile = File.createTempFile("Invoice.db", "db", cacheDir);
							success = encryptFile(dbPath, tmpFile.getAbsolutePath());
							if (!success)
							{
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										Toast.makeText(GoogleDriveActivity.this, getString(R.string.problem_while_encrypting), Toast.LENGTH_SHORT).show();
									}
								});
							}
							encryptedPath = tmpFile.getAbsolutePath();
						}
						catch (Exception e)
						{
							Log.e("GoogleDriveActivity", "Cannot create " + encryptedPath + " in " + cacheDir + ", Exception: " + e);
							success = false;
						}
						// When encryption fails, the task returns before anything is written to
						// the Drive contents.
						if (!success)
							return false;
					}

					FileInputStream inStream = new FileInputStream(encryptedPath);
					byte[] buffer = new byte[8192];
					int bytesRead;
					OutputStream outputStream = contents.getOutputStream();
					while ((bytesRead = inStream.read(buffer)) > 0)
					{
						outputStream.write(buffer, 0, bytesRead);
					}
					inStream.close();
					outputStream.close();
					// Write the file to Google Drive
					com.google.android.gms.common.api.Status status = contents.commit(getClient(), null).await();
					success = status.isSuccess();
				}
				catch (IOException e1)
				{
					success = false;
					Log.e ("GoogleDriveActivity", "IOException while appending to the output stream", e1);
				}
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// runWithClient returns only true or false here, but DriveTask gives null when its
			// client does not connect.
			if (result == null || !result)
			{
				Toast.makeText(GoogleDriveActivity.this, getString(R.string.error_while_saving_database), Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(GoogleDriveActivity.this, getString(R.string.successfully_saved_db), Toast.LENGTH_LONG).show();
				// Continue with restore now, also when the activity is started again
				savedSuccessfully = true;
				saveRequested = false;
				restoreRequested = true;
				loadDriveList();
			}
		}
	}
}
