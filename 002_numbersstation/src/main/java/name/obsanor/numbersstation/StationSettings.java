/*
 * Holds one station's configuration: message size and grouping, delivery method, credentials,
 * prefixes and schedule. The station name maps to a directory under Main's config path.
 * generateMessage draws random digit messages that avoid the configured prefixes and splits them
 * into groups. nextSendTime derives the next local send time from scheduleStart and the period.
 * The static helpers build a name-only instance to remove or detect a station's directory and its
 * OS schedule, choosing WindowsScheduler or LinuxScheduler from the os.name property.
 */
package name.obsanor.numbersstation;

import com.leakyabstractions.result.api.Result;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StationSettings {
	public enum MessageMethod {
		EXTERNAL_PROGRAM,
		SFTP,
		WORDPRESS,
	}
	
	/**
	 * Chooses which branch nextSendTime takes.
	 */
	public enum MessagePeriod {
		DAILY,
		WEEKLY,
		MONTHLY,
	}
	
	private static final Logger logger = Logger.getLogger(Main.class.getName());
	
	private String address;
	
	private int digitsPerGroup;
	
	private String externalProgramCommand;
	
	private Duration externalProgramTimeout;
	
	private boolean manageScheduleExternally;
	
	private int messageLength;
	
	private MessageMethod messageMethod;
	
	private MessagePeriod messagePeriod;
	
	/**
	 * Also keys the station's directory (see stationPath) and the schedule that the schedulers
	 * look up.
	 */
	private String name;
	
	private String password;
	
	/**
	 * generateMessage rejects any message that starts with one of these.
	 */
	private ArrayList<String> prefixes;
	
	/**
	 * nextSendTime uses only its day of week, day of month and time of day, seen in the system
	 * zone.
	 */
	private ZonedDateTime scheduleStart;
	
	private String username;
	
	/**
	 * Leaves name null, and it must be set before stationPath or deleteDir is used, since encoding
	 * a null name throws.
	 */
	public StationSettings() {
		prefixes = new ArrayList<String>();
		digitsPerGroup = 4;
		messageLength = 100;
		externalProgramTimeout = Duration.ofSeconds(5);
		messageMethod = MessageMethod.SFTP;
		messagePeriod = MessagePeriod.DAILY;
		scheduleStart = ZonedDateTime.now();
	}
	
	public StationSettings(String newName) {
		name = newName;
		prefixes = new ArrayList<String>();
		digitsPerGroup = 4;
		externalProgramTimeout = Duration.ofSeconds(5);
		messageLength = 100;
		messageMethod = MessageMethod.SFTP;
		messagePeriod = MessagePeriod.DAILY;
		scheduleStart = ZonedDateTime.now();
	}
	
	public static void deleteStationData(String stationName) throws IOException {
		// A name-only instance is enough to derive the directory and to identify the schedule.
		StationSettings temp = new StationSettings(stationName);
		
		temp.deleteDir();
		
		// The OS is detected from substrings of os.name. Other systems are only logged, so the
		// directory is still removed but no schedule is touched.
		String osName = System.getProperty("os.name").toLowerCase();
		
		if (osName.contains("win")) {
			WindowsScheduler.removeSchedule(temp);
		} else if (osName.contains("nix") || osName.contains("nux") || osName.contains("aix")) {
			LinuxScheduler.removeSchedule(temp);
		} else {
			logger.log(Level.SEVERE, "Unsupported OS " + osName);
		}
	}
	
	public static boolean stationDataExists(String stationName) {
		StationSettings temp = new StationSettings(stationName);
		
		// An existing directory is enough. The scheduler is asked only when there is none.
		if (Files.exists(temp.stationPath())) {
			return true;
		}
		
		String osName = System.getProperty("os.name").toLowerCase();
		
		if (osName.contains("win")) {
			Result<Boolean, String> result = WindowsScheduler.scheduleExists(temp);
			
			// A failed query, like an unsupported OS, counts as no data.
			if (result.hasSuccess()) {
				return result.getSuccess().get();
			}
		} else if (osName.contains("nix") || osName.contains("nux") || osName.contains("aix")) {
			Result<Boolean, String> result = LinuxScheduler.scheduleExists(temp);
			
			if (result.hasSuccess()) {
				return result.getSuccess().get();
			}
		} else {
			logger.log(Level.SEVERE, "Unsupported OS " + osName);
		}
		
		return false;
	}
	
	/**
	 * Non-static, so each instance belongs to a StationSettings object. generateMessage creates it
	 * with this as the enclosing instance.
	 */
	public class MessageGenerationException extends Exception {
		public MessageGenerationException(String message) {
			super(message);
		}
	}
	
	/**
	 * Deletes depth-first: files in visitFile, then each directory in postVisitDirectory once its
	 * entries are gone. A missing directory is a no-op, and the first failing delete throws and
	 * leaves the rest in place.
	 */
	public void deleteDir() throws IOException {
		if (!Files.exists(stationPath())) {
			return;
		}
		
		Files.walkFileTree(stationPath(), new SimpleFileVisitor<Path> () {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.delete(file);
				
				return FileVisitResult.CONTINUE;
			}
			
			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
				Files.delete(dir);
				
				return FileVisitResult.CONTINUE;
			}
		});
	}
	
	public Path nextMessagePath() {
		// The next message file sits inside the station's own directory.
		return stationPath().resolve("next-message.txt");
	}
	
	public Path stationPath() {
		String stationDirName = null;
		
		try {
			// Encoding keeps the name to a single path segment: "My Station/1" becomes
			// "My+Station%2F1", and "." or ".." become "%2E" or "%2E%2E".
			stationDirName = URLEncoder.encode(name, "UTF-8");
			if (stationDirName.matches("\\.+")) {
				stationDirName = stationDirName.replace(".", "%2E");
			}
		} catch (UnsupportedEncodingException e) {
			// Not possible with UTF-8
		}
		
		// One directory per station, directly under Main's config path.
		return Main.getConfigPath().resolve(stationDirName);
	}
	
	public String generateMessage(int generationAttempts) throws MessageGenerationException {
		SecureRandom random = new SecureRandom();
		StringBuilder messageBuilder = new StringBuilder();
		// Each draw uses one attempt. With generationAttempts 3 and every draw colliding, the
		// third draw throws, and a value of 0 or less throws on the first collision. An empty
		// prefix matches every message, so it always ends in the exception.
		int attemptsLeft = generationAttempts;
		boolean noPrefixCollisions = false;
		
		while (!noPrefixCollisions) {
			messageBuilder = new StringBuilder();
			for (int i = 0; i < messageLength; i++) {
				messageBuilder.append(random.nextInt(10));
			}
			
			String message = messageBuilder.toString();
			boolean prefixCollision = false;
			
			for (String prefix : prefixes) {
				if (message.startsWith(prefix)) {
					prefixCollision = true;
				}
			}
			
			if (!prefixCollision) {
				noPrefixCollisions = true;
			}
			
			attemptsLeft--;
			
			if (prefixCollision && attemptsLeft <= 0) {
				throw new MessageGenerationException("Failed " + generationAttempts + " attempts to generate message without matching prefixes. Ensure prefixes are valid.");
			}
		}
		
		// The builder still holds the last draw, which is the one that passed the prefix check.
		String messageNoSpaces = messageBuilder.toString();
		StringBuilder messageFormattedBuilder = new StringBuilder();
		
		for (int i = 0; i < messageNoSpaces.length(); i++) {
			// A space goes before every index that is a multiple of digitsPerGroup, so 10 digits
			// in groups of 4 give "1234 5678 90". digitsPerGroup must be above zero because it is
			// used as a modulus.
			if (i > 0 && (i % digitsPerGroup) == 0) {
				messageFormattedBuilder.append(" ");
			}
			
			messageFormattedBuilder.append(messageNoSpaces.charAt(i));
		}
		
		return messageFormattedBuilder.toString();
	}
	
	public LocalDateTime nextSendTime() throws StationSettingsException {
		// Both parts are in the system zone, so the returned times are local wall-clock times.
		LocalDate startDate = scheduleStart.withZoneSameInstant(ZoneId.systemDefault()).toLocalDate();
		LocalTime startTime = scheduleStart.withZoneSameInstant(ZoneId.systemDefault()).toLocalTime();
		
		switch (messagePeriod) {
		case DAILY:
			// A start time equal to now counts as passed, so the send moves to tomorrow.
			if (LocalTime.now().isBefore(startTime)) {
				return LocalDate.now().atTime(startTime);
			} else {
				return LocalDate.now().plusDays(1).atTime(startTime);
			}
		case WEEKLY:
			// Uses ISO weekday numbers, Monday 1 to Sunday 7. With start Wednesday (3) and today
			// Monday (1) the send is 2 days ahead. With today Friday (5) the difference is -2, so
			// 7 - 2 = 5 days later, the next Wednesday.
			int weekdayDifference = startDate.getDayOfWeek().getValue() - LocalDate.now().getDayOfWeek().getValue();
			
			if (weekdayDifference > 0) {
				return LocalDate.now().plusDays(weekdayDifference).atTime(startTime);
			} else if (weekdayDifference == 0) {
				if (LocalTime.now().isBefore(startTime)) {
					return LocalDate.now().atTime(startTime);
				} else {
					return LocalDate.now().plusWeeks(1).atTime(startTime);
				}
			} else {
				return LocalDate.now().plusDays(7 + weekdayDifference).atTime(startTime);
			}
		case MONTHLY:
			// Start day 20, today 15: 5 days ahead. Today 25 March: -5, so 20 March plus a month
			// gives 20 April.
			int monthdayDifference = startDate.getDayOfMonth() - LocalDate.now().getDayOfMonth();
			
			if (monthdayDifference > 0) {
				return LocalDate.now().plusDays(monthdayDifference).atTime(startTime);
			} else if (monthdayDifference == 0) {
				if (LocalTime.now().isBefore(startTime)) {
					return LocalDate.now().atTime(startTime);
				} else {
					return LocalDate.now().plusMonths(1).atTime(startTime);
				}
			} else {
				// The start day lies before today, so it exists in this month. plusMonths clamps
				// to the month's end, so start day 30 and today 31 January give the last day of
				// February.
				return LocalDate.now().withDayOfMonth(startDate.getDayOfMonth()).plusMonths(1).atTime(startTime);
			}
		default:
			// Reached only by a period not named in the cases above.
			throw new StationSettingsException("Invalid period value: " + messagePeriod);
		}
	}
	
	public static class StationSettingsException extends Exception {
		public StationSettingsException(String message) {
			super(message);
		}
	}
	
	public String getAddress() {
		return address;
	}
	
	public void setAddress(String newAddress) {
		address = newAddress;
	}
	
	public int getDigitsPerGroup() {
		return digitsPerGroup;
	}
	
	public void setDigitsPerGroup(int newDigitsPerGroup) {
		digitsPerGroup = newDigitsPerGroup;
	}
	
	public String getExternalProgramCommand() {
		return externalProgramCommand;
	}
	
	public void setExternalProgramCommand(String newExternalProgramCommand) {
		externalProgramCommand = newExternalProgramCommand;
	}
	
	public Duration getExternalProgramTimeout() {
		return externalProgramTimeout;
	}
	
	public void setExternalProgramTimeout(Duration newExternalProgramTimeout) {
		externalProgramTimeout = newExternalProgramTimeout;
	}
	
	public boolean getManageScheduleExternally() {
		return manageScheduleExternally;
	}
	
	public void setManageScheduleExternally(boolean newManageScheduleExternally) {
		manageScheduleExternally = newManageScheduleExternally;
	}
	
	public int getMessageLength() {
		return messageLength;
	}
	
	public void setMessageLength(int newMessageLength) {
		messageLength = newMessageLength;
	}
	
	public MessageMethod getMessageMethod() {
		return messageMethod;
	}
	
	public void setMessageMethod(MessageMethod newMessageMethod) {
		messageMethod = newMessageMethod;
	}
	
	public MessagePeriod getMessagePeriod() {
		return messagePeriod;
	}
	
	public void setMessagePeriod(MessagePeriod newMessagePeriod) {
		messagePeriod = newMessagePeriod;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String newName) {
		name = newName;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String newPassword) {
		password = newPassword;
	}
	
	public ArrayList<String> getPrefixes() {
		// Returns the live list, so a caller's edits change these settings. A null list is first
		// replaced by an empty one.
		if (prefixes == null) {
			prefixes = new ArrayList<String>();
		}
		
		return prefixes;
	}
	
	public ZonedDateTime getScheduleStart() {
		return scheduleStart;
	}
	
	public void setScheduleStart(ZonedDateTime newScheduleStart) {
		scheduleStart = newScheduleStart;
	}
	
	public String getUsername() {
		return username;
	}
	
	public void setUsername(String newUsername) {
		username = newUsername;
	}
	
	@Override
	public String toString() {
		// Also the text the station list's delete prompt shows, and null when the station is
		// unnamed.
		return name;
	}
}
