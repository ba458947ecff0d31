/*
 * Appends lines to a file in the app's files directory. getInstance fixes the file and start turns
 * writing on; append does nothing until both have happened.
 */
package cn.org.bjca.sdk.core.inner.model;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * 本地日志: once started, the SDK's error logs are also appended to files/ywq_sdk.log.
 */
public class LogModel {
    private static LogModel instance;
    private final File file;
    private boolean started;

    private LogModel(Context appContext) {
        file = new File(appContext.getFilesDir(), "ywq_sdk.log");
    }

    /**
     * The first caller's context picks the directory, and contexts passed later are ignored.
     */
    public static synchronized LogModel getInstance(Context appContext) {
        if (instance == null) {
            instance = new LogModel(appContext);
        }
        return instance;
    }

    public void start() {
        started = true;
    }

    /**
     * Static and synchronized on the class, so lines from several threads are not interleaved.
     * Each call opens the file in append mode and closes it again.
     */
    public static synchronized void append(String line) {
        if (instance == null || !instance.started) {
            return;
        }
        try (FileWriter writer = new FileWriter(instance.file, true)) {
            writer.write(new Date() + " " + line + "\n");
        } catch (IOException ignored) {
            // the local log is best effort
        }
    }
}
