/*
 * Runnable that captures its constructor arguments and passes that same array to execute on every
 * run.
 */
package com.taltato.common.executor;

public abstract class ParamsCommand implements Runnable {
    private Object[] params;

    public ParamsCommand(Object... params) {
        this.params  = params;
    }

    @Override
    public void run() {
        execute(params);
    }

    public abstract void execute(Object... params);
}
