package com.torviren.quavero.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Get the amount of data each application sends/receives.
 */
public class DataUsageReader {

    /**
     * Gets the amount of data sent from an application in bytes.
     *
     * @param uid the application's UID
     *
     * @return amount of data in bytes
     */
    public static long getTcpSentBytes(int uid) {
        // Reads the first line of /proc/uid_stat/<uid>/tcp_snd as a decimal count, e.g. uid 10123
        // reads /proc/uid_stat/10123/tcp_snd.
        final String uidString = String.valueOf(uid);
        final File uidStatDirectory = new File("/proc/uid_stat/" + uidString);
        final File uidActualFileReceived = new File(uidStatDirectory, "tcp_snd");
        BufferedReader reader = null;
        long bytes = 0;
        try {
            reader = new BufferedReader(new FileReader(uidActualFileReceived));
            String line;
            line = reader.readLine();
            // Returns 0 when the file is missing or empty, since readLine gives null and parseLong
            // throws, or when the line is not a number.
            bytes = Long.parseLong(line);
        } catch (Exception ex) {
            // missing or unreadable counter: report what was read so far
        } finally {
            // Closing in finally covers the failure paths too.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return bytes;
    }

    /**
     * Gets the amount of data received by an application in bytes.
     *
     * @param uid the application's UID
     *
     * @return amount of data in bytes
     */
    public static long getTcpReceivedBytes(int uid) {
        // Same as getTcpSentBytes, but reads tcp_rcv.
        final String uidString = String.valueOf(uid);
        final File uidStatDirectory = new File("/proc/uid_stat/" + uidString);
        final File uidActualFileReceived = new File(uidStatDirectory, "tcp_rcv");
        BufferedReader reader = null;
        long bytes = 0;
        try {
            reader = new BufferedReader(new FileReader(uidActualFileReceived));
            String line;
            line = reader.readLine();
            bytes = Long.parseLong(line);
            // Closed here and again in finally; the second close on a BufferedReader has no
            // effect.
            reader.close();
        } catch (Exception ex) {
            // missing or unreadable counter: report what was read so far
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return bytes;
    }
}
