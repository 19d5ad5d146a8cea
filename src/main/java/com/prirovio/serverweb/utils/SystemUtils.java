/*
 * Helpers that manage bundled server binaries by running commands through Runtime.exec. Process
 * checks scan ps output, first from the system ps and then from a busybox binary under the app
 * files directory, and startMysqld uses them before and after launching mysqld. Other helpers stop
 * processes with killall, optionally through su, rewrite the lighttpd config through a temp file,
 * copy assets into app and external directories, and report free space and LAN addresses. Most
 * failures are caught and dropped, so callers get a default value rather than an exception.
 */
package com.prirovio.serverweb.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;

import com.prirovio.serverweb.App;
import com.prirovio.serverweb.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

public class SystemUtils {


  /**
   * Returns 8080 as a found flag when any ps line contains s as a substring, otherwise 0. A ps
   * that cannot run also leaves 0, so the busybox ps check then gets a turn.
   */
  public static int checkProcess(String s) {
    int i = 0;
    try {
      Process mProcess = Runtime.getRuntime().exec("ps");
      InputStream is = mProcess.getInputStream();
      BufferedReader in = new BufferedReader(new InputStreamReader(is));
      for (String res = in.readLine(); res != null; res = in.readLine()) {
        if (res.contains(s)) {
          i = 8080;
        }
      }
      in.close();
      mProcess.waitFor(); // after the output is read, so a full pipe cannot stall ps
    } catch (Exception e) {
      e.getMessage();
    }

      if (i == 0){
          i=checkProcessBusybox(s);
      }

    return i;
  }

  public static String startMysqld(String mysqldPath,
                                   String configPath) {

    String outmessage="Running successfully";
    // Any ps line containing mysqld counts as running, and the launch is then skipped.
    if(checkProcess("mysqld") <=0){
      Runtime mRuntime = Runtime.getRuntime();
      String cmd = mysqldPath+" "+configPath;
      try {
        // exec returns without waiting, and the check below runs straight after, matching the full
        // binary path.
        mRuntime.exec(cmd);
      } catch (IOException e) {
        return App.getContext().getString(R.string.msg_error, e.getMessage());
      }
      if (checkProcess(App.getFilesPath()+"mysql/mysqld") == 0){
        outmessage=App.getContext().getString(R.string.msg_mysql_failed);
      }
    }else{
      outmessage=App.getContext().getString(R.string.msg_mysql_already_running);
    }
    return outmessage;
  }


