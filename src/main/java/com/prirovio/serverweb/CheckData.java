/*
 * Setup screen shown at launch. It asks for external storage write permission, then inspects the
 * files directory to choose between a fresh install, an update or opening the server screen
 * directly. A fresh install requires that lighttpd/lighttpd is missing, at least 60 MB is free and
 * external storage is mounted. An update is chosen when lighttpd exists but binary/<App.version>
 * does not. Worker threads report back only through appendLog and through codes sent to
 * dismissHandler.
 */
package com.prirovio.serverweb;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirovio.serverweb.utils.SystemUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;

public class CheckData extends AppCompatActivity {
    /**
     * Created in showProgress, so it is null until an install or update begins.
     */
    ProgressDialog progressDialog;
    TextView logView;
    private Typeface typeface;
    /**
     * Created when the activity is instantiated on the UI thread, so messages sent from worker
     * threads are handled there.
     */
    private Handler logHandler = new CheckData$4(this);
    public Handler mainHandler;
    /**
     * Holds a trailing slash, so a cp into it keeps each file's name; cleanBinaryDir keeps this
     * folder.
     */
    String tmpDir;
    /**
     * False for a fresh install and true for an update. It picks the path in showProgress and
     * decides in the server-extraction thread whether configs are restored.
     */
    boolean isBackup = false;
    Handler dismissHandler = new CheckData$1(this);

    /**
     * Each extractor is a single Thread object, so a second start throws
     * IllegalThreadStateException.
     */
    Thread binaryExtractor = new CheckData$2(this);

    Thread serverExtractor = new CheckData$3(this);

