/*
 * Runs each phone of a multi-phone test in its own JVM and gathers the results. start builds a
 * java command that repeats this JVM's arguments, class path and -Dphone.* settings, with output
 * going to DIR/NAME.log. awaitAll waits on all phones against one shared deadline, stops any that
 * overrun and fails with the end of each failed phone's log. In the child, main runs the single
 * JUnit method and leaves a NAME.failed marker that the other phones' waits pick up.
 */
package com.mitara.handinhand.phone;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * One phone as an app process of its own: a child JVM with this JVM's class path and settings
 * (surefire's argLine), in the project directory, that runs one test method of a Robolectric class
 * playing that phone (see Phone). Its settings arrive as -Dphone.KEY (name and dir always); its
 * output goes to DIR/NAME.log. The phones meet only through the servers and marker files in DIR.
 */
public final class PhoneProcess implements AutoCloseable {
    private final String mName;
    private final File mLog;
    private final Process mProcess;

    private PhoneProcess(String name, File log, Process process) {
        mName = name;
        mLog = log;
        mProcess = process;
    }

    /** A fresh directory for one test's phones: target/phones/TEST (their logs stay there). */
    public static File newDir(String test) throws IOException {
        File dir = new File("target/phones", test).getAbsoluteFile();
        if (dir.exists()) {
            // Deepest paths first (reverse order), so files are deleted before the directories
            // that hold them.
            try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
                paths.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(dir.toPath());
        return dir;
    }

    /** Starts the phone NAME playing script#method; settings are KEY=VALUE pairs. */
    public static PhoneProcess start(File dir, String name, Class<?> script, String method, String... settings)
            throws IOException {
        // Sorted by key so the command line has a stable order. Settings are put after name and
        // dir and can override them. "peer=b" becomes -Dphone.peer=b; a setting with no '=' makes
        // substring throw.
        Map<String, String> properties = new TreeMap<>();
        properties.put("name", name);
        properties.put("dir", dir.getAbsolutePath());
        for (String setting : settings) {
            int eq = setting.indexOf('=');
            properties.put(setting.substring(0, eq), setting.substring(eq + 1));
        }
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        // Copies surefire's JVM arguments except the debug agent, whose settings a child would
        // share with this JVM, including its debugger address.
        for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (!argument.startsWith("-agentlib:jdwp")) {
                command.add(argument);
            }
        }
        for (Map.Entry<String, String> property : properties.entrySet()) {
            command.add("-Dphone." + property.getKey() + "=" + property.getValue());
        }
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        // main reads the script class and method back as args[0] and args[1].
        command.add(PhoneProcess.class.getName());
        command.add(script.getName());
        command.add(method);
        File log = new File(dir, name + ".log");
        // The child runs in the project directory, with stderr merged into stdout so a single log
        // holds both.
        Process process = new ProcessBuilder(command)
                .directory(new File(System.getProperty("user.dir")))
                .redirectErrorStream(true)
                .redirectOutput(log)
                .start();
        return new PhoneProcess(name, log, process);
    }

    /**
     * Waits for the phones to finish their scripts, all within timeoutMs; fails with the failures
     * of those that did not pass (or did not end in time, which are stopped).
     */
    public static void awaitAll(long timeoutMs, PhoneProcess... phones) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        StringBuilder failures = new StringBuilder();
        for (PhoneProcess phone : phones) {
            // One deadline shared by all phones: with a 60 s timeout and a first phone taking 45
            // s, the next gets 15 s, and any phone after that gets whatever remains, possibly 0.
            long left = Math.max(0, deadline - System.nanoTime());
            if (!phone.mProcess.waitFor(left, TimeUnit.NANOSECONDS)) {
                // A phone that overran is stopped before its log is read, so it writes no more.
                phone.close();
                failures.append(phone.mName).append(": did not finish in time\n").append(phone.tail());
            } else if (phone.mProcess.exitValue() != 0) {
                failures.append(phone.mName).append(": exit ").append(phone.mProcess.exitValue()).append('\n')
                        .append(phone.tail());
            }
        }
        // All phones are checked before failing, so the message covers every phone that did not
        // pass.
        if (failures.length() > 0) {
            throw new AssertionError(failures.toString());
        }
    }

    /** The end of the phone's output: its failure, when it has one. */
    private String tail() throws IOException {
        List<String> lines = Files.readAllLines(mLog.toPath(), StandardCharsets.UTF_8);
        int from = lines.size();
        // Scans back at most 200 lines for a failure header. The first match from the end is the
        // last failure, so only that failure and the lines after it are returned.
        for (int i = lines.size() - 1; i >= 0 && lines.size() - i <= 200; i--) {
            if (lines.get(i).startsWith("PHONE FAILURE")) {
                from = i;
                break;
            }
        }
        if (from == lines.size()) {
            // Without a header, the last 40 lines (or fewer) are returned instead.
            from = Math.max(0, lines.size() - 40);
        }
        return String.join("\n", lines.subList(from, lines.size())) + "\n";
    }

    @Override
    public void close() {
        // Only a process still alive is killed; one that has ended keeps its exit value.
        if (mProcess.isAlive()) {
            mProcess.destroyForcibly();
        }
    }

    /** In the child: runs the script's method with JUnit and exits 0 when it passed. */
    public static void main(String[] args) throws Exception {
        // Request.method runs only the named method; a name that matches nothing gives a failure
        // and a run count of 0.
        Result result = new JUnitCore().run(Request.method(Class.forName(args[0]), args[1]));
        for (Failure failure : result.getFailures()) {
            System.out.println("PHONE FAILURE " + failure.getTestHeader());
            System.out.println(failure.getTrace());
            // The other phones stop waiting for this one.
            Phone.signal("failed");
        }
        // Flushed so the failure text reaches the log before the JVM exits.
        System.out.flush();
        // Exit 0 only when the one method ran and passed, so a method that matched nothing also
        // exits 1.
        System.exit(result.wasSuccessful() && result.getRunCount() == 1 ? 0 : 1);
    }
}
