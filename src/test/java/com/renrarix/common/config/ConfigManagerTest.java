/*
 * Checks how ConfigManager finds configuration files: read from a root path on disk, or, in a web
 * app, read through a ServletContext. Both tests work on ConfigManager's static state. For that
 * reason the second test sets servletContext and isWebApp by reflection before it starts, instead
 * of depending on what ran earlier.
 */
package com.renrarix.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.servlet.ServletContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Passes only if call throws and the exception's message equals message exactly. The
	 * AssertionError from fail is an Error, not an Exception, so it escapes the catch and the test
	 * fails.
	 */
	private static void assertRefused(String message, Callable<?> call) {
		try {
			call.call();
			fail(message);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void readsFilesUnderTheRootPath() throws Exception {
		Files.write(tmp.newFile("a.properties").toPath(), "key=value\n".getBytes());
		tmp.newFolder("dir");
		ConfigManager.setRootPath(tmp.getRoot().getPath());
		// The refusal messages carry the full path, so the expected text is built from the same
		// root plus the separator.
		String root = tmp.getRoot().getPath() + File.separator;

		try (InputStream in = ConfigManager.getInputStream("a.properties")) {
			assertEquals('k', in.read());
		}
		assertEquals("value", ConfigManager.loadProperties("a.properties").getProperty("key"));
		assertRefused("file " + root + "missing.properties is not exist!", () -> ConfigManager.loadProperties("missing.properties"));
		assertRefused("file " + root + "dir is Directory!", () -> ConfigManager.getInputStream("dir"));
		// An empty file name is refused with the same message as a null one.
		assertRefused("parameter[fileName] is null!", () -> ConfigManager.getInputStream(""));
	}

	@Test
	public void readsThroughTheServletContextInAWebApp() throws Exception {
		// back to the state the class starts in: a web app whose context is not set yet
		Field context = ConfigManager.class.getDeclaredField("servletContext");
		context.setAccessible(true);
		// The fields are static, so null is passed as the target object.
		context.set(null, null);
		Field isWebApp = ConfigManager.class.getDeclaredField("isWebApp");
		isWebApp.setAccessible(true);
		isWebApp.set(null, true);
		assertRefused("WebApp! Please setServletContext first!", () -> ConfigManager.getInputStream("web.properties"));

		ServletContext servletContext = mock(ServletContext.class);
		// The resource is looked up with a leading slash, the context-relative form that
		// getResourceAsStream takes.
		when(servletContext.getResourceAsStream("/web.properties")).thenReturn(new ByteArrayInputStream("web=yes".getBytes()));
		ConfigManager.setServletContext(servletContext);
		assertEquals("yes", ConfigManager.loadProperties("web.properties").getProperty("web"));
		// A null context is refused. The lambda returns null only because a Callable must return a
		// value.
		assertRefused("context is NULL", () -> {
			ConfigManager.setServletContext(null);
			return null;
		});
	}
}
