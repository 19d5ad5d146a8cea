/*
 * Settings screen for the lighttpd web server: HTTP port, web root folder and a link to edit
 * lighttpd.conf. A port change is checked in onPreferenceChange and written through
 * SystemUtils.updateLighttpdConfig together with the stored web root. A web root change goes
 * through FolderPicker, a write test, the same config update and then the webroot preference.
 * Summaries for both keys are refreshed in onResume and on each shared-preference change.
 */
package com.prirovio.serverweb;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.text.method.NumberKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.prirovio.serverweb.utils.SystemUtils;

import java.io.File;
import java.io.IOException;

public class PreferenceLighttpd extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener,
		Preference.OnPreferenceClickListener {

	private Preference configPreference;
	private Preference webrootPreference;
	private EditTextPreference portPreference;
	/**
	 * Created anew on every web root click; onFolderPicked compares the dialog against it so that
	 * other dialogs are ignored.
	 */
	private FolderPicker folderPicker;

	/**
	 * Only "porthttp" and "webroot" get a summary; any other key passes through with no effect.
	 * The port summary formats R.string.porturl with the current text.
	 */
	private void updateSummary(String key) {
		Preference updatePref = findPreference(key);
		if (key.equals("porthttp")) {
			if (updatePref instanceof EditTextPreference) {
				EditTextPreference editTextPref = (EditTextPreference) updatePref;
				editTextPref.setSummary(getResources().getString(
						R.string.porturl,editTextPref.getText()));
			}
		}else if(key.equals("webroot")){
			if(updatePref instanceof Preference){
				updatePref.setSummary(App.getWebRootPath());
			}
		}
	}

	public void onFolderPicked(DialogInterface dialog, int type) {
		if (dialog == folderPicker) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			String port = prefs.getString("porthttp", "8080");
			String newPath = folderPicker.getSelectedPath();
			// ========= Check if can write files in the directory =========
			File file = new File(newPath);
			if (file.canWrite()) {
				// Creating and then deleting a probe file shows that files can really be created,
				// which canWrite on the folder alone does not prove. If the probe already exists,
				// createNewFile returns false and the permission toast is shown.
				file = new File(newPath + "/tesNewFileOK");
				try {
					if (file.createNewFile()) {
						// all ok, can write and create files in the directory.
						// Atuaizando configuração do lighttpd
						SystemUtils.updateLighttpdConfig(port, newPath, this);
						SharedPreferences.Editor edit = prefs.edit();
						// The config is rewritten before the path is saved. Committing fires
						// onSharedPreferenceChanged, which refreshes the webroot summary while the
						// listener is registered.
						edit.putString("webroot", newPath);
						edit.commit();
						if (file.exists())
							file.delete();
					} else {
						App.showShortToast(getString(R.string.permerro));
					}
				} catch (IOException e) {
					App.showShortToast(getString(R.string.permerro));
				}
			} else {
				App.showShortToast(getString(R.string.permerro));
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load preferences XML file
		addPreferencesFromResource(R.xml.preferences_lighttpd);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			View v = findViewById(android.R.id.list);
			// Climbs three parents from the preference list to the activity's outer LinearLayout
			// so the toolbar can be inserted above the list; the cast depends on that layout
			// shape.
			LinearLayout l = (LinearLayout) v.getParent().getParent()
					.getParent();
			Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(
					R.layout.abs_layout, l, false);
			l.addView(bar, 0); // insert at top
			bar.setTitleTextColor(Color.WHITE);
			bar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		// EditText for the permission change for access the EditText for input
		// numbers, not save string
		((EditTextPreference) findPreference("porthttp")).getEditText()
				.setKeyListener(new NumberKeyListener() {
					@Override
					protected char[] getAcceptedChars() {
						// Digits only, so no sign character can reach the parse below.
						return "1234567890".toCharArray();
					}

					@Override
					public int getInputType() {
						return android.text.InputType.TYPE_CLASS_NUMBER;
					}
				});
		PreferenceScreen prefScreen = getPreferenceScreen();
		portPreference = (EditTextPreference) prefScreen
				.findPreference("porthttp");
		portPreference.setOnPreferenceChangeListener(this);
		webrootPreference = prefScreen.findPreference("webroot");
		webrootPreference.setOnPreferenceClickListener(this);
		configPreference = prefScreen
				.findPreference("configlighttpd");
		configPreference.setOnPreferenceClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean retorno = false;
		if (preference == portPreference) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			// The stored web root is passed along because updateLighttpdConfig takes both the port
			// and the path.
			String newPath = prefs.getString("webroot",App.getWebRootPath());
			int portNumber;
			try {
				portNumber = Integer.parseInt((String) newValue);
			} catch (NumberFormatException e) {
				// reject an empty or out-of-range port
				return retorno;
			}
			if (portNumber > 65535) return retorno;
			// Normalises the text for the config, e.g. "08080" becomes "8080"; the reassignment
			// only changes what is passed on below.
			newValue = Integer.toString(portNumber);
			// Example: 8080 takes this branch directly, while 80 or 1024 itself go to the su
			// check. Returning false leaves the stored port unchanged.
			if (portNumber > 1024) {
				SystemUtils.updateLighttpdConfig((String) newValue, newPath, this);
				retorno = true;
			} else {
				// ports up to 1024 need root, so an su binary must be present
				boolean su_norm = (new File("/system/bin/su")).exists();
				boolean su_busy = (new File("/system/xbin/su")).exists();
				if (su_norm || su_busy) {
					SystemUtils.updateLighttpdConfig((String) newValue, newPath, this);
					retorno = true;
				} else {
					App.showShortToast(getResources().getString(
							R.string.notPossibleRoot));
				}
			}
		}
		return retorno;
	}

	public boolean onPreferenceClick(Preference preference) {
		boolean retorno = false;
		if (preference == configPreference) {
			Intent editor = new Intent(this, EditorConf.class);
			editor.putExtra("fileToEdit", "lighttpd/lighttpd.conf");
			startActivity(editor);
			retorno = true;
		} else if (preference == webrootPreference) {
			// A fresh picker each time; its result arrives in onFolderPicked.
			folderPicker = new FolderPicker(this, this, 0);
			folderPicker.show();
			retorno = true;
		}
		return retorno;

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		// Update the summary value with the configurated previously (In this
		// case, e default value since not changed)
		updateSummary("porthttp");
		updateSummary("webroot");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		updateSummary(key); // Update preference summary
	}
}
