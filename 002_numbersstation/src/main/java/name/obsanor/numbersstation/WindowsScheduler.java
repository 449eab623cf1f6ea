package name.obsanor.numbersstation;

import com.leakyabstractions.result.api.Result;
import com.leakyabstractions.result.core.Results;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.util.Pair;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Helper class for scheduling Numbers Stations on Windows using the Windows Task Scheduler.
 */
public class WindowsScheduler {
	private static final Logger logger = Logger.getLogger(Main.class.getName());

	/**
	 * Generates an XML document that describes the schedule for running the Numbers Stations.
	 * @param authorName The username of the person who created the task.
	 * @param userId The SID of the user who created the task.
	 * @param station The Numbers Station for which to generate a schedule.
	 * @return An XML document that describes the schedule for running the Numbers Stations.
	 * @throws ParserConfigurationException If an error occurs while creating the XML document.
	 */
	public static Document generateScheduleDocument(final String authorName, final String userId, final StationSettings station) throws ParserConfigurationException {
		final var docFactory = DocumentBuilderFactory.newInstance();
		final var docBuilder = docFactory.newDocumentBuilder();
		final var doc = docBuilder.newDocument();

		final var rootElement = doc.createElement("Task");
		rootElement.setAttribute("version", "1.2");
		// Set as a plain attribute on a non-namespace-aware DOM; the serializer writes it on the
		// root, and the child elements inherit the namespace from the serialized text.
		rootElement.setAttribute("xmlns", "http://schemas.microsoft.com/windows/2004/02/mit/task");
		doc.appendChild(rootElement);

		// StartBoundary and Date are written without an offset, so the schedule start is first
		// moved to this machine's zone and the zone is dropped. For example, a start of 09:00Z on
		// a UTC+2 machine is written as 11:00.
		final var scheduleDateTime = station.getScheduleStart().withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
		// No offset and no fractional seconds. A local time of 09:30:15.250 is written as
		// "T09:30:15"; the fraction is lost.
		final var dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

		final var registrationInfo = doc.createElement("RegistrationInfo");
		rootElement.appendChild(registrationInfo);

		final var date = doc.createElement("Date");
		// Same text as StartBoundary below.
		date.appendChild(doc.createTextNode(scheduleDateTime.format(dateFormatter)));
		registrationInfo.appendChild(date);

		final var author = doc.createElement("Author");
		author.appendChild(doc.createTextNode(authorName));
		registrationInfo.appendChild(author);

		final var uri = doc.createElement("URI");
		uri.appendChild(doc.createTextNode("\\test task"));
		registrationInfo.appendChild(uri);

		final var triggers = doc.createElement("Triggers");
		rootElement.appendChild(triggers);

		final var calendarTrigger = doc.createElement("CalendarTrigger");
		triggers.appendChild(calendarTrigger);

		final var startBoundary = doc.createElement("StartBoundary");
		startBoundary.appendChild(doc.createTextNode(scheduleDateTime.format(dateFormatter)));
		calendarTrigger.appendChild(startBoundary);

		final var enabled = doc.createElement("Enabled");
		enabled.appendChild(doc.createTextNode("true"));
		calendarTrigger.appendChild(enabled);

		final var randomDelay = doc.createElement("RandomDelay");
		randomDelay.appendChild(doc.createTextNode("PT1H")); // Random delay of up to 1 hour in ISO 8601 duration format
		calendarTrigger.appendChild(randomDelay);

		switch (station.getMessagePeriod()) {
			case DAILY -> {
				final var scheduleByDay = doc.createElement("ScheduleByDay");
				calendarTrigger.appendChild(scheduleByDay);

				final var daysInterval = doc.createElement("DaysInterval");
				daysInterval.appendChild(doc.createTextNode("1"));
				scheduleByDay.appendChild(daysInterval);
			}
			case WEEKLY -> {
				final var scheduleByDay = doc.createElement("ScheduleByDay");
				calendarTrigger.appendChild(scheduleByDay);

				final var daysInterval = doc.createElement("DaysInterval");
				// Weekly is expressed as a 7-day interval from StartBoundary, so the weekday is
				// the start date's weekday.
				daysInterval.appendChild(doc.createTextNode("7"));
				scheduleByDay.appendChild(daysInterval);
			}
			case MONTHLY -> {
				final var scheduleByMonth = doc.createElement("ScheduleByMonth");
				calendarTrigger.appendChild(scheduleByMonth);

				final var daysOfMonth = doc.createElement("DaysOfMonth");
				scheduleByMonth.appendChild(daysOfMonth);

				final var day = doc.createElement("Day");
				// Uses the same zone conversion as StartBoundary, so the monthly day matches the
				// local start date even when the UTC date differs.
				final var startDate = station.getScheduleStart().withZoneSameInstant(ZoneId.systemDefault()).toLocalDate();
				day.appendChild(doc.createTextNode(String.valueOf(startDate.getDayOfMonth())));
				daysOfMonth.appendChild(day);

				final var months = doc.createElement("Months");

				// Run in every month of the year
				final var monthNames = new String[] {
						"January",
						"February",
						"March",
						"April",
						"May",
						"June",
						"July",
						"August",
						"September",
						"October",
						"November",
						"December"
				};

				// Each month is an empty child element named after the month; the names must be
				// exact English month names.
				for (final var monthName : monthNames) {
					final var month = doc.createElement(monthName);
					months.appendChild(month);
				}

				scheduleByMonth.appendChild(months);
			}
		}

		final var principals = doc.createElement("Principals");
		rootElement.appendChild(principals);

		final var principal = doc.createElement("Principal");
		// This id must equal the Context attribute set on Actions below, so the action runs as
		// this principal; change both together.
		principal.setAttribute("id", "Author");
		principals.appendChild(principal);

		final var userIdElement = doc.createElement("UserId");
		userIdElement.appendChild(doc.createTextNode(userId));
		principal.appendChild(userIdElement);

		final var logonType = doc.createElement("LogonType");
		logonType.appendChild(doc.createTextNode("InteractiveToken"));
		principal.appendChild(logonType);

		final var runLevel = doc.createElement("RunLevel");
		runLevel.appendChild(doc.createTextNode("LeastPrivilege"));
		principal.appendChild(runLevel);

		final var settings = doc.createElement("Settings");
		rootElement.appendChild(settings);

		final var multipleInstancesPolicy = doc.createElement("MultipleInstancesPolicy");
		// IgnoreNew drops a trigger that fires while an earlier run of this task is still going.
		multipleInstancesPolicy.appendChild(doc.createTextNode("IgnoreNew"));
		settings.appendChild(multipleInstancesPolicy);

		final var disallowStartIfOnBatteries = doc.createElement("DisallowStartIfOnBatteries");
		disallowStartIfOnBatteries.appendChild(doc.createTextNode("true"));
		settings.appendChild(disallowStartIfOnBatteries);

		final var stopIfGoingOnBatteries = doc.createElement("StopIfGoingOnBatteries");
		stopIfGoingOnBatteries.appendChild(doc.createTextNode("true"));
		settings.appendChild(stopIfGoingOnBatteries);

		final var allowHardTerminate = doc.createElement("AllowHardTerminate");
		allowHardTerminate.appendChild(doc.createTextNode("true"));
		settings.appendChild(allowHardTerminate);

		final var startWhenAvailable = doc.createElement("StartWhenAvailable");
		startWhenAvailable.appendChild(doc.createTextNode("false"));
		settings.appendChild(startWhenAvailable);

		final var runOnlyIfNetworkAvailable = doc.createElement("RunOnlyIfNetworkAvailable");
		runOnlyIfNetworkAvailable.appendChild(doc.createTextNode("false"));
		settings.appendChild(runOnlyIfNetworkAvailable);

		final var idleSettings = doc.createElement("IdleSettings");
		settings.appendChild(idleSettings);

		final var stopOnIdleEnd = doc.createElement("StopOnIdleEnd");
		stopOnIdleEnd.appendChild(doc.createTextNode("true"));
		idleSettings.appendChild(stopOnIdleEnd);

		final var restartOnIdle = doc.createElement("RestartOnIdle");
		restartOnIdle.appendChild(doc.createTextNode("false"));
		idleSettings.appendChild(restartOnIdle);

		final var allowStartOnDemand = doc.createElement("AllowStartOnDemand");
		allowStartOnDemand.appendChild(doc.createTextNode("true"));
		settings.appendChild(allowStartOnDemand);

		final var enabledSetting = doc.createElement("Enabled");
		enabledSetting.appendChild(doc.createTextNode("true"));
		settings.appendChild(enabledSetting);

		final var hidden = doc.createElement("Hidden");
		hidden.appendChild(doc.createTextNode("false"));
		settings.appendChild(hidden);

		final var runOnlyIfIdle = doc.createElement("RunOnlyIfIdle");
		runOnlyIfIdle.appendChild(doc.createTextNode("false"));
		settings.appendChild(runOnlyIfIdle);

		final var wakeToRun = doc.createElement("WakeToRun");
		wakeToRun.appendChild(doc.createTextNode("false"));
		settings.appendChild(wakeToRun);

		final var executionTimeLimit = doc.createElement("ExecutionTimeLimit");
		// ISO 8601 duration; Task Scheduler may stop a run after 72 hours.
		executionTimeLimit.appendChild(doc.createTextNode("PT72H"));
		settings.appendChild(executionTimeLimit);

		final var priority = doc.createElement("Priority");
		priority.appendChild(doc.createTextNode("7"));
		settings.appendChild(priority);

		final var actions = doc.createElement("Actions");
		// Context names the principal declared above with id "Author"; if the two strings differ
		// the action is bound to no principal.
		actions.setAttribute("Context", "Author");
		rootElement.appendChild(actions);

		final var exec = doc.createElement("Exec");
		actions.appendChild(exec);

		final var processName = ManagementFactory.getRuntimeMXBean().getName();
		// The runtime name has the form "pid@host" on the usual JVMs, so the text before '@' is
		// the process id; a non-numeric prefix throws NumberFormatException.
		final long pid = Long.parseLong(processName.split("@")[0]);

		final var currentProcess = ProcessHandle.of(pid).orElseThrow();

		// The task reruns this process's own executable, so the scheduled command is whatever
		// launched the current JVM. An empty handle or command throws NoSuchElementException,
		// which is unchecked and is not among the exceptions registerSchedule catches.
		final var executablePath = currentProcess.info().command().map(Paths::get).orElseThrow();
		logger.info("Executable Path: " + executablePath);

		final var command = doc.createElement("Command");
		command.appendChild(doc.createTextNode(executablePath.toString()));
		exec.appendChild(command);

		final var arguments = doc.createElement("Arguments");
		// Quoting keeps a station name containing spaces as a single --station argument.
		arguments.appendChild(doc.createTextNode("--station \"" + station.getName() + "\""));
		exec.appendChild(arguments);

		return doc;
	}

