/*
 * Holds the application-wide settings, namely the station list, the selected station name, the
 * message generation attempts and the username, and maps them with Jackson to an XML file in the
 * config directory. load reads that file, or on first run writes a default instance to it, and
 * wraps the outcome in a Result so the caller decides how to react to a failure. save writes the
 * current state back; MainController calls it each time the shown station changes. Stations are
 * held in a live list, so edits made through getStations are kept by the next save.
 */
package name.obsanor.numbersstation;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.leakyabstractions.result.api.Result;
import com.leakyabstractions.result.core.Results;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MainSettings
{
    private static final Logger logger = Logger.getLogger(Main.class.getName());

    private int digitsPerGroup;
    private int messageGenerationAttempts;
    private String username;
    private String selectedStationName;
    private ArrayList<StationSettings> stations = new ArrayList<StationSettings>();


    /**
     * The default instance, also the starting point Jackson fills from the file: one station named
     * Station 1 and 5 generation attempts.
     */
    public MainSettings()
    {
        stations.add(new StationSettings("Station 1"));
        messageGenerationAttempts = 5;
    }

    public static Path getSettingsFilePath()
    {
        return Main.getConfigPath().resolve("main-settings.xml");
    }

    /**
     * Returns the live list, not a copy; changes to it go to disk with the next save call.
     */
    public ArrayList<StationSettings> getStations()
    {
        return stations;
    }

    public int getMessageGenerationAttempts()
    {
        return messageGenerationAttempts;
    }

    public void setMessageGenerationAttempts(int messageGenerationAttempts)
    {
        this.messageGenerationAttempts = messageGenerationAttempts;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getSelectedStationName()
    {
        return selectedStationName;
    }

    public void setSelectedStationName(String selectedStationName)
    {
        this.selectedStationName = selectedStationName;
    }


    /**
     * Creates the config directory if needed. Jackson parse errors are IOExceptions, so malformed
     * XML also returns a failure result instead of throwing.
     */
    public static Result<MainSettings, Exception> load()
    {
        MainSettings settings;
        XmlMapper xmlMapper = new XmlMapper();
        xmlMapper.registerModule(new JavaTimeModule());
        Path filePath = getSettingsFilePath();
        Path directoryPath = filePath.getParent();

        try {
            if (Files.exists(directoryPath) == false) {
                Files.createDirectories(directoryPath);
            }
            if (Files.exists(filePath) == false) {
                settings = new MainSettings();
                xmlMapper.writeValue(new File(filePath.toString()), settings);
            } else {
                settings = xmlMapper.readValue(new File(filePath.toString()), MainSettings.class);
                // Sanitize the settings
                for (StationSettings station : settings.getStations()) {
                    // A stored digits-per-group of 0 becomes 4 in memory only; the file stays
                    // unchanged until the next save.
                    if (station.getDigitsPerGroup() == 0) {
                        station.setDigitsPerGroup(4);
                    }
                }
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to load settings from " + filePath.toString(), e);
            return Results.failure(e);
        }

        return Results.success(settings);
    }


    public void save()
    {
        XmlMapper xmlMapper = new XmlMapper();
        xmlMapper.registerModule(new JavaTimeModule());
        // Dates and durations are written as text instead of numeric timestamps, and the output is
        // indented.
        xmlMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        xmlMapper.configure(SerializationFeature.WRITE_DURATIONS_AS_TIMESTAMPS, false);
        xmlMapper.enable(SerializationFeature.INDENT_OUTPUT);

        try {
            Path filePath = getSettingsFilePath();
            Path directoryPath = filePath.getParent();
            if (Files.exists(directoryPath) == false) {
                Files.createDirectories(directoryPath);
            }
            xmlMapper.writeValue(new File(filePath.toString()), this);
            logger.info("Settings saved to " + filePath.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
