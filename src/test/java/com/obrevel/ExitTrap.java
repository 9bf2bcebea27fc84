/*
 * Makes System.exit from the app throw ExitException in the calling thread, after recording its
 * status, so a test can observe the exit while the JVM keeps running. install resets the status
 * and sets the manager once per JVM. Every permission check passes, and only checkExit looks at
 * the call stack.
 */
package com.obrevel;

import java.security.Permission;

/**
 * Turns the app's System.exit into an ExitException in the calling thread, so a test sees the
 * exit and the test JVM goes on. Exits of anything else (the test runner's) pass.
 */
public class ExitTrap extends SecurityManager {
    public static class ExitException extends SecurityException {
        public ExitException(int status) {
            super("exit " + status);
        }
    }

    /** Status of the app's latest exit, null while it has not exited. */
    public static volatile Integer status = null;

    static void install() {
        // Cleared on every install so a test sees only exits from its own app start.
        status = null;
        // Later installs keep the manager already in place and only reset status.
        if (!(System.getSecurityManager() instanceof ExitTrap)) {
            System.setSecurityManager(new ExitTrap());
        }
    }

    /**
     * Empty checks grant every permission, so exit is the only thing this manager changes.
     */
    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
    }

    @Override
    public void checkExit(int code) {
        // Any stack frame from a com.obrevel. class other than ExitTrap marks the exit as the
        // app's, and that includes test classes in that package; with no such frame the method
        // returns and the exit proceeds.
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            if (frame.getClassName().startsWith("com.obrevel.") && !frame.getClassName().equals(ExitTrap.class.getName())) {
                status = code;
                // Throwing from checkExit stops System.exit; the status is stored first so a test
                // can read it even when the exception is caught.
                throw new ExitException(code);
            }
        }
    }
}
