package name.obsanor.numbersstation;

import com.leakyabstractions.result.api.Result;
import com.leakyabstractions.result.core.Results;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Helper class for scheduling Numbers Stations on Linux using cron, through the crontab command.
 * Each station has one crontab line, found again by the tag comment at its end.
 */
public class LinuxScheduler {
	private static final Logger logger = Logger.getLogger(Main.class.getName());

	/**
	 * The task name WindowsScheduler uses, as a shell comment ending the station's crontab line.
	 */
	private static String scheduleTag(final StationSettings settings) {
		return "# numbers-station-main_" + settings.getName();
	}

	/**
	 * Reads the user's crontab, one entry a line. A user without a crontab has an empty table.
	 */
	private static Result<List<String>, String> readCrontab() throws IOException, InterruptedException {
		final var process = new ProcessBuilder("crontab", "-l").start();

		if (!process.waitFor(5, TimeUnit.SECONDS)) {
			final String message = "Failed to read crontab: process timed out";
			logger.log(Level.SEVERE, message);
			return Results.failure(message);
		}

		final var output = WindowsScheduler.captureProcessOutput(process);

		if (process.exitValue() != 0) {
			// crontab -l exits 1 with "no crontab for <user>" until the user's first table is written
			if (output.getValue().contains("no crontab for")) {
				return Results.success(List.of());
			}

			final String message = "Failed to read crontab. Exit code: " + process.exitValue() + ". stdout: " + output.getKey() + "\n\tstderr: " + output.getValue();
			logger.log(Level.SEVERE, message);
			return Results.failure(message);
		}

		return Results.success(output.getKey().lines().toList());
	}

	/**
	 * Replaces the user's crontab with the given lines.
	 */
	private static Result<Boolean, String> writeCrontab(final List<String> lines) throws IOException, InterruptedException {
		final var process = new ProcessBuilder("crontab", "-").start();

		try (var writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()))) {
			for (final String line : lines) {
				writer.write(line);
				writer.newLine();
			}
		}

		if (!process.waitFor(5, TimeUnit.SECONDS)) {
			final String message = "Failed to write crontab: process timed out";
			logger.log(Level.SEVERE, message);
			return Results.failure(message);
		}

		if (process.exitValue() != 0) {
			final var output = WindowsScheduler.captureProcessOutput(process);
			final String message = "Failed to write crontab. Exit code: " + process.exitValue() + ". stdout: " + output.getKey() + "\n\tstderr: " + output.getValue();
			logger.log(Level.SEVERE, message);
			return Results.failure(message);
		}

		return Results.success(true);
	}

	/**
	 * Takes the station's line out of the crontab and adds scheduleLine when it is not null. Every
	 * other line is kept. Without a line to remove or add, the crontab is not written.
	 */
	private static Result<Boolean, String> replaceScheduleLine(final StationSettings settings, final String scheduleLine) throws IOException, InterruptedException {
		final var crontabResult = readCrontab();

		if (!crontabResult.hasSuccess()) {
			return Results.failure(crontabResult.getFailure().get());
		}

		final List<String> crontab = crontabResult.getSuccess().get();
		final var lines = new ArrayList<String>();

		for (final String line : crontab) {
			if (!line.endsWith(scheduleTag(settings))) {
				lines.add(line);
			}
		}

		if (scheduleLine == null && lines.size() == crontab.size()) {
			return Results.success(true);
		}

		if (scheduleLine != null) {
			lines.add(scheduleLine);
		}

		return writeCrontab(lines);
	}

	/**
	 * Registers a Numbers Station to broadcast on a set schedule with cron.
	 * If the schedule already exists, it will be overwritten.
	 * If the schedule is set to be managed externally, any existing schedule will be removed.
	 * @param settings The Numbers Station settings.
	 * @return A result indicating whether the Numbers Station was registered successfully.
	 */
	public static Result<Boolean, String> registerSchedule(final StationSettings settings) {
		try {
			// If the schedule is set to be managed externally, only the old line is removed
			if (settings.getManageScheduleExternally()) {
				return replaceScheduleLine(settings, null);
			}

			// The line reruns this process's own java with its class path made absolute, so cron
			// starts the same program whatever its working directory.
			final var executablePath = ProcessHandle.current().info().command();

			if (executablePath.isEmpty()) {
				final String message = "Failed to register schedule: java executable not found";
				logger.log(Level.SEVERE, message);
				return Results.failure(message);
			}

			final var classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
					.map(entry -> Paths.get(entry).toAbsolutePath().toString())
					.collect(Collectors.joining(File.pathSeparator));

			// cron reads local time: minute, hour, day of month, month, day of week (0 is Sunday)
			final var start = settings.getScheduleStart().withZoneSameInstant(ZoneId.systemDefault());
			final var dayOfMonth = settings.getMessagePeriod() == StationSettings.MessagePeriod.MONTHLY ? String.valueOf(start.getDayOfMonth()) : "*";
			final var dayOfWeek = settings.getMessagePeriod() == StationSettings.MessagePeriod.WEEKLY ? String.valueOf(start.getDayOfWeek().getValue() % 7) : "*";

			final var scheduleLine = start.getMinute() + " " + start.getHour() + " " + dayOfMonth + " * " + dayOfWeek
					+ " \"" + executablePath.get() + "\" -cp \"" + classPath + "\" " + MainRun.class.getName()
					+ " --station \"" + settings.getName() + "\" " + scheduleTag(settings);

			final var result = replaceScheduleLine(settings, scheduleLine);

			if (result.hasSuccess()) {
				logger.info("Schedule for " + settings.getName() + " registered successfully.");
			}

			return result;
		} catch (final IOException | InterruptedException e) {
			final String message = "Exception while registering schedule";
			logger.log(Level.SEVERE, message, e);
			return Results.failure(message);
		}
	}

	/**
	 * Removes the schedule for the Numbers Station from the crontab.
	 * If the schedule does not exist, nothing happens.
	 * @param settings The Numbers Station settings.
	 * @return A result indicating whether the Numbers Station was removed successfully.
	 */
	public static Result<Boolean, String> removeSchedule(final StationSettings settings) {
		try {
			return replaceScheduleLine(settings, null);
		} catch (final IOException | InterruptedException e) {
			final String message = "Exception while removing schedule";
			logger.log(Level.SEVERE, message, e);
			return Results.failure(message);
		}
	}

	/**
	 * Checks if the Numbers Station is scheduled in the crontab.
	 * @param settings The Numbers Station settings.
	 * @return A result indicating whether the Numbers Station has a crontab line.
	 */
	public static Result<Boolean, String> scheduleExists(final StationSettings settings) {
		try {
			final var crontabResult = readCrontab();

			if (!crontabResult.hasSuccess()) {
				return Results.failure(crontabResult.getFailure().get());
			}

			return Results.success(crontabResult.getSuccess().get().stream().anyMatch(line -> line.endsWith(scheduleTag(settings))));
		} catch (final IOException | InterruptedException e) {
			final String message = "Exception while querying schedule";
			logger.log(Level.SEVERE, message, e);
			return Results.failure(message);
		}
	}
}
