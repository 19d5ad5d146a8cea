/*
 * Shows a log file, named by an absolute path in the "LogFile" extra, newest line first and at
 * most maxLines lines. Each load runs in a LoadLogTask: a progress dialog is shown on the UI
 * thread, the file is read on a background thread, and the text view is filled when the result
 * comes back. The menu can reload the log or, after confirmation, delete the file and reload,
 * which then shows the empty-log message.
 */
package com.prirovio.serverweb;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LogReader extends AppCompatActivity {
	ProgressDialog progressDialog;
	TextView logView;
	long pollInterval = 1000L; 
    Context context = this;
    
    String logFile = "";
    /**
     * Cap on displayed lines; older lines are dropped while the file is read.
     */
    int maxLines = 1000;
    
    public void reloadLog() {
        new LoadLogTask(this).execute(logFile);          
    }
    
	public void confirmClear() {
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setMessage(getResources().getString(R.string.confirm_file_clean));
        builder.setPositiveButton(getResources().getString(R.string.confirmation_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// The file is deleted rather than truncated; the reload then finds no file and
            	// shows the empty-log message with the path.
            	File logMessages = new File(logFile);
            	if (logMessages.exists())
            		logMessages.delete();
            	new LoadLogTask(LogReader.this).execute(logFile);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.confirmation_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }
    
    @Override	
	public void onBackPressed() {
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_log_reader);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setDisplayShowHomeEnabled(true);
	    getSupportActionBar().setDisplayUseLogoEnabled(true);
	    getSupportActionBar().setDisplayShowTitleEnabled(true);
        
        logView = (TextView) findViewById(R.id.text_viewer);
		
		Intent intent = getIntent();
		logFile = intent.getExtras().getString("LogFile");
		
		String filename = "";
		// Only these two logs get a subtitle; the full path is compared, not just the file name.
		if (logFile.equals(App.getWwwConfPath() + "server.log"))
			filename = "server.log";
		else if (logFile.equals(App.getWwwConfPath() + "msmtp.log"))
			filename = "msmtp.log";
		
		getSupportActionBar().setSubtitle(filename);
        
        new LoadLogTask(this).execute(logFile);  
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.logreader, menu);
		
		return true;	
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// home is the action-bar up arrow enabled in onCreate.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		else
			if (item.getItemId() == R.id.menu_reload)
			{
				reloadLog();
				return true;
			}
			else if (item.getItemId() == R.id.menu_clean)
			{
				confirmClear();
				return true;
			}
			else
				return super.onOptionsItemSelected(item);
	}   

    /**
     * Static, with an explicit LogReader field through which each task reads maxLines and updates
     * the activity's dialog and text view.
     */
    static class LoadLogTask extends AsyncTask<String, Void, String[]> {
    	final LogReader logReader;
    	
    	LoadLogTask(LogReader logReader) {
    		this.logReader = logReader;
    	}
    	
        // Reads the log newest line first, keeping at most maxLines lines
        protected String[] readLogTail(String... logFiles) {
        	List<String> lines = new ArrayList<>();
        	
            try {
            	
            	BufferedReader reader = new BufferedReader(new FileReader(logFiles[0]));
            	String line = null;
                while ((line = reader.readLine()) != null) {
                    lines.add(0, line);
                    if (lines.size() > logReader.maxLines) lines.remove(logReader.maxLines);
                }
                reader.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            String buffer = "";
            
            for (String line : lines)
    			buffer += line + "\n";
            
            // The path travels with the text so showResult can name it in the empty-log message.
            return new String[]{buffer, logFiles[0]};
        }

        protected void showResult(String[] data) {    	
            // Each onPreExecute stores its dialog in this same field, so this dismisses the most
            // recently shown one.
            if (logReader.progressDialog != null) logReader.progressDialog.dismiss();
            
            // Empty text, whether from an empty, missing or unreadable file, is replaced by the
            // empty_log_file message.
            if (data[0].length() > 0)
            	logReader.logView.setText(data[0]);
            else
            	logReader.logView.setText(logReader.getResources().getString(R.string.empty_log_file, data[1]));
        }

        @Override
        protected String[] doInBackground(String... logFiles) {
        	return readLogTail(logFiles);
        }

        @Override
        protected void onPostExecute(String[] data) {
            showResult(data);
        }

        @Override
        protected void onPreExecute() {
            logReader.progressDialog = ProgressDialog.show(logReader.context, "", logReader.getResources().getString(R.string.please_wait));
            super.onPreExecute();
        }
    }
}
