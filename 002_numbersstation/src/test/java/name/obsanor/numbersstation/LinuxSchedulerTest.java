/*
 * Exercises LinuxScheduler against the user's real crontab, reading it back with crontab -l. Only
 * the lines whose trailing marker names one of two test stations are counted. The tests check the
 * five time fields of each period, that re-registering replaces a line rather than adding one,
 * that removal spares the other station, and that the manage-externally flag removes the line.
 * removeLines deletes both stations' lines after each test. The static useBooterClassPath is also
 * called by the other test classes before they build station commands.
 */
package name.obsanor.numbersstation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Against the real crontab; only the lines of these tests' stations are touched.
 */
class LinuxSchedulerTest {

    /**
     * A second station shows that removing one station's line leaves the other's in place.
     */
    private final StationSettings station = new StationSettings("ns-test-scheduler");
    private final StationSettings otherStation = new StationSettings("ns-test-scheduler-other");

    /**
     * cron refuses a command over 1000 characters, which the build's test class path exceeds;
     * surefire's booter jar names the same class path in its manifest.
     */
    @BeforeAll
    static void useBooterClassPath() {
        // Must run before any line is registered, because the line embeds the class path; the
        // assertions expect it as a quoted absolute path.
        System.setProperty("java.class.path", System.getProperty("surefire.real.class.path"));
    }

    @AfterEach
    void removeLines() {
        // The results are ignored, so a station that never got a line does not fail the cleanup.
        LinuxScheduler.removeSchedule(station);
        LinuxScheduler.removeSchedule(otherStation);
    }

    /**
     * A line belongs to a station when it ends with the marker plus the exact name:
     * "…_ns-test-scheduler-other" does not end with "…_ns-test-scheduler", so the two stations
     * never match each other's lines.
     */
    private static List<String> crontabLines(StationSettings settings) throws Exception {
        Process process = new ProcessBuilder("crontab", "-l").start();
        // stdout is read to the end before waitFor, so a long crontab cannot stall the child on a
        // full pipe; with no crontab the list is simply empty.
        String crontab = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return crontab.lines().filter(line -> line.endsWith("# numbers-station-main_" + settings.getName())).toList();
    }

    /**
     * Registers the station to start at the given local hour and minute of Wednesday 15 May 2024.
     */
    private void register(StationSettings settings, int hour, int minute) {
        // 15 May 2024 is a Wednesday, so a weekly line gets weekday 3 and a monthly line gets day
        // 15; the system zone keeps the hour as cron will read it.
        settings.setScheduleStart(ZonedDateTime.of(2024, 5, 15, hour, minute, 0, 0, ZoneId.systemDefault()));
        assertTrue(LinuxScheduler.registerSchedule(settings).hasSuccess());
    }

    /**
     * Each row gives a period and the expected minute, hour, day, month and weekday fields, for
     * example WEEKLY at 9:30 gives "30 9 * * 3".
     */
    @ParameterizedTest
    @CsvSource({"DAILY, 30 9 * * *", "WEEKLY, 30 9 * * 3", "MONTHLY, 30 9 15 * *"})
    void registerWritesTimeFieldsOfThePeriod(StationSettings.MessagePeriod period, String fields) throws Exception {
        station.setMessagePeriod(period);
        register(station, 9, 30);

        List<String> lines = crontabLines(station);
        assertEquals(1, lines.size());
        // After the time fields come this JVM's own java binary in quotes and a quoted absolute
        // class path.
        assertTrue(lines.get(0).startsWith(fields + " \"" + ProcessHandle.current().info().command().get() + "\" -cp \"/"), lines.get(0));
        assertTrue(lines.get(0).contains(" name.obsanor.numbersstation.MainRun --station \"ns-test-scheduler\" "), lines.get(0));
    }

    @Test
    void reRegisterReplacesLineAndRemoveDeletesOnlyThisStation() throws Exception {
        register(otherStation, 8, 0);
        register(station, 9, 30);
        // The second registration of the same station, at 10:45, must replace the 9:30 line
        // instead of adding one.
        register(station, 10, 45);

        List<String> lines = crontabLines(station);
        assertEquals(1, lines.size());
        // No period was set, and the line carries daily fields.
        assertTrue(lines.get(0).startsWith("45 10 * * * "), lines.get(0));
        // get() throws if scheduleExists failed, so a crontab error fails the test instead of
        // reading as false.
        assertTrue(LinuxScheduler.scheduleExists(station).getSuccess().get());

        assertTrue(LinuxScheduler.removeSchedule(station).hasSuccess());
        assertFalse(LinuxScheduler.scheduleExists(station).getSuccess().get());
        assertEquals(1, crontabLines(otherStation).size());
    }

    @Test
    void manageScheduleExternallyRemovesLine() throws Exception {
        register(station, 9, 30);
        // Registering with the flag set removes the line the first registration wrote.
        station.setManageScheduleExternally(true);
        register(station, 9, 30);

        assertTrue(crontabLines(station).isEmpty());
    }
}