    private void checkInstallation() {
        logView.setVisibility(View.VISIBLE);
        File f = new File(App.getFilesPath() + "lighttpd/lighttpd");
        if (!f.exists()) {
            // The threshold is 60 in the units getFreeSpace returns, which the message shows as
            // MB. A value of 45 refuses setup, while 60 or more continues.
            if (SystemUtils.getFreeSpace() < 60) {
                ((ImageView) findViewById(R.id.imageView3)).setImageResource(R.drawable.lowram);
                appendLog("<h5><u><font color='#E00C33'>Low Memory Internal</font></u></h5>" +
                        "Your available memory internal is " + SystemUtils.getFreeSpace() + "MB." +
                        "<br>Sorry, you cannot config and run this server.<br>" +
                        "To run this server, available memory internal must leave 60MB.");
            } else if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                isBackup = false;
                showProgress(getResources().getString(R.string.configuring), getResources().getString(R.string.backgournd_running_config));
            } else {
                ((ImageView) findViewById(R.id.imageView3)).setImageResource(R.drawable.lowram);
                appendLog("<h5><u><font color='#E00C33'>No detected sdcard</font></u></h5>" +
                        "Cannot configure and run this app.<br>" +
                        "Please plug your sdcard to create folder www and place your web files.");
            }
        } else {
            File f2 = new File(App.getFilesPath() + "binary/" + App.version);
            if (!f2.exists()) {
                isBackup = true;
                showProgress(getResources().getString(R.string.update_all), getResources().getString(R.string.backgournd_running_update));
            } else {
                startWebServer();
            }
        }
    }

    // Sets the port and the document root in the lighttpd config.
    void configureServerFile(File file, String newPort, String newServerRoot) {
        // Writes each line to a temp file in the cache directory, then renames the temp file over
        // the original. A matching line is replaced whole; for example, server.port = 80 with
        // newPort 8080 becomes server.port = 8080. An IOException is swallowed before the rename.
        FileWriter writer;
        Reader reader;
        BufferedReader reader2;
        String line;
        try {
            File temp = File.createTempFile("filetmp", ".tmp", getCacheDir());
            writer = new FileWriter(temp);
            reader = new FileReader(file);
            reader2 = new BufferedReader(reader);
            while (reader2.ready()) {
                line = reader2.readLine();
                line = line.replaceAll("^*server.port\\s*=\\s*(.*)\\s*$", "server.port = " + newPort);
                line = line.replaceAll("^*server.document-root\\s*=\\s*(.*)\\s*$", "server.document-root = \"" + newServerRoot + "\"");
                writer.write(line + "\n");
            }
            writer.close();
            reader2.close();
            reader.close();
            temp.renameTo(file);
            temp.delete();
        } catch (IOException ex) {
        }
    }

    /**
     * Wraps the text in a Bundle under the data key and queues it to logHandler, so worker threads
     * can call it. Callers pass HTML such as <br>.
     */
    void appendLog(String log) {
        Message bundleMessage = new Message();
        Bundle messageData = new Bundle();
        messageData.putString("data", log);
        bundleMessage.setData(messageData);
        logHandler.sendMessage(bundleMessage);
    }

    /**
     * Shows an indeterminate dialog that cannot be cancelled; only dismissHandler closes it.
     */
    private void showProgress(String title, String message) {
        progressDialog = ProgressDialog.show(this, title, message, true);
        progressDialog.setCancelable(false);
        if (!isBackup) {
            new Thread(new CheckData$5(this)).start();
            new Thread(new CheckData$6(this)).start();
        } else {
            new CheckData$TaskBackup(this).execute(new File[0]);
        }

    }

    /**
     * Rewrites a file through a temp file, as configureServerFile does, but oldString is a regular
     * expression applied with replaceAll on every line. For example, PATHINTERNAL in php.ini
     * becomes the files path. A missing file ends in the swallowed IOException.
     */
    private void replaceInFile(String filePath, String oldString, String newString) {
        FileWriter writer;
        Reader reader;
        BufferedReader reader2;
        String line;
        File file = new File(filePath);
        try {
            File temp = File.createTempFile("filetmp", ".tmp", getCacheDir());
            writer = new FileWriter(temp);
            reader = new FileReader(file);
            reader2 = new BufferedReader(reader);
            while (reader2.ready()) {
                line = reader2.readLine();
                line = line.replaceAll(oldString, newString);
                writer.write(line + "\n");
            }
            writer.close();
            reader2.close();
            reader.close();
            temp.renameTo(file);
            temp.delete();
        } catch (IOException ex) {
            String msg = ex.getMessage().toString();
        }
    }

    // Deletes a file, or a directory with all its contents.
    private static boolean deleteRecursive(File dir) {
        // Deletes children depth-first, since delete fails on a non-empty directory. The first
        // failure stops the walk and returns false.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Opens WebServer and finishes this activity. It is called from checkInstallation and from
     * dismissHandler on code 10.
     */
    final void startWebServer() {
        Intent intent = new Intent(CheckData.this, WebServer.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    // Deletes the app data except lib, files and shared_prefs.
    final void cleanAppData() {
        // The data directory is the parent of the cache directory. Every child except lib, files
        // and shared_prefs is deleted, so preferences such as porthttp survive.
        String fileDirectory = App.getContext().getCacheDir().toString();
        File appDirectory = new File(fileDirectory);
        appDirectory = new File(appDirectory.getParent());
        if (appDirectory.exists()) {
            String[] fileList = appDirectory.list();
            for (String aChildren : fileList) {
                if (!aChildren.equals("lib") && !aChildren.equals("files") && !aChildren.equals("shared_prefs"))
                    deleteRecursive(new File(appDirectory, aChildren));
            }
        }
        File f = new File(App.getFilesPath() + "binary");
        if (f.exists()) {
            cleanBinaryDir();
        }
    }

    /**
     * The parent of files/binary is the files directory itself. Every child except mysql and tmp
     * is deleted, which keeps the database and the tmpDir backups.
     */
    private void cleanBinaryDir() {
        File binaryDir = new File(App.getFilesPath() + "binary");
        binaryDir = new File(binaryDir.getParent());
        if (binaryDir.exists()) {
            String[] fileList = binaryDir.list();
            for (String aChildren : fileList) {
                if (!aChildren.equals("mysql") && !aChildren.equals("tmp")) {
                    deleteRecursive(new File(binaryDir, aChildren));
                }
            }
        }
    }


    /**
     * Fills the PATHINTERNAL, PATHWWWROOT and PATHWWWCONF tokens. It must run after server.zip has
     * been extracted.
     */
    final void configureFiles() {
        replaceInFile(App.getFilesPath() + "php/php.ini", "PATHINTERNAL", App.getFilesPath());
        replaceInFile(App.getFilesPath() + "lighttpd/lighttpd.conf", "PATHINTERNAL", App.getFilesPath());
        replaceInFile(App.getFilesPath() + "lighttpd/lighttpd.conf", "PATHWWWROOT", App.getWebRootPath());
        replaceInFile(App.getFilesPath() + "lighttpd/lighttpd.conf", "PATHWWWCONF", App.getWwwConfPath());
        replaceInFile(App.getFilesPath() + "msmtp/etc/msmtprc", "PATHWWWCONF", App.getWwwConfPath());
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/sony.ttf");
        logView = (TextView) findViewById(R.id.log);
        logView.setTypeface(typeface);
        tmpDir = App.getFilesPath() + "tmp/";
        mainHandler = new Handler();

        boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            ActivityCompat.requestPermissions(CheckData.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    112);
        } else {
            checkInstallation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 112: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkInstallation();
                } else {
                    App.showLongToast(getString(R.string.permission_needed));
                }
                return;
            }
        }
    }
}
