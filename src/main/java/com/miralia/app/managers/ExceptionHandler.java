/*
 * The uncaught-exception callback has an empty body, so it takes no action on the thread or the
 * throwable.
 */
package com.miralia.app.managers;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
    }
}
