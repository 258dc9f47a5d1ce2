/*
 * Hooks main-thread message dispatch so that HandleMonitor can time each message between its start
 * and end log lines.
 */
package com.taltato.common.uimonitor;

import android.os.Looper;
import android.util.Printer;

public class HandleMonitorManager {
    public static void start() {
        // setMessageLogging replaces any Printer already installed on the main Looper.
        Looper.getMainLooper().setMessageLogging(new Printer() {
            private static final String START = ">>>>> Dispatching";
            private static final String END = "<<<<< Finished";

            @Override
            public void println(String x) {
                //每个消息开始和结束都会回调
                if (x.startsWith(START)) {
                    // The whole logged line is kept as the message description used in later
                    // warnings and stack dumps.
                    HandleMonitor.getInstance().startMonitor(x);
                }
                if (x.startsWith(END)) {
                    HandleMonitor.getInstance().removeMonitor();
                }
            }
        });
    }
}
