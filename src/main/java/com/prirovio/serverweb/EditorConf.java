/*
 * Edits one configuration file below App.getFilesPath(), chosen by the "fileToEdit" intent extra,
 * in an EditText with a numbered gutter beside it. onCreate reads the port and web root
 * preferences, fills a first gutter from a count of newline bytes, registers a text watcher and
 * only then loads the file text. Gutter numbers are posted one at a time through sendLine to a
 * Handler, which appends them to the TextView, and the watcher clears and reposts them on each
 * change. Saving writes the whole text back; for lighttpd.conf it then rewrites the port and
 * document root lines from the stored preferences.
 */
package com.prirovio.serverweb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class EditorConf extends AppCompatActivity {
	EditText editor;
	TextView lineNumbers;
	/**
	 * Absolute path of the edited file, App.getFilesPath() plus the relative path from the extra;
	 * set in onCreate and used by every later read and write.
	 */
	public String filePath;
	
	/**
	 * Preference values read once in onCreate and written into lighttpd.conf by saveFile.
	 */
	String port, webRoot;
	
	// Appends the line numbers posted by sendLine()
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Each message carries one gutter entry, such as "3.\n", under the key "data".
            String data = msg.getData().getString("data");
            lineNumbers.append(data);

            super.handleMessage(msg);

        }

    };

	
	/**
	 * Overwrites the file with the editor text in the platform default charset; createNewFile
	 * matters only when the file is missing. Exceptions that reach this catch, including non-IO
	 * ones thrown inside updateConfigFile, end in the error toast.
	 */
	private void saveFile() {
		try {       	
			File dirFile = new File(filePath); 
	    	dirFile.createNewFile();
	    	FileOutputStream fOut = new FileOutputStream(dirFile);
	    	OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
	    	myOutWriter.append(editor.getText());
	    	myOutWriter.close();
	    	fOut.close();
	    	
	    	// For lighttpd.conf the text just written is rewritten so its port and root lines
	    	// match the preferences, replacing values typed for them in the editor;
	    	// updateConfigFile shows the saved toast itself, so a successful save shows one toast
	    	// either way.
	    	if (filePath.equals(App.getFilesPath() + "lighttpd/lighttpd.conf"))
	    		updateConfigFile(dirFile, port, webRoot);
	    	else
	    		App.showShortToast(getResources().getString(R.string.file_saved));
		} catch (Exception e) {
        	App.showShortToast(getResources().getString(R.string.error_message, e.getMessage().toString()));
        }
	}
 
	final void sendLine(String aLine) {

        // A new Message has what 0, the code the text watcher passes to removeMessages to drop
        // numbers that are still queued.
        Message msg = new Message();
        Bundle data = new Bundle();

        data.putString("data", aLine);



        msg.setData(data);

        handler.sendMessage(msg);

    }
	
	/**
	 * Counts newline bytes in 1024-byte blocks, so line length does not matter: "a\nb\n" gives 2,
	 * a non-empty file with no newline such as "abc" gives 1, and an empty file gives 0. A missing
	 * file throws from the stream constructor, before the try.
	 */
	public int countLines(String filename) throws IOException 
	{
	    InputStream is = new BufferedInputStream(new FileInputStream(filename));
	    try {
	        byte[] c = new byte[1024];
	        int count = 0;
	        int readChars = 0;
	        boolean empty = true;
	        while ((readChars = is.read(c)) != -1) {
	            empty = false;
	            for (int i = 0; i < readChars; ++i) {
	                if (c[i] == '\n') {
	                    ++count;
	                }
	            }
	        }
	        return (count == 0 && !empty) ? 1 : count;
	    } finally {
	        is.close();
	    }
	}
	
	// Rewrites server.port and server.document-root with the values from the preferences
	public void updateConfigFile(File configFile, String port, String webRoot) {
		try {
			// The rewritten text is built in a temporary file in the cache directory and then
			// renamed over the config file.
			File tempFile = File.createTempFile("filetmp", ".tmp", getCacheDir());
			
			FileWriter writer = new FileWriter(tempFile); 
			FileReader reader = new FileReader(configFile);
			BufferedReader buffer = new BufferedReader(reader);
			    	
			while(buffer.ready()){
			    String linea = buffer.readLine();
			    // A whole line of the form server.port = value becomes "server.port = 8080" when
			    // port is "8080"; lines that match neither pattern are copied unchanged, each
			    // followed by "\n".
			    linea = linea.replaceAll("^*server.port\\s*=\\s*(.*)\\s*$", "server.port = " + port);
			    // The root is written in quotes, e.g. a web root of /sdcard/htdocs gives
			    // server.document-root = "/sdcard/htdocs".
			    linea = linea.replaceAll("^*server.document-root\\s*=\\s*(.*)\\s*$", "server.document-root = \"" + webRoot + "\"");
			    
			    writer.write(linea + "\n");
			}
			writer.close();
			buffer.close();
			reader.close();
			tempFile.renameTo(configFile);
			tempFile.delete();
			
			App.showShortToast(getResources().getString(R.string.file_saved)); 
		} catch (IOException e) {
        	App.showShortToast(getResources().getString(R.string.error_message, e.getMessage().toString()));
		}
	}
	
	@Override	
	public void onBackPressed() {
        finish();
    }
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editor_conf);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);   
		
		editor = (EditText) findViewById(R.id.editor_conf);
		lineNumbers = (TextView) findViewById(R.id.tv_line_numbers);
				
		Intent intent = getIntent();
		filePath = App.getFilesPath() + intent.getExtras().getString("fileToEdit");
		
		String filename = "";
		// Only these five relative paths get a subtitle; any other file is still loaded and
		// edited, with an empty subtitle.
		if (intent.getExtras().getString("fileToEdit").equals("lighttpd/lighttpd.conf"))
			filename = "lighttpd.conf";
		else if (intent.getExtras().getString("fileToEdit").equals("php/php.ini"))
			filename = "php.ini";
		else if (intent.getExtras().getString("fileToEdit").equals("mysql/my.cnf"))
			filename = "my.cnf";
		else if (intent.getExtras().getString("fileToEdit").equals("msmtp/etc/msmtprc"))
			filename = "msmtprc";
		else if (intent.getExtras().getString("fileToEdit").equals("phpmyadmin/config.inc.php"))
			filename = "config.inc.php";
		
		getSupportActionBar().setSubtitle(filename);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
	    // Defaults apply when the preferences were never set: port "8080" and App.getWebRootPath()
	    // as the web root.
	    port = pref.getString("porthttp", "8080");
	    webRoot = pref.getString("webroot", App.getWebRootPath());
		
		try {
			int lines = countLines(filePath);
			// Posts "1." up to "lines.". This first gutter stays until the first change after the
			// editor's layout exists, when onTextChanged rebuilds it.
			for (int i=1; i <= lines; i++) {
	        	sendLine(i + ".\n");
	        	
	        }
		} catch (IOException e1) {
			// If counting fails the first gutter stays empty; the load below reports its own
			// error.
			e1.printStackTrace();
		}
		
		// The listener is registered before setText, which fires it; before the first layout
		// getLineCount() is 0, so loading adds no numbers and the first gutter stays.
		editor.addTextChangedListener(new TextWatcher() {   
            public void afterTextChanged(Editable s) {}  
            public void  beforeTextChanged(CharSequence s, int start, int count,int after){}  
            public void  onTextChanged(CharSequence s, int start, int before,int count) {
            	// The gutter is cleared at once and refilled through the handler, one message per
            	// line, from 1 to getLineCount(). Numbers still queued from an earlier pass are
            	// dropped first, unless no layout exists yet and they are the first gutter.
            	if (editor.getLineCount() > 0) handler.removeMessages(0);
            	lineNumbers.setText("");
            	for (int i=1; i < editor.getLineCount() + 1; i++) {
                	sendLine(i + ".\n");
                }
            }           
        });
		
		try {       	
			File checkFile = new File(filePath);
        	FileInputStream fis = new FileInputStream(checkFile);
        	BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
        	String readString; 
        	String linea = "";
        	// readLine strips each line ending and "\n" is appended, so a loaded non-empty text
        	// always ends in a newline and CRLF endings become LF.
        	while((readString = reader.readLine()) != null )
        		linea += readString + "\n";
        	editor.setText(linea);        	
        	reader.close();
        } catch (Exception e) {
        	// A read failure leaves the editor empty and shows only the exception message.
        	App.showShortToast(e.getMessage());
        }
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.editorconf, menu);
		
		return true;	
	}
	
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Save writes the file and keeps the editor open; the finish item closes without saving.
		if (item.getItemId() == R.id.menu_save)
		{
			saveFile();
			return true;
		}
		else if (item.getItemId() == R.id.menu_finish)
		{
			finish();
			return true;
		}
		else
			return super.onOptionsItemSelected(item);	
	}
}
