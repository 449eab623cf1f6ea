package name.obsanor.numbersstation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program as its users do, in a child JVM, since Main ends in System.exit.
 */
class MainRunTest {

    record Run(int exitCode, String output) {
    }

    @TempDir
    Path tempDir;

    @BeforeAll
    static void useBooterClassPath() {
        LinuxSchedulerTest.useBooterClassPath();
    }

    /**
     * Runs the command from the root directory and returns its exit code and output.
     */
    static Run run(Map<String, String> environment, String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).directory(new File("/")).redirectErrorStream(true);
        builder.environment().putAll(environment);
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes());
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return new Run(process.exitValue(), output);
    }

    private static Run runMain(String option) throws Exception {
        return run(Map.of(), ProcessHandle.current().info().command().orElseThrow(), "-cp", System.getProperty("java.class.path"), MainRun.class.getName(), option);
    }

    @Test
    void helpAndUnknownOptionPrintUsage() throws Exception {
        for (String option : List.of("--help", "--no-such-option")) {
            Run run = runMain(option);
            assertEquals(option.equals("--help") ? 0 : 1, run.exitCode());
            assertTrue(run.output().contains("usage: numbers-station"), run.output());
            assertTrue(run.output().contains("--station <station-name>"), run.output());
        }
    }

    @Test
    void versionPrintsCommitId() throws Exception {
        Run head = run(Map.of(), "git", "-C", System.getProperty("user.dir"), "rev-parse", "HEAD");
        Run run = runMain("--version");
        assertEquals(0, run.exitCode());
        assertEquals(head.output().trim(), run.output().trim());
    }

    /**
     * The station is started by the command of the crontab line LinuxScheduler registers for it,
     * as cron would start it.
     */
    /**
     * Writes the settings of the one station ns-test-run, whose external program copies the message
     * it is handed to published.txt, and returns the station's folder.
     */
    private Path writeStation() throws Exception {
        Path script = tempDir.resolve("publish.sh");
        Files.writeString(script, "#!/bin/sh\ncp \"$1\" " + tempDir.resolve("published.txt") + "\n");
        assertTrue(script.toFile().setExecutable(true));
        Path stationPath = tempDir.resolve("config/numbers-station/ns-test-run");
        Files.createDirectories(stationPath);
        Files.writeString(stationPath.resolveSibling("main-settings.xml"), "<MainSettings><stations><stations><name>ns-test-run</name>"
                + "<messageMethod>EXTERNAL_PROGRAM</messageMethod><externalProgramCommand>" + script + "</externalProgramCommand>"
                + "</stations></stations></MainSettings>");
        return stationPath;
    }

    @Test
    void stationRunHandsMessageToExternalProgramAndWritesNextMessage() throws Exception {
        Path published = tempDir.resolve("published.txt");
        Path stationPath = writeStation();
        Files.writeString(stationPath.resolve("next-message.txt"), "1234 5678");

        StationSettings station = new StationSettings("ns-test-run");
        try {
            assertTrue(LinuxScheduler.registerSchedule(station).hasSuccess());
            String crontab = run(Map.of(), "crontab", "-l").output();
            String line = crontab.lines().filter(entry -> entry.endsWith("# numbers-station-main_ns-test-run")).findFirst().orElseThrow();

            Run run = run(Map.of("XDG_CONFIG_HOME", tempDir.resolve("config").toString(), "XDG_STATE_HOME", tempDir.resolve("state").toString()),
                    "sh", "-c", line.split(" ", 6)[5]);

            assertEquals(0, run.exitCode(), run.output());
            assertEquals("1234 5678", Files.readString(published));
            String nextMessage = Files.readString(stationPath.resolve("next-message.txt"));
            assertTrue(nextMessage.matches("\\d{4}( \\d{4}){24}"), nextMessage);
        } finally {
            LinuxScheduler.removeSchedule(station);
        }
    }

    /**
     * Without a saved next message, the generated one is handed to the program. DISPLAY is empty,
     * so a failed run ends instead of waiting in its notification window.
     */
    @Test
    void firstStationRunHandsGeneratedMessageToExternalProgram() throws Exception {
        writeStation();
        Run run = run(Map.of("XDG_CONFIG_HOME", tempDir.resolve("config").toString(), "XDG_STATE_HOME", tempDir.resolve("state").toString(), "DISPLAY", ""),
                ProcessHandle.current().info().command().orElseThrow(), "-cp", System.getProperty("java.class.path"), MainRun.class.getName(), "--station", "ns-test-run");

        assertEquals(0, run.exitCode(), run.output());
        String published = Files.readString(tempDir.resolve("published.txt"));
        assertTrue(published.matches("\\d{4}( \\d{4}){24}"), published);
    }
}
