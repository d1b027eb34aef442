/*
 * Tests the project's log4j additions: DailyAndSizeRollingFileAppender, which writes numbered
 * files into a directory named after the day; DateRollingFileAppender, which renames a full file
 * with the date; and a Logger and LoggerFactory used inside a log4j hierarchy. configure builds a
 * configuration with one message per line and a small MaxFileSize, so files roll after a few
 * lines. tearDown resets log4j so no appender outlives its test.
 */
package com.renrarix.common.log4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrarix.common.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.RootLogger;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Log4jTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		LogManager.resetConfiguration();
	}

	/**
	 * more holds extra keys and values in alternating order. Each call resets log4j before
	 * applying the new properties, so an appender from an earlier call is closed first.
	 */
	private File configure(String appenderClass, String maxFileSize, String... more) {
		File file = new File(tmp.getRoot(), "app.log");
		Properties p = new Properties();
		p.setProperty("log4j.rootLogger", "INFO, R");
		p.setProperty("log4j.appender.R", appenderClass);
		p.setProperty("log4j.appender.R.File", file.getPath());
		p.setProperty("log4j.appender.R.MaxFileSize", maxFileSize);
		p.setProperty("log4j.appender.R.MaxBackupIndex", "3");
		p.setProperty("log4j.appender.R.layout", PatternLayout.class.getName());
		// %m%n writes only the message and a line separator, which keeps byte counts easy to work
		// out.
		p.setProperty("log4j.appender.R.layout.ConversionPattern", "%m%n");
		for (int i = 0; i < more.length; i += 2) {
			p.setProperty(more[i], more[i + 1]);
		}
		LogManager.resetConfiguration();
		PropertyConfigurator.configure(p);
		return file;
	}

	/** Logs count lines of 9 bytes each ("line0001\n"...), numbered from first. */
	private static void log(int first, int count) {
		org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("roll");
		for (int i = first; i < first + count; i++) {
			logger.info(String.format("line%04d", i));
		}
	}

	private static String read(File dir, String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void dailyAndSizeRollingWritesNumberedFilesInADirectoryPerDay() throws Exception {
		// Ten 9-byte lines reach the 90-byte limit. The appender then moves on to the next
		// numbered file in today's directory, which stays empty so far.
		configure(DailyAndSizeRollingFileAppender.class.getName(), "90", "log4j.appender.R.MaxRollOverTimes", "2");
		File day = new File(tmp.getRoot(), StringUtil.getDateString());
		log(1, 10);
		assertEquals("", read(day, "app.log.1.2"));
		assertTrue(read(day, "app.log.1.1").startsWith("line0001\n") && read(day, "app.log.1.1").endsWith("line0010\n"));

		// 1.2, 1.3, then 2.1 (deleting 1.1), 2.2 (deleting 1.2), 2.3 (deleting 1.3), then back to
		// 1.1, emptied (deleting 2.1), and 1.2 (deleting 2.2)
		log(11, 60);
		assertEquals("line0061\nline0062\n", read(day, "app.log.1.1").substring(0, 18));
		assertEquals("", read(day, "app.log.1.2"));
		assertTrue(read(day, "app.log.2.3").startsWith("line0051\n"));
		assertFalse(new File(day, "app.log.2.1").exists() || new File(day, "app.log.2.2").exists());
		assertFalse(new File(day, "app.log.1.3").exists());

		// a new appender continues from the newest file, and still rolls at MaxFileSize
		Thread.sleep(1100);
		log(71, 1);
		configure(DailyAndSizeRollingFileAppender.class.getName(), "90", "log4j.appender.R.MaxRollOverTimes", "2");
		log(72, 2);
		assertTrue(read(day, "app.log.1.2").startsWith("line0071\nline0072\nline0073\n"));
		log(74, 8);
		assertTrue(read(day, "app.log.1.3").startsWith("line0081\n"));

		// on a new day the appender moves into that day's directory
		DailyAndSizeRollingFileAppender appender = (DailyAndSizeRollingFileAppender) LogManager.getRootLogger()
				.getAppender("R");
		Field today = DailyAndSizeRollingFileAppender.class.getDeclaredField("today");
		today.setAccessible(true);
		// today holds the date whose directory the appender writes into. Setting it to a past date
		// and reopening the appender makes it behave as if it had started on another day.
		today.set(appender, "20000101");
		appender.setFile(new File(tmp.getRoot(), "app.log").getPath());
		appender.activateOptions();
		// Reopening keeps the numbering at 1.3 but creates that file under the past day's
		// directory.
		assertTrue(new File(tmp.getRoot(), "20000101/app.log.1.3").exists());
		log(90, 1);
		assertEquals("", read(new File(tmp.getRoot(), "20000101"), "app.log.1.3"));
		assertTrue(read(day, "app.log.1.1").startsWith("line0061\n") && read(day, "app.log.1.1").endsWith("line0090\n"));
	}

	@Test
	public void dailyAndSizeRollingStartsPastAFullFileAndTakesABareFileName() throws Exception {
		File day = new File(tmp.getRoot(), StringUtil.getDateString());
		day.mkdirs();
		// A 100-byte file, already over MaxFileSize, sits at the last index of round 1. So the
		// first write starts round 2 at 2.1 instead of appending to it.
		Files.write(new File(day, "app.log.1.3").toPath(), new byte[100]);
		configure(DailyAndSizeRollingFileAppender.class.getName(), "90", "log4j.appender.R.MaxRollOverTimes", "2");
		log(1, 1);
		assertEquals("line0001\n", read(day, "app.log.2.1"));

		DailyAndSizeRollingFileAppender appender = new DailyAndSizeRollingFileAppender();
		appender.setLayout(new PatternLayout("%m%n"));
		// A bare file name has no directory part. The day string is then prefixed to the name
		// itself, and the file lands in the working directory, which is why it is deleted in
		// finally.
		appender.setFile("bare-name-test.log");
		File written = new File(StringUtil.getDateString() + "bare-name-test.log.1.1");
		try {
			appender.activateOptions();
			assertTrue(written.exists());
		} finally {
			appender.close();
			written.delete();
		}
	}

	@Test
	public void dateRollingRenamesTheFullFileWithTheDate() throws Exception {
		File file = configure(DateRollingFileAppender.class.getName(), "90");
		// Backup names are the file name, an underscore, today's date and a number.
		String backup = "app.log_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".";
		log(1, 45);
		assertTrue(read(tmp.getRoot(), backup + "1").startsWith("line0031\n"));
		assertTrue(read(tmp.getRoot(), backup + "2").startsWith("line0021\n"));
		assertTrue(read(tmp.getRoot(), backup + "3").startsWith("line0011\n"));
		assertFalse(new File(tmp.getRoot(), backup + "4").exists());
		assertEquals("line0041\nline0042\nline0043\nline0044\nline0045\n", read(tmp.getRoot(), "app.log"));
		assertTrue(file.exists());

		// a MaxFileSize above log4j's default of 10MB holds
		configure(DateRollingFileAppender.class.getName(), "20MB");
		// Eleven one-megabyte messages, more than 10 MB in all, must all stay in the live file
		// under a 20MB limit.
		char[] megabyte = new char[1024 * 1024];
		Arrays.fill(megabyte, 'x');
		for (int i = 0; i < 11; i++) {
			org.apache.log4j.Logger.getLogger("roll").info(new String(megabyte));
		}
		assertTrue(file.length() > 11 * megabyte.length);
	}

	@Test
	public void loggerWritesToEveryAppenderUpTheHierarchy() throws Exception {
		// getLogger with the project's factory yields the project's Logger type.
		assertTrue(Logger.getLogger("made", new LoggerFactory()) instanceof Logger);

		// a hierarchy of its own, so that log4j's one no-appender warning is still to be given
		Hierarchy hierarchy = new Hierarchy(new RootLogger(Level.INFO));
		Properties p = new Properties();
		// loggerFactory makes the configurator create the project's Logger for each logger it
		// names.
		p.setProperty("log4j.loggerFactory", LoggerFactory.class.getName());
		p.setProperty("log4j.logger.p.child", "INFO");
		p.setProperty("log4j.logger.iso", "INFO");
		// With additivity off, iso and silent do not pass their events up to the root.
		p.setProperty("log4j.additivity.iso", "false");
		p.setProperty("log4j.logger.silent", "INFO");
		p.setProperty("log4j.additivity.silent", "false");
		new PropertyConfigurator().doConfigure(p, hierarchy);
		org.apache.log4j.Logger child = hierarchy.getLogger("p.child");
		org.apache.log4j.Logger iso = hierarchy.getLogger("iso");
		org.apache.log4j.Logger silent = hierarchy.getLogger("silent");
		assertTrue(child instanceof Logger && iso instanceof Logger && silent instanceof Logger);

		StringWriter root = new StringWriter();
		StringWriter parent = new StringWriter();
		StringWriter isolated = new StringWriter();
		// Appenders go on the root, on p (the parent of p.child), and on iso; silent gets none.
		hierarchy.getRootLogger().addAppender(new WriterAppender(new PatternLayout("root:%m%n"), root));
		hierarchy.getLogger("p").addAppender(new WriterAppender(new PatternLayout("p:%m%n"), parent));
		iso.addAppender(new WriterAppender(new PatternLayout("iso:%m%n"), isolated));

		PrintStream err = System.err;
		ByteArrayOutputStream warnings = new ByteArrayOutputStream();
		// log4j prints its no-appender warning to System.err, so the stream is captured here and
		// put back in finally.
		System.setErr(new PrintStream(warnings, true));
		try {
			child.info("one");
			iso.info("two");
			// Up to this point each logger had an appender to reach, so no warning has been
			// printed yet.
			assertEquals("", warnings.toString());
			silent.info("three");
		} finally {
			System.setErr(err);
		}
		// p.child's event reaches both p and the root, each with its own layout, while iso's event
		// reaches only its own appender.
		assertEquals("p:one\n", parent.toString());
		assertEquals("root:one\n", root.toString());
		assertEquals("iso:two\n", isolated.toString());
		// silent has no appender and does not pass events up, so log4j's warning names it.
		assertTrue(warnings.toString(), warnings.toString().contains("No appenders could be found for logger (silent)"));
	}
}
