/*
 * Controls two local server processes from one screen. Each button click checks whether the
 * matching binary under the app's files folder is running, then starts or stops it through
 * SystemUtils. After that, refreshStates rereads both process states and redraws the labels, the
 * button captions and the list of URLs. onResume also calls refreshStates, so the screen picks up
 * changes made elsewhere, such as a new port in settings. Starting lighttpd first seeds an empty
 * web root and, on success, may start NotifyService; stopping it broadcasts to that service. The
 * options menu opens the three settings screens, or LogReader on one of two log files.
 */
package com.prirovio.serverweb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prirovio.serverweb.utils.SystemUtils;

import java.io.File;
import java.util.Iterator;

/**
 * Main screen: starts and stops the web server and MySQL, shows their state and the addresses
 * the web server answers on, and leads to the settings screens and the logs.
 */
public class WebServer extends AppCompatActivity implements View.OnClickListener {
    /**
     * These views are bound in onCreate, and every other method relies on onCreate having run
     * first.
     */
    TextView serverState;
    TextView mysqlState;
    TextView addresses;
    Button serverButton;
    Button mysqlButton;

    /**
     * A process counts as running only when checkProcess returns a value above zero for the full
     * binary path; zero or less counts as stopped.
     */
    private boolean isLighttpdRunning() {
        return SystemUtils.checkProcess(App.getFilesPath() + "lighttpd/lighttpd") > 0;
    }

    private boolean isMysqldRunning() {
        return SystemUtils.checkProcess(App.getFilesPath() + "mysql/mysqld") > 0;
    }

    /**
     * Runs what BootUpReceiverLighttpd runs at boot, after putting the default page into an
     * empty web root.
     */
    void startLighttpd() {
        String webRoot = App.getWebRootPath();
        String[] webFiles = new File(webRoot).list();
        // list() returns null when the path is missing or is not a directory, so a missing web
        // root and an empty one both get the default files before the server starts.
        if (webFiles == null || webFiles.length == 0) {
            SystemUtils.copyWebroot(webRoot);
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The port is stored as a string and must parse as a decimal integer, or parseInt throws
        // before anything is launched. For example, "80" gives 80, which is at most 1024, so the
        // command runs as root.
        int port = Integer.parseInt(pref.getString("porthttp", "8080"));
        String command = App.getFilesPath() + "lighttpd/lighttpd -f " + App.getFilesPath()
                + "lighttpd/lighttpd.conf";
        // Ports up to 1024 need root.
        String lastResult = SystemUtils.runCommand(command, port <= 1024, true);
        // Any result other than this exact text is shown to the user unchanged, and the
        // notification is not started.
        if (!lastResult.equals("Running successfully")) {
            App.showLongToast(lastResult);
        } else if (pref.getBoolean("notification_bar", true)) {
            startService(new Intent(this, NotifyService.class));
        }
    }

    void stopLighttpd() {
        SystemUtils.stopLighttpd();
        // NotifyService$NotifyServiceReceiver clears the notification and stops the service.
        sendBroadcast(new Intent("NotifyServiceAction").putExtra("RQS", 1));
    }

    void startMysqld() {
        // The binary path and the --defaults-file option go to startMysqld as separate arguments,
        // and the reply is checked against the same success text used for lighttpd.
        String lastResult = SystemUtils.startMysqld(App.getFilesPath() + "mysql/mysqld",
                "--defaults-file=" + App.getFilesPath() + "mysql/my.cnf");
        if (!lastResult.equals("Running successfully")) {
            App.showLongToast(lastResult);
        }
    }

    void refreshStates() {
        boolean lighttpd = isLighttpdRunning();
        serverState.setText(getString(R.string.titleServer,
                getString(lighttpd ? R.string.running : R.string.stopped)));
        serverButton.setText(lighttpd ? R.string.stop : R.string.start);
        boolean mysqld = isMysqldRunning();
        mysqlState.setText(getString(R.string.titleMysqld,
                getString(mysqld ? R.string.running : R.string.stopped)));
        mysqlButton.setText(mysqld ? R.string.stop : R.string.start);

        String port = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("porthttp", "8080");
        // Each entry reads "interface: <name><br><address>".
        StringBuilder urls = new StringBuilder();
        Iterator ips = SystemUtils.getLocalIpAddresses();
        // A null iterator is treated the same as one with no addresses.
        while (ips != null && ips.hasNext()) {
            urls.append(((String) ips.next()).replace("<br>", "<br>http://"))
                    .append(":").append(port).append("/<br>");
        }
        if (urls.length() == 0) {
            urls.append("http://localhost:").append(port).append("/");
        }
        // fromHtml turns the <br> tags into line breaks in the TextView.
        addresses.setText(Html.fromHtml(urls.toString()));
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener, so the clicked view is matched by reference.
        if (v == serverButton) {
            if (isLighttpdRunning()) {
                stopLighttpd();
            } else {
                startLighttpd();
            }
        } else if (v == mysqlButton) {
            if (isMysqldRunning()) {
                SystemUtils.stopMysqld();
            } else {
                startMysqld();
            }
        }
        // The state is reread right after the action, so the labels show whatever checkProcess
        // sees at that moment.
        refreshStates();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webserver);
        serverState = (TextView) findViewById(R.id.server_state);
        mysqlState = (TextView) findViewById(R.id.mysql_state);
        addresses = (TextView) findViewById(R.id.addresses);
        serverButton = (Button) findViewById(R.id.server_button);
        serverButton.setOnClickListener(this);
        mysqlButton = (Button) findViewById(R.id.mysql_button);
        mysqlButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshStates();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_webserver, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int id = item.getItemId();
        if (id == R.id.menu_lighttpd) {
            intent = new Intent(this, PreferenceLighttpd.class);
        } else if (id == R.id.menu_php) {
            intent = new Intent(this, PreferencePHP.class);
        } else if (id == R.id.menu_mysql) {
            intent = new Intent(this, PreferenceMySql.class);
        } else if (id == R.id.menu_server_log) {
            // Both log entries open the same LogReader and differ only in the "LogFile" path under
            // the www conf folder.
            intent = new Intent(this, LogReader.class).putExtra("LogFile",
                    App.getWwwConfPath() + "server.log");
        } else if (id == R.id.menu_msmtp_log) {
            intent = new Intent(this, LogReader.class).putExtra("LogFile",
                    App.getWwwConfPath() + "msmtp.log");
        } else {
            // Unmatched items go to the superclass, and its result is returned.
            return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }
}
