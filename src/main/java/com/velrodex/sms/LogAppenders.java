/*
 * Builds the three LogAppender kinds and holds the shared line format that MemoryAppender also
 * uses. Logcat writes at once; the file appender opens, appends and closes the file for each
 * entry; the remote appender formats on the caller's thread and sends from one background thread.
 * The file and remote appenders do nothing useful until open() has run, and each doLog swallows
 * its own I/O errors.
 */
package com.velrodex.sms;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The appenders Logger2 puts on its AppLogger: logcat, a file under the external storage root,
 * and a remote host.
 */
public class LogAppenders {

    public static LogAppender createDefaultAppender() {
        return new LogCatAppender();
    }

    /**
     * fileName is taken from the external storage root, e.g. "/velrodex/hcawlog.txt". Without
     * append, open() starts the file empty.
     */
    public static LogAppender createFileAppender(Context context, String fileName, boolean append) {
        return new FileAppender(new File(Environment.getExternalStorageDirectory(), fileName), append);
    }

    public static LogAppender createRemoteAppender(Context context, String host) {
        return new RemoteAppender(host);
    }

    /**
     * One line of text per entry, e.g. "2020-01-02 03:04:05.006 INFO hello", with the stack trace
     * on following lines when t is set; the US locale keeps the digits ASCII.
     */
    static String format(long time, LogLevel level, Object message, Throwable t) {
        String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time))
                + " " + level + " " + message;
        if (t != null) {
            s += "\n" + Log.getStackTraceString(t);
        }
        return s;
    }

    private static class LogCatAppender implements LogAppender {

        @Override
        public void open() {
        }

        @Override
        public void doLog(String clientId, String name, long time, LogLevel level, Object message, Throwable t) {
            // A LogMessage keeps its own tag; any other message is logged under the logger name
            // via String.valueOf, so a null becomes "null".
            String tag = message instanceof LogMessage ? ((LogMessage) message).tag : name;
            String msg = message instanceof LogMessage ? ((LogMessage) message).msg : String.valueOf(message);
            // DEBUG and INFO map directly; FATAL and anything else land at logcat's ERROR
            // priority.
            int priority = level == LogLevel.DEBUG ? Log.DEBUG : level == LogLevel.INFO ? Log.INFO : Log.ERROR;
            Log.println(priority, tag, msg + (t == null ? "" : "\n" + Log.getStackTraceString(t)));
        }
    }

    private static class FileAppender implements LogAppender {
        private final File file;
        private final boolean append;

        FileAppender(File file, boolean append) {
            this.file = file;
            this.append = append;
        }

        @Override
        public void open() throws IOException {
            file.getParentFile().mkdirs();
            // Opening and closing a writer without append truncates the file to empty; with append
            // it only creates it if missing.
            new FileWriter(file, append).close();
        }

        @Override
        public synchronized void doLog(String clientId, String name, long time, LogLevel level, Object message, Throwable t) {
            // Reopened in append mode for every entry, so nothing stays open between calls;
            // synchronized keeps concurrent entries from interleaving.
            try (Writer out = new FileWriter(file, true)) {
                out.write(format(time, level, message, t) + "\n");
            } catch (IOException e) {
            }
        }
    }

    /**
     * Sends each entry as one UDP datagram of text to host[:port] (port 514, syslog's, when none is
     * given), off the calling thread. The remote log server's own format is not known.
     */
    private static class RemoteAppender implements LogAppender {
        private final String host;
        private final int port;
        private final ExecutorService sender = Executors.newSingleThreadExecutor();
        private DatagramSocket socket;

        RemoteAppender(String host) {
            // "host:601" splits into host and port 601; a non-numeric suffix makes the constructor
            // throw NumberFormatException.
            int i = host.lastIndexOf(':');
            this.host = i < 0 ? host : host.substring(0, i);
            this.port = i < 0 ? 514 : Integer.parseInt(host.substring(i + 1));
        }

        @Override
        public void open() throws IOException {
            socket = new DatagramSocket();
        }

        @Override
        public void doLog(String clientId, String name, long time, LogLevel level, Object message, Throwable t) {
            // Before open() no socket exists, so entries are dropped.
            if (socket == null) {
                return;
            }
            // Formatted here, so the text is fixed at call time even if the send runs later.
            final byte[] data = format(time, level, message, t).getBytes(Charset.forName("UTF-8"));
            sender.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The name lookup runs on the sender thread with each send; the single
                        // thread keeps datagrams in call order.
                        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
                    } catch (IOException e) {
                    }
                }
            });
        }
    }
}
