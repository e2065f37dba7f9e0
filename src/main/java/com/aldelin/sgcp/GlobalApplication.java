/*
 * Keeps the process-wide Application object in a static field, and formats and stores crash
 * reports. getCrashInfo turns a Throwable into one text block holding the time, the app version
 * name and code, the OS release, manufacturer and model, the exception, an MD5 hex digest of its
 * stack trace and the trace itself. saveErrorLog appends such text to a log file named by the
 * current day. A caller formats with getCrashInfo, then passes the result to saveErrorLog.
 */
package com.aldelin.sgcp;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.aldelin.sgcp.util.StoragePaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GlobalApplication extends Application {

  private static GlobalApplication instance;

  @Override public void onCreate() {
    super.onCreate();
    instance = this;
  }

  public static GlobalApplication getInstance() {
    if (instance == null) {
      instance = new GlobalApplication();
    }
    return instance;
  }

  private static final String getCurrentTime() {
    //获取当前时间
    long time = System.currentTimeMillis();
    Date date = new Date(time);
    //转换日期显示格式
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    return formatter.format(date);
  }

  /**
   * Returns the lowercase hex MD5 of the UTF-8 bytes of s, which is 32 characters for the 16-byte
   * digest. It returns an empty string if the algorithm or charset is unavailable.
   */
  private static final String md5(String s) {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("MD5");
      digest.reset();
      digest.update(s.getBytes("UTF-8"));
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      return "";
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      return "";
    }
    byte[] md5 = digest.digest();
    StringBuffer mdBuilder = new StringBuffer();
    for (int i = 0; i < md5.length; i++) {
      // Integer.toHexString drops leading zeros, so a byte of 0x0A gives "a" and is padded to
      // "0a". Masking with 0xFF keeps a negative byte from expanding to eight hex digits.
      if (Integer.toHexString(0xFF & md5[i]).length() == 1) {
        mdBuilder.append("0").append(Integer.toHexString(0xFF & md5[i]));
      } else {
        mdBuilder.append(Integer.toHexString(0xFF & md5[i]));
      }
    }
    return mdBuilder.toString();
  }

  /**
   * Returns versionName, or "error" if the package lookup fails, "error1" if it yields null, or
   * "not set" when no name is declared. getVersionCode uses the same markers around the integer
   * code.
   */
  private static final String getVersionName(Context context) {
    PackageInfo pi;
    PackageManager pm = context.getPackageManager();
    try {
      pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      return "error";
    }
    if (pi == null) return "error1";
    String version = pi.versionName;
    return version == null ? "not set" : version;
  }

  private static final String getVersionCode(Context context) {
    PackageInfo pi;
    PackageManager pm = context.getPackageManager();
    try {
      pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      return "error";
    }
    if (pi == null) return "error1";
    int code = pi.versionCode;
    return String.valueOf(code);
  }

  /**
   * The stream opens in append mode, so every report from one day lands in the same errorlogs
   * file, and the date in the name starts a new file each day. The name follows LOG_DIR with no
   * separator added here. I/O failures are printed and dropped, so the caller never sees them.
   */
  public void saveErrorLog(String crashInfo) {
    File destDir = new File(StoragePaths.LOG_DIR);
    try {
      if (!destDir.exists()) {
        destDir.mkdirs();
      }
      File destFile = new File(StoragePaths.LOG_DIR
          + "errorlogs_"
          + new SimpleDateFormat("yyyy-MM-dd").format(new Date())
          + ".log");
      FileOutputStream fos = new FileOutputStream(destFile, true);
      try {
        fos.write(crashInfo.getBytes("UTF-8"));
      } finally {
        fos.close();
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Lines end in CRLF, and the block closes with three CRLF pairs that separate consecutive
   * reports in one log file. Version and device fields carry no label, so only their position
   * gives their meaning: lines three to seven of the block.
   */
  public String getCrashInfo(Throwable ex) {
    String timeStamp = "logTime:" + getCurrentTime();
    String exception = "exception:" + ex.toString();
    StringWriter writer = new StringWriter();
    PrintWriter printWriter = new PrintWriter(writer);
    ex.printStackTrace(printWriter);
    String crashDetailInfo = writer.toString();
    String crashMD5 = "crashMD5:" + md5(crashDetailInfo);
    String crashInfo = "crashDump:{" + crashDetailInfo + "}";
    printWriter.close();
    StringBuffer sbInfo = new StringBuffer();
    sbInfo.append("&start---")
        .append("\r\n")
        .append(timeStamp)
        .append("\r\n")
        .append(getVersionName(GlobalApplication.this))
        .append("\r\n")
        .append(getVersionCode(GlobalApplication.this))
        .append("\r\n")
        .append(Build.VERSION.RELEASE)
        .append("\r\n")
        .append(Build.MANUFACTURER)
        .append("\r\n")
        .append(Build.MODEL)
        .append("\r\n")
        .append(exception)
        .append("\r\n")
        .append(crashMD5)
        .append("\r\n")
        .append(crashInfo)
        .append("\r\n")
        .append("&end---")
        .append("\r\n\r\n\r\n");
    return sbInfo.toString();
  }
}
