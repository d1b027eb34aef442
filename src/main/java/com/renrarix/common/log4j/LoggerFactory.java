/*
 * Log4j logger factory that builds this package's Logger for each requested name.
 */
package com.renrarix.common.log4j;


public class LoggerFactory implements org.apache.log4j.spi.LoggerFactory {
  public LoggerFactory() {
  }
  
  @Override
  public Logger makeNewLoggerInstance(String name) {
    return new Logger(name);
  }
}
