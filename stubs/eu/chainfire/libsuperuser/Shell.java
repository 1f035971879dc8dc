/*
 * Stand-in for eu.chainfire.libsuperuser.Shell (libsuperuser 1.0.0.x, not served by Maven Central).
 * It stands for the device's root shell and runs nothing on this machine: every command is recorded
 * (getCommands(), for a run to print) and answered as a shell with no output and exit code 0.
 */
package eu.chainfire.libsuperuser;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Shell {
    public static final int SHELL_RUNNING = 0;

    private static final List<String> commands = Collections.synchronizedList(new ArrayList<String>());

    /** The commands given to every shell so far, in order. */
    public static List<String> getCommands() {
        return new ArrayList<>(commands);
    }

    public interface OnCommandResultListener {
        void onCommandResult(int commandCode, int exitCode, List<String> output);
    }

    public static class Builder {
        private Handler handler;

        public Builder useSU() {
            return this;
        }

        public Builder setHandler(Handler handler) {
            this.handler = handler;
            return this;
        }

        public Builder setWantSTDERR(boolean wantSTDERR) {
            return this;
        }

        public Builder setWatchdogTimeout(int seconds) {
            return this;
        }

        public Interactive open(OnCommandResultListener listener) {
            Interactive shell = new Interactive(handler);
            shell.answer(listener, 0, SHELL_RUNNING);
            return shell;
        }
    }

    public static class Interactive {
        private final Handler handler;
        private boolean running = true;

        Interactive(Handler handler) {
            this.handler = handler;
        }

        public boolean isRunning() {
            return running;
        }

        public void addCommand(String command, int code, OnCommandResultListener listener) {
            commands.add(command.trim());
            answer(listener, code, 0);
        }

        public void close() {
            running = false;
        }

        void answer(final OnCommandResultListener listener, final int code, final int exitCode) {
            Runnable result = new Runnable() {
                @Override
                public void run() {
                    listener.onCommandResult(code, exitCode, new ArrayList<String>());
                }
            };
            if (handler != null) {
                handler.post(result);
            } else {
                // With no handler the listener runs at once on the caller's thread, before open or
                // addCommand returns; libsuperuser calls it later from its own thread.
                result.run();
            }
        }
    }
}
