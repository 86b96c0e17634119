/*
 * Logging helpers that send each message to android.util.Log with a leading underscore and also
 * keep an in-memory history of timestamped lines. Every level goes through addLog, which formats
 * the line and drops the oldest once more than tamanhoBuffer entries are held; the variants taking
 * an exception add its message and each stack frame as further lines. getBuffer hands out a copy
 * of the history and defineTamanhoBuffer changes the cap.
 */
package br.com.evvonia.seekatvoipclient;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class Trace {

    /**
     * Oldest line at the head, newest at the tail; created on first use.
     */
    static LinkedList<StringBuffer> buffer;

    static int tamanhoBuffer = 200;

    /**
     * Shared formatter used only inside addLog's synchronized block, which keeps calls to it one
     * at a time.
     */
    static SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy HH:mm:ss.SSS");

    public static void v(String tag, String msg) {
        Log.v(tag, "_"+msg);

        addLog("VERBOSE", tag, msg);
    }

    public static  void v(String tag, String msg, Exception e) {
        Log.v(tag, "_"+msg, e);

        addLog("VERBOSE", tag, msg, e);

    }

    public static void d(String tag, String msg) {
        Log.d(tag, "_"+msg);

        addLog("DEBUG", tag, msg);
    }

    public static void d(String tag, String msg, Exception e) {
        Log.d(tag, "_"+msg, e);

        addLog("DEBUG", tag, msg, e);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, "_"+msg);

        addLog("INFO", tag, msg);
    }

    public static void i(String tag, String msg, Exception e) {
        Log.i(tag, "_"+msg, e);

        addLog("INFO", tag, msg, e);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, "_"+msg);

        addLog("WARNING", tag, msg);
    }

    public static void w(String tag, String msg, Exception e) {
        Log.w(tag, "_"+msg, e);

        addLog("WARNING", tag, msg, e);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, "_"+msg);

        addLog("ERROR", tag, msg);
    }

    public static void e(String tag, String msg, Exception e) {
        Log.e(tag, "_"+msg, e);

        addLog("ERROR", tag, msg, e);
    }


    /**
     * Adiciona serialização de logs com time-stamp.
     *
     * @param tipo
     * @param msg
     */
    protected static void addLog(String tipo, String tag, String msg) {
        if(buffer == null) {
            buffer = new LinkedList<StringBuffer>();
        }

        synchronized (buffer) {
            StringBuffer sb = new StringBuffer();

            sb.append(format.format(new Date()));
            sb.append(" ["+Thread.currentThread().getId()+"]");
            sb.append(" ["+tipo+"]");
            sb.append(" ["+tag+"]:");
            // The message follows the colon with no space, giving lines such as " [12] [DEBUG]
            // [IG]:Busca Camera" after the timestamp.
            sb.append(msg);

            buffer.addLast(sb);

            // Removes one line per add, so once full the size stays at tamanhoBuffer.
            if(buffer.size() > tamanhoBuffer) {
                buffer.removeFirst();
            }
        }
    }

    protected static void addLog(String tipo, String tag, String msg, Exception e) {
        String msgE;

        addLog(tipo, tag, msg);

        // getMessage may be null, which StringBuffer.append writes as the text null.
        msgE = e.getMessage();

        addLog(tipo, tag, msgE);

        StackTraceElement[] stack =
                e.getStackTrace();

        // The lock is re-entrant, so the nested addLog calls take it again; holding it keeps the
        // frames together, though other threads' lines can still fall between the message lines
        // and the frames.
        synchronized (buffer) {
            for(int i = 0; i < stack.length; i++) {
                addLog(tipo, tag, stack[i].toString());
            }
        }
    }

    public static LinkedList<StringBuffer> getBuffer() {
        if(buffer == null) {
            buffer = new LinkedList<StringBuffer>();
        }

        synchronized (buffer) {
            // The copy is shallow: callers get their own list but the same StringBuffer lines.
            return (LinkedList<StringBuffer>)buffer.clone();
        }
    }

    public static void defineTamanhoBuffer(int tamanho) {
        if(buffer == null) {
            buffer = new LinkedList<StringBuffer>();
        }

        synchronized (buffer) {
            tamanhoBuffer = tamanho;

            while(buffer.size() > tamanhoBuffer) {
                buffer.removeFirst();
            }
        }
    }
}
