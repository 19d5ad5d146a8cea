/*
 * Settings screen for PHP: links to edit php.ini and the msmtp config, plus a checkbox that turns
 * mail sending on or off. Toggling the checkbox rewrites the sendmail_path line of php.ini under
 * the app files directory through setSendmailPath. That line is either pointed at the bundled
 * msmtp binary or cleared.
 */
package com.prirovio.serverweb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class PreferencePHP extends PreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	/**
	 * App files directory with a trailing separator, set in onCreate; setSendmailPath depends on
	 * it, so it must not run before onCreate.
	 */
	String installDir;

	private final Context context = PreferencePHP.this;
	private Preference iniPreference;
	private CheckBoxPreference emailCheckBox;
	private Preference emailConfigPreference;

	/**
	 * Streams php.ini line by line into a temp file in the cache dir, replacing any sendmail_path
	 * assignment, then renames the temp file over php.ini. Example: sendmailPath ".../msmtp/bin/msmtp -t
	 * -i" yields the line sendmail_path = '.../msmtp/bin/msmtp -t -i'. An IOException before the
	 * rename abandons the change, leaves php.ini as it was and returns false.
	 */
	public boolean setSendmailPath(String sendmailPath) {
		File iniFile = new File(installDir + "php/php.ini");
		File destination;
		try {
			destination = File.createTempFile("filetmp", ".tmp", getCacheDir());
			FileWriter out = new FileWriter(destination);
			FileReader freader = new FileReader(iniFile);
			BufferedReader breader = new BufferedReader(freader);

			// readLine strips the line ending, so each line is written back with "\n".
			while (breader.ready()) {
				out.write(breader.readLine().replaceAll("^*sendmail_path\\s*=\\s*(.*)\\s*$",
						"sendmail_path = '" + sendmailPath + "'") + "\n");
			}
			out.close();
			breader.close();
			freader.close();

			// Once the rename succeeds the temp file no longer exists and delete does nothing; if
			// the rename fails, delete removes the leftover temp file.
			destination.renameTo(iniFile);
			destination.delete();
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_php);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			View v = findViewById(android.R.id.list);
			LinearLayout l = (LinearLayout) v.getParent().getParent().getParent();
			Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.abs_layout, l, false);
			l.addView(bar, 0); // insert at top
			bar.setTitleTextColor(Color.WHITE);
			bar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		installDir = context.getFilesDir().getPath() + File.separator;
		PreferenceScreen prefScreen = getPreferenceScreen();
		iniPreference = prefScreen.findPreference("configini");
		iniPreference.setOnPreferenceClickListener(this);
		emailCheckBox = (CheckBoxPreference) prefScreen.findPreference("enable_email");
		emailCheckBox.setOnPreferenceChangeListener(this);
		emailConfigPreference = prefScreen.findPreference("configemail");
		emailConfigPreference.setOnPreferenceClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean retorno = false;
		if (preference == emailCheckBox) {
			// the stored value is still the one before this change
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Example: when the box was off and is being ticked, getBoolean reads false and
			// sendmail_path is pointed at msmtp; when unticking, it reads true and the path is
			// cleared.
			// The box keeps its state when php.ini could not be rewritten.
			if (!prefs.getBoolean("enable_email", true)) {
				retorno = setSendmailPath(installDir + "msmtp/bin/msmtp -t -i");
			} else {
				retorno = setSendmailPath("");
			}
		}
		return retorno;
	}

	public boolean onPreferenceClick(Preference preference) {
		boolean retorno = false;
		if (preference == iniPreference) {
			Intent editor = new Intent(this, EditorConf.class);
			editor.putExtra("fileToEdit", "php/php.ini");
			startActivity(editor);
			retorno = true;
		} else if (preference == emailConfigPreference) {
			Intent editor = new Intent(this, EditorConf.class);
			editor.putExtra("fileToEdit", "msmtp/etc/msmtprc");
			startActivity(editor);
			retorno = true;
		}
		return retorno;

	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