	/**
	 * Queries windows to get the user's signed in SID.
	 * @return The user's signed in SID.
	 * @throws IOException If an error occurs while querying windows.
	 * @throws InterruptedException If interrupted while waiting for the process.
	 */
	public static Result<String, String> getUserId() throws IOException, InterruptedException {
		final var process = new ProcessBuilder("whoami", "/user").start();

		// On timeout a failure is returned and stdout is never read.
		if (!process.waitFor(5, TimeUnit.SECONDS)) {
			final String message = "Failed to get user id: process timed out";
			logger.log(Level.SEVERE, message);
			return Results.failure(message);
		}

		// The exit code is checked before stdout is read, so a failed whoami never reaches the
		// parsing loop.
		if (process.exitValue() != 0) {
			final var output = captureProcessOutput(process);
			final String message = "Failed to get user id. Exit code: " + process.exitValue() + ". stdout: " + output.getKey() + "\n\tstderr: " + output.getValue();
			logger.log(Level.SEVERE, message);
			return Results.failure(message);
		}

		try (final var reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Takes the second whitespace-separated field of the first line containing "S-".
				// If no line matches, the method falls through to the failure below.
				if (line.contains("S-")) {
					return Results.success(line.split("\\s+")[1]);
				}
			}
		}

		return Results.failure("Failed to get user id: no user id found");
	}


	/**
	 * Registers a Numbers Station to broadcast on a set schedule with Windows Task Scheduler.
	 * If the schedule already exists, it will be overwritten.
	 * If the schedule is set to be managed externally, any existing schedule will be removed.
	 * @param settings The Numbers Station settings.
	 * @return A result indicating whether the Numbers Station was registered successfully.
	 */
	public static Result<Boolean, String> registerSchedule(final StationSettings settings) {
		Path tempFile = null;

		try {
			// The same task name is built in registerSchedule, removeSchedule, runSchedule and
			// scheduleExists; all four must agree or the methods act on different tasks.
			final var taskName = "numbers-station-main_" + settings.getName();

			// Check if the task already exists
			var process = new ProcessBuilder("schtasks.exe", "/query", "/tn", taskName).start();

			// Every schtasks call is given 5 seconds. A timeout is returned as a failure before
			// exitValue is read, which would throw on a running process.
			if (!process.waitFor(5, TimeUnit.SECONDS)) {
				final String message = "Failed to query " + taskName + " task: process timed out";
				logger.log(Level.SEVERE, message);
				return Results.failure(message);
			}

			// If the task already exists, delete it
			if (process.exitValue() == 0) {
				process = new ProcessBuilder("schtasks.exe", "/delete", "/f", "/tn", taskName).start();

				if (!process.waitFor(5, TimeUnit.SECONDS)) {
					final String message = "Failed to remove " + taskName + " task: process timed out";
					logger.log(Level.SEVERE, message);
					return Results.failure(message);
				}

				if (process.exitValue() != 0) {
					final var output = captureProcessOutput(process);
					final String message = "Failed to remove " + taskName + " task. Exit code: " + process.exitValue() + ". stdout: " + output.getKey() + "\n\tstderr: " + output.getValue();
					logger.log(Level.SEVERE, message);
					return Results.failure(message);
				}

				logger.info(taskName + " task removed successfully.");
			}

			// If the schedule is set to be managed externally, we don't need to create a new task
			if (settings.getManageScheduleExternally()) {
				return Results.success(true);
			}

			// Get the SID of the user who created the task
			var userIdResult = getUserId();

			if (!userIdResult.hasSuccess()) {
				return Results.failure(userIdResult.getFailure().get());
			}

			String userId = userIdResult.getSuccess().get();

			// Get the XML definition of the schedule
			final var doc = generateScheduleDocument(System.getProperty("user.name"), userId, settings);

			// Convert the document to a string
			final var transformerFactory = TransformerFactory.newInstance();
			final var transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

			final var source = new DOMSource(doc);

			tempFile = Files.createTempFile("task", ".xml");

			// Write the XML declaration by hand, since the transformer omits its own
			try (var fileWriter = Files.newBufferedWriter(tempFile)) {
				fileWriter.write("<?xml version=\"1.0\"?>\n");

				// The transformer will add the rest
				transformer.transform(source, new StreamResult(fileWriter));
			} catch (final IOException | TransformerException e) {
				final String message = "Failed to write schedule to temporary file";
				logger.log(Level.SEVERE, message, e);
				return Results.failure(message);
			}

			// Register the new schedule
			process = new ProcessBuilder(
					"schtasks.exe",
					"/create",
					"/tn",
					taskName,
					"/xml",
					tempFile.toString()
			).start();

			// The temp file has to exist until schtasks has read it; the finally block deletes it
			// only after this wait returns.
			if (!process.waitFor(5, TimeUnit.SECONDS)) {
				final String message = "Failed to register " + taskName + " task: process timed out";
				logger.log(Level.SEVERE, message);
				return Results.failure(message);
			}

			if (process.exitValue() != 0) {
				final String message = "Failed to register " + taskName + " task. Exit code: " + process.exitValue();
				logger.log(Level.SEVERE, message);
				return Results.failure(message);
			}

			logger.info(taskName + " task registered successfully.");
		} catch (final ParserConfigurationException | TransformerException | IOException | InterruptedException e) {
			final String message = "Exception while registering schedule";
			logger.log(Level.SEVERE, message, e);
			return Results.failure(message);
		} finally {
			// Clean up the temporary file
			if (tempFile != null) {
				try {
					// Runs on every exit after the file was created, including early failure
					// returns. A failed delete is only logged and does not change the returned
					// result.
					Files.delete(tempFile);
				} catch (final IOException e) {
					logger.log(Level.SEVERE, "Failed to delete temporary file", e);
				}
			}
		}

		return Results.success(true);
	}

	/**
	 * Removes the schedule for the Numbers Station from Windows Task Scheduler.
	 * If the schedule does not exist, nothing happens.
	 * @param settings The Numbers Station settings.
	 * @return A result indicating whether the Numbers Station was removed successfully.
	 */
	public static Result<Boolean, String> removeSchedule(final StationSettings settings) {
		Path tempFile = null;

		try {
			// A task that does not exist is not an error; the method then returns success without
			// running /delete.
			final var taskName = "numbers-station-main_" + settings.getName();

			// Check if the task exists
			var process = new ProcessBuilder("schtasks.exe", "/query", "/tn", taskName).start();

			if (!process.waitFor(5, TimeUnit.SECONDS)) {
				final String message = "Failed to query " + taskName + " task: process timed out";
				logger.log(Level.SEVERE, message);
				return Results.failure(message);
			}

			// If the task already exists, delete it
			if (process.exitValue() == 0) {
				process = new ProcessBuilder("schtasks.exe", "/delete", "/f", "/tn", taskName).start();

				if (!process.waitFor(5, TimeUnit.SECONDS)) {
					final String message = "Failed to remove " + taskName + " task: process timed out";
					logger.log(Level.SEVERE, message);
					return Results.failure(message);
				}

				if (process.exitValue() != 0) {
					final var output = captureProcessOutput(process);
					final String message = "Failed to remove " + taskName + " task. Exit code: " + process.exitValue() + ". stdout: " + output.getKey() + "\n\tstderr: " + output.getValue();
					logger.log(Level.SEVERE, message);
					return Results.failure(message);
				}

				logger.info(taskName + " task removed successfully.");
			}
		} catch (final IOException | InterruptedException e) {
			final String message = "Exception while registering schedule";
			logger.log(Level.SEVERE, message, e);
			return Results.failure(message);
		} finally {
			// Clean up the temporary file
			if (tempFile != null) {
				try {
					Files.delete(tempFile);
				} catch (final IOException e) {
					logger.log(Level.SEVERE, "Failed to delete temporary file", e);
				}
			}
		}

		return Results.success(true);
	}

	/**
	 * Runs a Numbers Station in Windows Task Scheduler.
	 * @param settings The Numbers Station settings.
	 * @return A result indicating whether the Numbers Station was started successfully.
	 */
	public static Result<Boolean, String> runSchedule(final StationSettings settings) {
		final var taskName = "numbers-station-main_" + settings.getName();
		try {
			// Success means that schtasks.exe ended in time with exit code 0.
			final var process = new ProcessBuilder("schtasks.exe", "/run", "/tn", taskName).start();

			if (!process.waitFor(5, TimeUnit.SECONDS) || process.exitValue() != 0) {
				final String message = "Failed to run " + taskName + " task";
				logger.log(Level.SEVERE, message);
				return Results.failure(message);
			}
		} catch (final IOException | InterruptedException e) {
			final String message = "Failed to run " + taskName + " task";
			logger.log(Level.SEVERE, message, e);
			return Results.failure(message);
		}

		return Results.success(true);
	}

	/**
	 * Checks if the Numbers Station is scheduled in Windows Task Scheduler.
	 * @param settings The Numbers Station settings.
	 * @return A result indicating whether the Numbers Station exists in Windows Task Scheduler.
	 */
	public static Result<Boolean, String> scheduleExists(final StationSettings settings) {
		try {
			final var taskName = "numbers-station-main_" + settings.getName();
			final var process = new ProcessBuilder("schtasks.exe", "/query", "/tn", taskName).start();

			if (!process.waitFor(5, TimeUnit.SECONDS)) {
				final String message = "Failed to query " + taskName + " task: process timed out";
				logger.log(Level.SEVERE, message);
				return Results.failure(message);
			}

			// Any nonzero exit code from /query is reported as "does not exist", not as a failure.
			return Results.success(process.exitValue() == 0);
		} catch (InterruptedException | IOException e) {
			final String message = "Exception while querying schedule";
			logger.log(Level.SEVERE, message, e);
			return Results.failure(message);
		}
	}

	/**
	 * Captures the output of a process.
	 * @param process The process to capture output from.
	 * @return A pair containing the standard output and error output of the process.
	 * @throws IOException If an error occurs while capturing the output.
	 */
	public static Pair<String, String> captureProcessOutput(final Process process) throws IOException {
		// Reads stdout to its end before reading stderr. In this class it is called only after the
		// process has exited.
		final var output = new StringBuilder();
		final var error = new StringBuilder();

		try (var stdInput = new BufferedReader(new InputStreamReader(process.getInputStream())); var stdError = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
			String line;
			while ((line = stdInput.readLine()) != null) {
				output.append(line + "\n");
			}

			while ((line = stdError.readLine()) != null) {
				error.append(line + "\n");
			}
		}

		// Key is stdout and value is stderr; each line ends with "\n", and the strings are empty
		// if there was no output.
		return new Pair<>(output.toString(), error.toString());
	}
}
