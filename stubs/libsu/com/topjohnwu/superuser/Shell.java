/*
 * Stand-in for libsu's com.topjohnwu.superuser.Shell (libsu is not served by the registry).
 * Only the members the app calls. Each command runs for real in `sh` on this machine, which stands
 * in for the device's root shell: whether it is root is whatever `id` says here.
 */
package com.topjohnwu.superuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class Shell implements AutoCloseable {
    public static boolean enableVerboseLogging = false;
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "libsu-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private static volatile Builder defaultBuilder = Builder.create();
    private static Shell mainShell;

    private final long timeoutSeconds;
    private volatile boolean closed;

    private Shell(long timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    public static void setDefaultBuilder(Builder builder) {
        defaultBuilder = builder;
    }

    public static synchronized Shell getShell() {
        if (mainShell == null || mainShell.closed) mainShell = defaultBuilder.build();
        return mainShell;
    }

    public static void getShell(java.util.concurrent.Executor executor, GetShellCallback callback) {
        EXECUTOR.execute(() -> {
            Shell shell = getShell();
            executor.execute(() -> callback.onShell(shell));
        });
    }

    public static Job cmd(String... commands) {
        return getShell().newJob().add(commands);
    }

    public Job newJob() {
        return new Job(this);
    }

    @Override
    public void close() {
        closed = true;
    }

    public interface GetShellCallback {
        void onShell(Shell shell);
    }

    public static final class Builder {
        private long timeoutSeconds = 20;

        public static Builder create() {
            return new Builder();
        }

        /**
         * libsu applies this timeout only to starting a new shell, but this stub uses it as the
         * wait limit for each job's process and reports JOB_NOT_EXECUTED when it runs out.
         */
        public Builder setTimeout(long seconds) {
            timeoutSeconds = seconds;
            return this;
        }

        public Shell build() {
            return new Shell(timeoutSeconds);
        }
    }

    public static final class Job {
        private final Shell shell;
        private final List<String> commands = new ArrayList<>();
        private List<String> out;
        private List<String> err;

        private Job(Shell shell) {
            this.shell = shell;
        }

        public Job add(String... more) {
            commands.addAll(Arrays.asList(more));
            return this;
        }

        public Job to(List<String> stdout, List<String> stderr) {
            out = stdout;
            err = stderr;
            return this;
        }

        public Result exec() {
            List<String> stdout = new ArrayList<>();
            List<String> stderr = new ArrayList<>();
            int code;
            try {
                if (shell.closed) throw new IOException("shell is closed");
                // Each job runs in its own fresh sh process here. In libsu, jobs share one
                // long-lived root shell, so a directory change or variable set by one job does not
                // carry over to the next one in this stub.
                Process process = new ProcessBuilder("sh", "-c", String.join("\n", commands)).start();
                Future<?> errors = EXECUTOR.submit(() -> readLines(process.getErrorStream(), stderr));
                readLines(process.getInputStream(), stdout);
                if (process.waitFor(shell.timeoutSeconds, TimeUnit.SECONDS)) {
                    errors.get();
                    code = process.exitValue();
                } else {
                    process.destroyForcibly();
                    code = Result.JOB_NOT_EXECUTED;
                }
            } catch (Exception error) {
                code = Result.JOB_NOT_EXECUTED;
            }
            if (out != null) out.addAll(stdout);
            if (err != null) err.addAll(stderr);
            return new Result(code, stdout, stderr);
        }

        public Future<Result> enqueue() {
            Callable<Result> task = this::exec;
            return EXECUTOR.submit(task);
        }

        private static Void readLines(java.io.InputStream stream, List<String> into) throws IOException {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) into.add(line);
            }
            return null;
        }
    }

    public static final class Result {
        public static final int JOB_NOT_EXECUTED = -1;
        private final int code;
        private final List<String> out;
        private final List<String> err;

        Result(int code, List<String> out, List<String> err) {
            this.code = code;
            this.out = Collections.unmodifiableList(out);
            this.err = Collections.unmodifiableList(err);
        }

        public int getCode() { return code; }
        public boolean isSuccess() { return code == 0; }
        public List<String> getOut() { return out; }
        public List<String> getErr() { return err; }
    }
}
