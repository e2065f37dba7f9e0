/*
 * Static file helpers for external storage. They check that storage is readable and writable,
 * create a file together with its missing parent directories, and build timestamped image paths in
 * the image cache. They also empty the recording and image cache directories, copy files, and test
 * names by extension or by forbidden characters.
 */
package com.aldelin.sgcp.util.file;

import android.os.Environment;

import com.aldelin.lib.util.FileTypeUtils;
import com.aldelin.sgcp.util.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtils {

  /**
   * Captured once at class load; isSdCardAvailable queries the state afresh instead.
   */
  public static String externalState = Environment.getExternalStorageState();
  public static String externalRoot = Environment.getExternalStorageDirectory().getPath();

  public static boolean isSdCardAvailable() {
    return Environment.getExternalStorageDirectory().canRead()
        && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)
        && !Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED);
  }

  /**
   * Returns null when storage is unusable or a directory or the file cannot be created, and
   * returns the existing file unchanged when it is already there.
   */
  public static File createFile(String path) throws IOException {
    if (!isSdCardAvailable()) {
      System.out.println("sdcard unavailiable");
      return null;
    }
    File dest = new File(path);

    if (dest.exists()) {
      return dest;
    }

    String[] dirs = path.split("/");
    // A path without any slash has no parent directory to create.
    if (dirs.length == 1) {
      throw new IOException("permission denied");
    }

    // Make sure SD Card is mounted
    if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())
        || Environment.MEDIA_UNMOUNTED.equals(Environment.getExternalStorageState())) {
      throw new IOException("SdCard unmounted or read-only");
    }

    // Create any required directories in the path
    String sdcardRoot = Environment.getExternalStorageDirectory().getPath();
    // The parent is rebuilt as the storage root plus the path's components after as many as the
    // root has, minus the file name. For root /storage/emulated/0 (4 parts) and path
    // /storage/emulated/0/app/a.apk (6 parts), only app is appended.
    int parsed = sdcardRoot.split("/").length;
    while (parsed < dirs.length - 1) {
      sdcardRoot += "/" + dirs[parsed];
      parsed++;
    }
    File dParent = new File(sdcardRoot);
    if (!dParent.exists()) {
      if (!dParent.mkdirs()) {
        return null;
      }
    }

    dest = new File(path);
    if (!dest.exists()) {
      if (!dest.createNewFile()) {
        return null;
      }
    }

    return dest;
  }

  public static String currentTimestamp() {
    long t = System.currentTimeMillis();
    // Hyphens and an underscore, with no colons, keep the stamp usable inside file names.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    return sdf.format(new Date(t));
  }

  public static void clearCache() {
    String[] dirPaths = {
        StoragePaths.RECORDING_CACHE_DIR, StoragePaths.IMAGE_CACHE_DIR
    };
    File fileDir = null;
    File[] files = null;
    for (String dirPath : dirPaths) {
      fileDir = new File(dirPath);
      if (fileDir.exists()) {
        files = fileDir.listFiles();
        if (files == null) {
          continue;
        }
        for (File file : files) {
          // Only plain files are deleted; subdirectories and their contents stay.
          if (file.isFile()) {
            file.delete();
          }
        }
      }
    }
  }

  public static String newImagePath() {
    return StoragePaths.IMAGE_CACHE_DIR + currentTimestamp() + ".png";
  }

  public static boolean isImageFile(String fileName) {
    return FileTypeUtils.isImageFile(fileName);
  }

  public static boolean isSafePath(String path) {
    // Rejects any path containing a percent or plus sign; every other path passes.
    if (path.contains("%")) {
      return false;
    } else if (path.contains("+")) {
      return false;
    }
    return true;
  }

  /**
   * 复制单个文件，目标文件已存在时会被覆盖
   */
  public static void copyFile(File oldfile, File newfile) throws IOException {
    try {
      int bytesum = 0;
      // A missing source copies nothing and raises no error; an existing target is overwritten.
      if (oldfile.exists()) {
        try (InputStream inStream = new FileInputStream(oldfile);
            FileOutputStream fs = new FileOutputStream(newfile)) {
          int byteread = 0;
          byte[] buffer = new byte[1024];
          while ((byteread = inStream.read(buffer)) != -1) {
            bytesum += byteread;
            System.out.println(bytesum);
            fs.write(buffer, 0, byteread);
          }
        }
      }
    } catch (Exception e) {
      System.out.println("复制文件操作出错");
      throw e;
    }
  }

  /**
   * 检测文件是否为3gp格式
   * 
   * @param fileName
   *          文件名
   */
  public static boolean isThreeGpFile(String fileName) {
    if (fileName == null) {
      return false;
    }
    if (fileName.endsWith(".3gpp") || fileName.endsWith(".3gp")) {
      return true;
    }
    return false;
  }

  /**
   * 检测文件是否为视频格式
   * 
   * @param fileName
   *          文件名
   */
  public static boolean isVideoFile(String fileName) {
    if (fileName == null) {
      return false;
    }
    // Unlike isThreeGpFile, .3gpp does not count here, and matching is case-sensitive.
    if (fileName.endsWith(".3gp") || fileName.endsWith(".mp4")) {
      return true;
    }
    return false;
  }
}
