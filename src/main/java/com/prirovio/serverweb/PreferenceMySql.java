/*
 * Settings screen for the bundled MySQL: links to edit my.cnf and the phpMyAdmin config, plus
 * backup and restore of the database files. Backup copies files/mysql/data/ into backupmysql/
 * under the www config path, and restore copies that folder back; both run only after a yes/no
 * dialog. Each copy runs in PreferenceMySql$MyTask, which calls copyRecursive off the UI thread
 * and dismisses the shared progressDialog when done.
 */
package com.prirovio.serverweb;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PreferenceMySql extends PreferenceActivity implements Preference.OnPreferenceClickListener{
	
	/**
	 * Set just before each task starts and dismissed by the task's showResult, so it must be
	 * assigned before execute is called.
	 */
	ProgressDialog progressDialog;
	
	private Preference mysqlConfigPreference;
	private Preference phpMyAdminPreference;
	private Preference backupPreference;
	private Preference restorePreference;

	private void showBackupDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this,
				R.style.myDialog);
		alert.setTitle(getResources().getString(R.string.backup));
		alert.setMessage(getResources().getString(R.string.backupDialog,
				App.getWwwConfPath()));
		alert.setIcon(R.drawable.ic_db);
		alert.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {			
			
			public void onClick(DialogInterface dialog, int whichButton) {				
				File sourceFile = new File(App.getFilesPath()+"mysql/data/");
				File destFolder = new File(App.getWwwConfPath()+"backupmysql/");

				// If there is no data folder yet, nothing is copied and the dialog simply closes.
				if (sourceFile.exists()) {
                    progressDialog = ProgressDialog.show(PreferenceMySql.this, getResources().getString(R.string.copyDBWait),
                            getResources().getString(R.string.copyDB), true);
                    // Passed as (source, destination); MyTask reads them in that order.
                    new PreferenceMySql$MyTask(PreferenceMySql.this).execute(sourceFile, destFolder);
				} else {
					dialog.cancel();
				}

			}
		});
		alert.setNegativeButton(getResources().getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		alert.show();
	}
	
	/**
	 * Copies a file or a folder tree. Folders are created one level at a time, so the parent of c
	 * must already exist. Existing files in c are overwritten and files found only in c are left,
	 * so a restore merges into the current data rather than replacing it. Example: data/db/t.frm
	 * is copied to backupmysql/db/t.frm after backupmysql/db is made.
	 */
	final void copyRecursive(File o, File c) throws IOException {
		if (o.isDirectory()) {
			if (!c.exists())
				c.mkdir();
			String[] lista = o.list();
			for(int i = 0; i < lista.length; i++)
			{
			    copyRecursive(new File(o,lista[i]),new File(c,lista[i]));
			}

		} else {
			InputStream in = new FileInputStream(o);
			OutputStream out = new FileOutputStream(c);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of file, which ends the loop; up to 1024 bytes move per pass.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		}
	}

	private void showRestoreDialog() {
		// Checked here to show the noBackup toast without opening the dialog, and checked again on
		// yes because the folder could be gone by then.
		File backupFile = new File(App.getWwwConfPath()+"backupmysql/");
		if(backupFile.exists()){
			AlertDialog.Builder alert = new AlertDialog.Builder(this,R.style.myDialog);
			alert.setTitle(getResources().getString(R.string.restore));
			alert.setMessage(getResources().getString(R.string.restoreDialog));
			alert.setIcon(R.drawable.ic_db);
			alert.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					
				
				public void onClick(DialogInterface dialog, int whichButton) {
						File sourceFile = new File(App.getWwwConfPath()+"backupmysql/");
						File destFolder = new File(App.getFilesPath()+"mysql/data/");

						if (sourceFile.exists()) {
                            progressDialog = ProgressDialog.show(PreferenceMySql.this, getResources().getString(R.string.copyingWait),
                                    getResources().getString(R.string.copying), true);
                            // Same task as backup with the arguments reversed: the backup folder
                            // becomes the source and the live data folder the destination.
                            new PreferenceMySql$MyTask(PreferenceMySql.this).execute(sourceFile, destFolder);
						} else {
							dialog.cancel();
						}
	
				}
			});
			alert.setNegativeButton(getResources().getString(R.string.no),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
			alert.show();
		}else{
			App.showShortToast(getResources().getString(R.string.noBackup));
		}
	}
	
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load preferences XML file
		addPreferencesFromResource(R.xml.preferences_mysql);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			View v = findViewById(android.R.id.list);
			// Same toolbar insertion as the other settings screens: three parents up from the list
			// is the outer LinearLayout, and index 0 puts the bar above the list.
			LinearLayout l = (LinearLayout)v.getParent().getParent().getParent();
			Toolbar bar = (Toolbar) LayoutInflater.from(this)
					.inflate(R.layout.abs_layout, l, false);
			l.addView(bar, 0); // insert at top
			bar.setTitleTextColor(Color.WHITE);
			bar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		PreferenceScreen prefScreen = getPreferenceScreen();
		mysqlConfigPreference = prefScreen.findPreference("configmysql");
		mysqlConfigPreference.setOnPreferenceClickListener(this);
		phpMyAdminPreference = prefScreen.findPreference("configphpmyadmin");
		phpMyAdminPreference.setOnPreferenceClickListener(this);
		backupPreference = prefScreen.findPreference("mysqlbackup");
		backupPreference.setOnPreferenceClickListener(this);
		restorePreference = prefScreen.findPreference("mysqlrestore");
		restorePreference.setOnPreferenceClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}


	/**
	 * Each of the four entries is consumed (true); a click on any other preference returns false
	 * so default handling runs.
	 */
	public boolean onPreferenceClick(Preference preference) {
		boolean retorno = false;
		if (preference == mysqlConfigPreference) {
			Intent editor = new Intent(this, EditorConf.class);
			editor.putExtra("fileToEdit", "mysql/my.cnf");
			startActivity(editor);
			retorno = true;
		} else if (preference == phpMyAdminPreference) {
			Intent editor = new Intent(this, EditorConf.class);
			editor.putExtra("fileToEdit", "phpmyadmin/config.inc.php");
			startActivity(editor);
			retorno = true;
		}else if (preference == backupPreference) {
			showBackupDialog();
			retorno = true;
		}else if (preference == restorePreference) {
			showRestoreDialog();
			retorno = true;
		}
		return retorno;

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	
}
