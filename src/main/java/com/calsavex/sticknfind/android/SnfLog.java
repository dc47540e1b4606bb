/*
 * Logs to logcat at info, error or debug level and, when fileLog is set, also appends a
 * timestamped line to a text file, rotating it into a single backup once it passes about 1 MB. The
 * file paths are worked out on the first file write and kept in static fields for later calls.
 */
package com.calsavex.sticknfind.android;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SnfLog {
    private static boolean fileLog = false;
    private static File logPath = null;
    private static File backupPath = null;
    private static File dirPath = null;
    private static FileOutputStream fos = null;

    /**
     * Returns false, so writeLog takes the root-path branch.
     */
    private static boolean isExternalStorageWritable() {
        return false;
    }

    private static void writeLog(String tag, String msg) {
        // Paths are resolved only on the first write; later calls reuse them.
        if (logPath == null) {
            if (isExternalStorageWritable()) {           // Check for SD card
                logPath = new File(Environment.getExternalStorageDirectory() + "/SnF/snfLog.txt");
                backupPath = new File(Environment.getExternalStorageDirectory() + "/SnF/snfLog_backup.txt");
                dirPath = new File(Environment.getExternalStorageDirectory() + "/SnF/");
            } else {                                        // No SD card, use the root path
                logPath = new File("/SnF/snfLog.txt");
                backupPath = new File("/SnF/snfLog_backup.txt");
                dirPath = new File("/SnF/");
            }
            if (!dirPath.exists()) {
                dirPath.mkdirs();
            }
        }

        try {
            // The file is opened in append mode and closed for every line, so no stream stays open
            // between calls; fos keeps only the latest one.
            fos = new FileOutputStream (logPath.getPath(), true);
            BufferedOutputStream dob = new BufferedOutputStream(fos);
            Calendar c = Calendar.getInstance();
            // hh is the 12-hour clock and no AM/PM marker is written.
            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
            dob.write(df.format(c.getTime()).getBytes());
            dob.write(" :: ".getBytes());
            dob.write(tag.getBytes());
            dob.write(" :: ".getBytes());
            dob.write(msg.getBytes());
            dob.write("\n".getBytes());
            dob.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Checked after writing: past 1,000,000 bytes the old backup is deleted and the log
        // renamed to it, so one backup is kept and the next write starts a new file.
        if (logPath.exists()) {
            if (logPath.length() > 1000000) {           // 1MB
                Log.i("BLA","File Limit Reached: " + logPath.length());
                backupPath.delete();
                logPath.renameTo(backupPath);
            }
        }
    }

    /**
     * Each level always logs to logcat and reaches the file only when fileLog is true.
     */
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        if (fileLog) {
            writeLog(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        if (fileLog) {
            writeLog(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        if (fileLog) {
            writeLog(tag, msg);
        }
    }
}
