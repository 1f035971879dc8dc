/*
 * Runs shell commands as root through one shared libsuperuser interactive su session and turns its
 * asynchronous callbacks into blocking calls. Each static helper opens the session on the single
 * instance, then calls execute, which queues a command and waits until resultListener stores the
 * exit code and output and clears busy. busy, exitCode and output are shared between the calling
 * thread and the HandlerThread that delivers callbacks, and callbackThread's monitor guards the
 * wait. checkRootAccess and hasSuBinary probe for root on their own, without the session.
 */
package com.nortetia.flyme.common.utils;

import android.os.Handler;
import android.os.HandlerThread;

import eu.chainfire.libsuperuser.Shell;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RootShell {
    private static int rootState = -1;
    private static RootShell instance = new RootShell();
    private Shell.Interactive shell = null;
    private HandlerThread callbackThread = null;
    private boolean busy = false;
    private int exitCode = -1;
    private List<String> output = null;
    /**
     * Runs on callbackThread; exitCode and output are set before busy is cleared under the
     * monitor, so the woken caller sees this command's result.
     */
    private Shell.OnCommandResultListener resultListener = new Shell.OnCommandResultListener() {
        @Override
        public void onCommandResult(int commandCode, int exitCode, List<String> output) {
            RootShell.this.exitCode = exitCode;
            RootShell.this.output = output;
            synchronized (RootShell.this.callbackThread) {
                RootShell.this.busy = false;
                RootShell.this.callbackThread.notifyAll();
            }
        }
    };

    // Wraps an argument in single quotes so the shell treats it as one literal word
    private static String quoteShellArg(String arg) {
        // Each single quote becomes '\'' so the whole argument stays one word; O'Brien becomes
        // 'O'\''Brien'.
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }

    public static void restartFramework() {
        RootShell rootShell = instance;
        rootShell.openShell();
        rootShell.execute("setprop ctl.restart surfaceflinger; setprop ctl.restart zygote\n", null);
    }

    public static void killProcess(String processName) {
        RootShell rootShell = instance;
        // If the session cannot open, shell stays null and execute throws IllegalStateException;
        // the same holds for every static helper.
        rootShell.openShell();
        List<String> lines = new ArrayList<>();
        rootShell.execute("ps |grep " + quoteShellArg(processName) + " \n", lines);
        if (lines.size() > 0) {
            // Takes the first run of digits preceded by non-word characters in the first output
            // line; for "u0_a12    1234 567 ..." the user name is all word characters, so the pid
            // is 1234.
            Matcher matcher = Pattern.compile("[\\W]+([\\d]+)").matcher(lines.get(0));
            if (matcher.find()) {
                int pid = StringUtils.parseIntOrDefault(matcher.group(1), 0);
                if (pid > 0) {
                    rootShell.execute("kill -9 " + pid, null);
                }
            }
        }
    }

    public static synchronized boolean checkRootAccess() {
        DataOutputStream outputStream = null;
        Process process = null;
        boolean hasRoot = false;
        try {
            // Starts a separate su process and sends exit; only an exit status of 0 counts as
            // root, and any failure to start or wait gives false.
            process = Runtime.getRuntime().exec("su");
            outputStream = new DataOutputStream(process.getOutputStream());
            outputStream.writeBytes("exit\n");
            outputStream.flush();
            if (process.waitFor() == 0) {
                hasRoot = true;
            }
        } catch (Exception e) {
            // no root access
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                // destroy runs after a normal exit too, so no su process is left behind.
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
        return hasRoot;
    }

    public static void reboot() {
        RootShell rootShell = instance;
        rootShell.openShell();
        rootShell.execute("reboot\n", null);
    }

    public static void forceStopApp(String packageName) {
        RootShell rootShell = instance;
        rootShell.openShell();
        rootShell.execute("am force-stop " + quoteShellArg(packageName) + " \n", null);
    }

    private void waitForResult() {
        synchronized (this.callbackThread) {
            // Interrupts are ignored, and the loop keeps waiting until the listener clears busy.
            while (this.busy) {
                try {
                    this.callbackThread.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        // Exit codes -1 and -2 close the session, so the next openShell starts a new one.
        if (this.exitCode == -1 || this.exitCode == -2) {
            closeShell();
        }
    }

    public static List<String> execCommand(String cmd) {
        RootShell rootShell = instance;
        rootShell.openShell();
        ArrayList<String> list = new ArrayList<>();
        rootShell.execute(cmd, list);
        return list;
    }

    public static boolean hasSuBinary() {
        // rootState caches the scan: -1 means not yet scanned, 1 found, 0 not found; once set it
        // is never reset.
        if (rootState == 1) {
            return true;
        }
        if (rootState == 0) {
            return false;
        }
        // Only these five directories are checked; a su binary elsewhere is not detected.
        String[] pathToSu = new String[]{"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/"};
        try {
            for (String suPath : pathToSu) {
                if (new File(suPath + "su").exists()) {
                    rootState = 1;
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        rootState = 0;
        return false;
    }

    public synchronized boolean openShell() {
        // A running session is reused; a dead one is closed first so that its callback thread
        // stops.
        if (this.shell != null) {
            if (this.shell.isRunning()) {
                return true;
            }
            closeShell();
        }
        this.callbackThread = new HandlerThread("su callback listener");
        this.callbackThread.start();
        // busy is set before opening so the wait below blocks until the open callback arrives; the
        // watchdog timeout is 10 seconds.
        this.busy = true;
        this.shell = new Shell.Builder().useSU().setHandler(new Handler(this.callbackThread.getLooper())).setWantSTDERR(true).setWatchdogTimeout(10).open(this.resultListener);
        waitForResult();
        if (this.exitCode == 0) {
            return true;
        }
        closeShell();
        return false;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        closeShell();
    }

    public synchronized int execute(String command, List<String> outputLines) {
        if (this.shell == null) {
            throw new IllegalStateException("shell is not running");
        }
        // busy must be set before addCommand; if it were set afterwards, a fast callback could
        // clear it first and the wait would never end.
        this.busy = true;
        this.shell.addCommand(command, 0, this.resultListener);
        waitForResult();
        if (outputLines != null) {
            // With null outputLines the output is dropped and only the exit code is returned.
            outputLines.addAll(this.output);
        }
        return this.exitCode;
    }

    public synchronized void closeShell() {
        if (this.shell != null) {
            try {
                this.shell.close();
            } catch (Exception e) {
            }
            this.shell = null;
            // The callback thread is stopped only when a shell existed; the next openShell creates
            // a new one.
            this.callbackThread.quit();
            this.callbackThread = null;
        }
    }
}
