/*
 * Turns each log record into one line of local time, level name and message, followed by the
 * printed stack trace when the record carries a throwable.
 */
package name.obsanor.numbersstation;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats main.log entries: local time, level and message on one line, then the stack trace of a
 * thrown exception, if any.
 */
public class CustomFormatter extends Formatter {
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    @Override
    public String format(LogRecord record) {
        StringBuilder builder = new StringBuilder();
        // The record's instant is shown in the system zone to whole seconds, with no offset.
        builder.append(LocalDateTime.ofInstant(record.getInstant(), ZoneId.systemDefault()).format(dateFormatter));
        builder.append(" ").append(record.getLevel().getName());
        // formatMessage fills in the record's parameters before the line separator ends the entry.
        builder.append(": ").append(formatMessage(record)).append(System.lineSeparator());

        if (record.getThrown() != null) {
            StringWriter stackTrace = new StringWriter();
            // The printed trace brings its own line breaks, so none is appended after it.
            record.getThrown().printStackTrace(new PrintWriter(stackTrace));
            builder.append(stackTrace);
        }

        return builder.toString();
    }
}
