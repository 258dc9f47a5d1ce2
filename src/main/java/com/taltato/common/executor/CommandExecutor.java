/*
 * Sends commands to an Android Handler. submit posts a ParamsCommand now or after a delay,
 * removeCommand cancels pending posts of that instance, executeDirectly runs it on the calling
 * thread, and execute lets the class act as a standard Executor.
 */
package com.taltato.common.executor;

import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * 关联Handler的命令执行器
 */
public class CommandExecutor implements Executor {
    private Handler mHandler;

    public CommandExecutor() {
        // A Handler built with no argument binds to the calling thread's Looper, so this
        // constructor must run on a thread that has one.
        mHandler = new Handler();
    }

    public Handler getHandler() {
        return mHandler;
    }

    public CommandExecutor(Handler handler) {
        mHandler = handler;
    }

    public void submit(ParamsCommand command) {
        mHandler.post(command);
    }

    public void submit(ParamsCommand command, long delayMillis) {
        mHandler.postDelayed(command, delayMillis);
    }

    public void removeCommand(ParamsCommand command) {
        // Removes only queued posts of this exact instance; a command that is already running
        // keeps going.
        mHandler.removeCallbacks(command);
    }

    public void executeDirectly(ParamsCommand command) {
        command.run();
    }

    @Override
    public void execute(Runnable command) {
        mHandler.post(command);
    }
}
