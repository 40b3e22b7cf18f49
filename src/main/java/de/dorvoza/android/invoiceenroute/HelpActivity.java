/*
 * Shows the help page for the topic passed in the "topic" extra by loading a bundled HTML asset
 * into a WebView. The page uses the device language when it is de, en, es or fr, and English
 * otherwise. The page may run JavaScript and can reach a DemoModeBridge under the name Android. A
 * WebViewClient routes link clicks, and onBackPressed walks back through the WebView history
 * before leaving the activity.
 */
package de.dorvoza.android.invoiceenroute;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.NavUtils;

import java.util.Arrays;
import java.util.Locale;

public class HelpActivity extends Activity {

	/**
	 * Null until onCreate assigns it; in that case onBackPressed falls back to normal back
	 * navigation.
	 */
	WebView webView;

	@Override
	public void onBackPressed() {
		if (webView != null) {
			if (webView.canGoBack()){
				webView.goBack();
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		Intent intent = getIntent();
		String topic = "";
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Get topic name
				topic = bundle.getString("topic");
			}
		}
		ActionBar actionbar = getActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setSubtitle(getString(R.string.action_help));

		webView = (WebView) findViewById(R.id.webView);
		// List of supported languages
		String[] supportedLanguages = new String[] { "de", "en", "es", "fr" };
		String language = Locale.getDefault().getLanguage();
		// If language is not in supported list set en as default
		if (!Arrays.asList(supportedLanguages).contains(language)) {
			language = "en";
		}

		// An unknown topic leaves url empty. The privacy page name comes from a string resource
		// instead of the language suffix, so each translation of that resource can point to its
		// own file.
		String url = "";
		if (topic.equals("intro")) {
			url = "file:///android_asset/intro_" + language + ".html";
		} else if (topic.equals("customer")) {
			url = "file:///android_asset/customer_" + language + ".html";
		} else if (topic.equals("article")) {
			url = "file:///android_asset/article_" + language + ".html";
		} else if (topic.equals("textblock")) {
			url = "file:///android_asset/textblock_" + language + ".html";
		} else if (topic.equals("quote")) {
			url = "file:///android_asset/quote_" + language + ".html";
		} else if (topic.equals("invoice")) {
			url = "file:///android_asset/invoice_" + language + ".html";
		} else if (topic.equals("whatsnew")) {
			url = "file:///android_asset/whatsnew_" + language + ".html";
		} else if (topic.equals("privacy")) {
			url = "file:///android_asset/" + getString(R.string.privacypolicy) + ".html";
		}
		// Colour 0 is fully transparent, so the activity background shows behind the page.
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.loadUrl(url);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new DemoModeBridge(this), "Android");
		// Every branch returns true, so each clicked link is handled here and never left to the
		// WebView's default handling.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			// Open mail, http and https links outside, load everything else in the webView.
			public boolean shouldOverrideUrlLoading(final WebView webView, String url) {
				// Open system mail client for mailto link
				if ((url != null) && url.startsWith("mailto:")) {
					// The mailto link is split into recipient, subject, cc and body, which fill an
					// ACTION_SEND intent; the page is then reloaded.
					MailTo mailTo = MailTo.parse(url);
					Intent mailIntent = new Intent(Intent.ACTION_SEND);
					mailIntent.setType("text/plain");
					mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() });
					mailIntent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
					mailIntent.putExtra(Intent.EXTRA_CC, mailTo.getCc() == null ? null : new String[] { mailTo.getCc() });
					mailIntent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
					webView.getContext().startActivity(mailIntent);
					webView.reload();
					return true;
					// Open http and https links in an external viewer
				} else if ((url != null) && (url.startsWith("http:") || url.startsWith("https:"))) {
					webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				} else {
					webView.loadUrl(url);
					return true;
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// This ID represents the Home or Up button. Use NavUtils to allow users
				// to navigate up one level in the application structure.
				NavUtils.navigateUpFromSameTask(this);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

}
