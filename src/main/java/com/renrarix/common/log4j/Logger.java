/*
 * Hands a logging event to the appenders of this logger and of each ancestor in turn, stopping
 * after the first category whose additivity is off. When no appender anywhere received the event,
 * the repository is asked to emit its no-appender warning.
 */
package com.renrarix.common.log4j;

import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.spi.LoggingEvent;


public class Logger extends org.apache.log4j.Logger {
    protected Logger(String name) {
        super(name);
    }

    public void callAppenders(LoggingEvent event) {
        // Counts every appender called along the chain; zero means none was found.
        int writes = 0;
        Category cat = this;

        while (cat != null) {
            Enumeration enumeration = cat.getAllAppenders();
            Appender appender = null;

            while (enumeration.hasMoreElements()) {
                appender = (Appender) enumeration.nextElement();
                appender.doAppend(event);
                writes++;
            }

            if (!cat.getAdditivity()) {
                break;
            }

            cat = cat.getParent();
        }

        if (0 == writes) {
            repository.emitNoAppenderWarning(this);
        }
    }
}