  public static String runCommand(String cmd, boolean su, boolean readOutput) {
    String outmessage=""; // out message of error exec
    boolean error=false;
    Process process = null;
    if (su) {
      try {
        // Runs sh as root and feeds the command on its stdin; closing the stream ends the shell's
        // input so waitFor can return.
        process = Runtime.getRuntime().exec("su -c sh");
        DataOutputStream os = new DataOutputStream(process.getOutputStream());
        writeLine(os, cmd);
        os.flush();
        os.close();
        process.waitFor();
      } catch (Exception e) {
        error= true;
        outmessage=App.getContext().getString(R.string.msg_error, e.getMessage());
      }
    } else {
      try {
        process = Runtime.getRuntime().exec(cmd);
        process.waitFor();
      } catch (Exception e) {
        error= true;
        outmessage=App.getContext().getString(R.string.msg_error, e.getMessage());
      }
    }
    // Only a process that ran is inspected. Exit 0 gives the success text. A non-zero exit gives
    // the first stderr line when readOutput is set, and an empty string when it isn't.
    if (!error) {
      if (process.exitValue() == 0) outmessage= "Running successfully";
      else {
        if (readOutput) {
          BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
          String line = null;

          try {
            line = errorReader.readLine();
            errorReader.close();
            outmessage = App.getContext().getString(R.string.msg_error, line);
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }


    return outmessage;

  }



  public static Iterator getLocalIpAddresses() {
    ArrayList list = new ArrayList();
    Iterator iterator = null;

    try {
      Enumeration enumeration = NetworkInterface.getNetworkInterfaces();
      while (enumeration.hasMoreElements()) {
        NetworkInterface iface = (NetworkInterface) enumeration.nextElement();
        Enumeration inetAddresses = iface.getInetAddresses();
        while (inetAddresses.hasMoreElements()) {
          InetAddress inetAddress = (InetAddress) inetAddresses.nextElement();
          String ifaceName = iface.getName();

          if (!inetAddress.isLoopbackAddress() && inetAddress.isSiteLocalAddress()) {

            if ((ifaceName.matches(".*(wlan|usb|rndis).*")) && !(ifaceName.matches(".*(lo|pdp|ppp|rmnet).*"))) {
              list.add("interface: " + iface.getName() + "<br>" + inetAddress.getHostAddress());
            }
          }
        }
      }
      iterator = list.iterator();

    } catch (SocketException e) {
    }
    // Stays null if the interface list cannot be read.
    return iterator;
  }

  public static void writeLine(OutputStream outputStream, String line) throws IOException {
    line = line + "\n";
    // getBytes uses the platform default charset.
    outputStream.write(line.getBytes());
  }

  public static void updateLighttpdConfig(String port, String webRoot, Context context) {

    File configLighttpd = new File(App.getFilesPath() + "lighttpd/lighttpd.conf");
    try {
      //Construct the new file that will later be renamed to the original filename.
      File tempFile = File.createTempFile("filetmp2", ".tmp", context.getCacheDir());
      FileWriter writer = new FileWriter(tempFile);
      Reader reader = new FileReader(configLighttpd);
      BufferedReader br = new BufferedReader(reader);
      String strLine = null;
      while (br.ready()) {
        strLine = br.readLine();
        // Each line is written back after two replacements. With port "8080", "server.port = 80"
        // becomes "server.port = 8080", and a document-root line gets webRoot wrapped in double
        // quotes.
        strLine = strLine.replaceAll("^*server.port\\s*=\\s*(.*)\\s*$", "server.port = " + port);
        strLine = strLine.replaceAll("^*server.document-root\\s*=\\s*(.*)\\s*$", "server.document-root = " + "\"" + webRoot + "\"");
        writer.write(strLine + "\n");
      }
      writer.close();
      br.close();
      reader.close();

      tempFile.renameTo(configLighttpd);
      tempFile.delete();
      App.showShortToast(App.getContext().getString(R.string.msg_update_httpconf));
    } catch (IOException ex) {
      App.showShortToast(ex.getMessage().toString());
      return;
    }
  }

  public static long getFreeSpace() {
    // Stays -1 when StatFs fails.
    long freespace = -1;
    try {
      StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
      stat.restat(Environment.getDataDirectory().getPath());

      long blocks = stat.getAvailableBlocks();
      long blocksize = stat.getBlockSize();
      // Converts bytes to whole megabytes with integer division: 1000 available blocks of 4096
      // bytes are 4,096,000 bytes, which yields 3.
      freespace = (blocks * blocksize) / (1024 * 1024);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return freespace;
  }



  /**
   * Uses the same substring test as checkProcess but runs the ps applet of the bundled busybox;
   * returns 8080 on a match, otherwise 0.
   */
  public static int checkProcessBusybox(String processName){
    int i = 0;
    Process mProcess;
      try {
        mProcess = Runtime.getRuntime().exec(App.getFilesPath()+"binary/busybox"+" ps");
        InputStream is = mProcess.getInputStream();
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        String res;
        while ((res = in.readLine()) != null) {
          if (res.contains(processName)) {
            i = 8080;
          }
        }
        in.close();
        mProcess.waitFor();
      } catch (Exception e) {
        e.getMessage();
      }
   return i;
  }

  public static void runAndWait(String command, String arguments) {

    Runtime mRuntime = Runtime.getRuntime();
    String cmd = command + " " + arguments;
    try {
      // Runtime.exec(String) splits cmd on whitespace and runs it without a shell, so quoting and
      // pipes are not interpreted; this call blocks until the process exits.
      mRuntime.exec(cmd).waitFor();
    } catch (IOException e) {
      e.getMessage();
    } catch (InterruptedException e) {
      e.getMessage();
    }
  }


  public static void stopLighttpd() {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
    // A port above 1024 is stopped as the app user. Port 1024 or below takes the su path, and only
    // when an su binary exists in /system/bin or /system/xbin. A non-numeric port string makes
    // parseInt throw.
    if (Integer.parseInt(preferences.getString("porthttp", "8080")) > 1024) {
      // Both the busybox killall and the system killall are run, and each result is ignored.
      SystemUtils.runCommand(App.getFilesPath() + "binary/busybox killall lighttpd", false, false);
      SystemUtils.runCommand("killall lighttpd", false, false);
    } else {
      File filesu = new File("/system/bin/su");
      File filesu2 = new File("/system/xbin/su");
      if (filesu.exists() || filesu2.exists()) {
        SystemUtils.runCommand(App.getFilesPath() + "binary/busybox killall lighttpd", true, false);
        SystemUtils.runCommand("killall lighttpd", true, false);
      }
    }
  }


  public static void copyAssetDir(String folder) {
    AssetManager assetMgr = App.getContext().getAssets();
    String[] files = null;
    try {

      files = assetMgr.list(folder);
      // An asset path with no children is treated as a file, so an empty asset directory also goes
      // to copyAssetFile.
      if (files.length == 0) {
        copyAssetFile(folder);
      } else {
        String destination = App.getFilesPath() + "/mysql/data/" + folder;
        File dstFile = new File(destination);
        if (!dstFile.exists()) {
          dstFile.mkdir();
        }
        // Children are copied depth-first before the chmod, so each directory's contents exist
        // before its permissions are set recursively.
        for (int i = 0; i < files.length; i++) {
          copyAssetDir(folder + "/" + files[i]);
        }
        runAndWait(App.getFilesPath() + "binary/busybox chmod 700 -R", destination);
      }
    } catch (IOException e) {
    }
  }


  public static void runInBackground(String command, String arguments) {

    Runtime mRuntime = Runtime.getRuntime();
    String cmd = command + " " + arguments;
    try {
      // Starts the process and returns at once, without waiting or reading its output.
      mRuntime.exec(cmd);
    } catch (IOException e) {
      e.getMessage();
    }
  }

  public static void stopMysqld() {
    runInBackground(App.getFilesPath() + "binary/busybox killall", "mysqld");
    runInBackground("killall", "mysqld");
    // The socket file is deleted as soon as the kill commands start, without waiting for mysqld to
    // exit.
    File filemysqlsock = new File(App.getFilesPath() + "mysql/tmp/mysql.sock");
    if (filemysqlsock.exists()) {
      filemysqlsock.delete();
    }
  }


  public static void copyWebroot(String dirExternal) {
    AssetManager assetManager = App.getContext().getAssets();
    String[] webroot = null;
    try {
      webroot = assetManager.list("webroot");
    } catch (IOException e) {
    }
    // Only the top-level entries of the webroot asset folder are copied, each overwriting a
    // same-named file in dirExternal. A failure on one file skips it and moves on to the next.
    for (String filename : webroot) {
      try {
        InputStream in = assetManager.open("webroot/" + filename);

        OutputStream out = new FileOutputStream(dirExternal + "/" + filename);
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
          out.write(buffer, 0, read);
        }
        in.close();
        out.flush();
        out.close();
      } catch (Exception e) {
        e.getMessage();
      }
    }
  }

  private static void copyAssetFile(String filename) {
    AssetManager assetMgr = App.getContext().getAssets();

    try {
      InputStream in = assetMgr.open(filename);

      // The asset path is reused under mysql/data, so its parent directories must already exist;
      // copyAssetDir creates them before recursing.
      String destination = App.getFilesPath() + "mysql/data/" + filename;
      OutputStream out = new FileOutputStream(destination);
      byte[] buffer = new byte[1024];
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
      in.close();
      out.flush();
      out.close();
    } catch (Exception e) {

    }
  }


}
