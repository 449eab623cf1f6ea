/*
 * Parses the command line with Apache Commons CLI into a help flag, a version flag and an optional
 * station name, kept for later queries. Parsing happens once, in the constructor. A ParseException
 * is stored instead of thrown; both flags then stay false and the station name stays null, so
 * callers check getParseException first.
 */
package name.obsanor.numbersstation;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class MainParsedArguments {

    private boolean helpFlag = false;
    private HelpFormatter formatter;
    private Options options;
    private ParseException parseException = null;
    private String stationName;
    private boolean versionFlag = false;


    public MainParsedArguments(String[] args) {

        this.options = new Options();
        Option help = new Option("h", "help", false, "Show help");
        options.addOption(help);
        Option version = new Option("v", "version", false, "Show version");
        options.addOption(version);
        // Takes one argument, shown as station-name in the help text; getStationName returns null
        // when -s is not given.
        Option station = new Option("s", "station", true, "Specify station name");
        station.setArgName("station-name");
        options.addOption(station);

        CommandLineParser parser = new DefaultParser();
        formatter = new HelpFormatter();
        CommandLine cmd;

        try {
            cmd = parser.parse(options, args);
            helpFlag = cmd.hasOption("help");
            versionFlag = cmd.hasOption("version");
            stationName = cmd.getOptionValue("station");
        } catch (ParseException e) {
            parseException = e;
        }

    }

    public boolean getHelpFlag()
    {
        return helpFlag;
    }

    public ParseException getParseException()
    {
        return parseException;
    }

    public String getStationName()
    {
        return stationName;
    }

    public boolean getVersionFlag()
    {
        return versionFlag;
    }

    public void printHelp()
    {
        // Prints usage for all three options to standard output under the command name
        // numbers-station.
        formatter.printHelp("numbers-station", options);
    }
}
