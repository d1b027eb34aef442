/*
 * Resolves configuration files by name, either as servlet-context resources or as files under a
 * root directory, and loads them into Properties. Static state shared by all callers picks the
 * mode: setServletContext selects web-app lookup, setRootPath selects file-system lookup, and
 * whichever was called last wins. getInputStream does the lookup, and loadProperties reads that
 * stream, closes it, prints the entries to standard output and returns them.
 */
package com.renrarix.common.config;

import com.renrarix.common.util.ExceptionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;

public class ConfigManager {

	/**
	 * Starts in web-app mode, so getInputStream fails until setServletContext or setRootPath has
	 * been called.
	 */
	private static boolean isWebApp = true;
	/**
	 * Read only in file-system mode, which setRootPath turns on after replacing this default.
	 */
	private static String rootPath = System.getProperty("user.dir");
	private static ServletContext servletContext = null;

	public static void setServletContext(ServletContext context) {
		if (null == context) {
			throw new IllegalArgumentException("context is NULL");
		}
		servletContext = context;
		isWebApp = true;
	}

	public static void setRootPath(String newRootPath) {
		if (null == newRootPath) {
			throw new IllegalArgumentException("newRootPath is NULL");
		}
		rootPath = newRootPath;
		// Appends the separator so names can be joined directly, e.g. "/etc/app" plus
		// "db.properties" becomes "/etc/app/db.properties" where the separator is "/".
		if (!rootPath.endsWith(System.getProperty("file.separator"))) {
			rootPath = rootPath + System.getProperty("file.separator");
		}
		isWebApp = false;
	}

	public static InputStream getInputStream(String fileName) {
		if (null == fileName || 0 == fileName.length()) {
			throw new IllegalArgumentException("parameter[fileName] is null!");
		}
		if (isWebApp) {
			if (null == servletContext) {
				throw new RuntimeException(
						"WebApp! Please setServletContext first!");
			}

			// Servlet resource paths are rooted at the context, so "db.properties" becomes
			// "/db.properties".
			if (!fileName.startsWith("/")) {
				fileName = "/" + fileName;
			}
			return servletContext.getResourceAsStream(fileName);
		} else {
			final String fullPath = rootPath + fileName;
			final File file = new File(fullPath);
			if (!file.exists()) {
				throw new RuntimeException("file " + fullPath
						+ " is not exist!");
			}
			if (file.isDirectory()) {
				throw new RuntimeException("file " + fullPath
						+ " is Directory!");
			}
			FileInputStream is = null;
			try {
				is = new FileInputStream(file);
			} catch (Exception e) {
				ExceptionUtil.throwActualException(e);
			}
			return is;
		}
	}

	public static Properties loadProperties(String fileName) {
		if (null == fileName || 0 == fileName.length()) {
			throw new IllegalArgumentException("parameter[fileName] is null!");
		}
		final InputStream is = getInputStream(fileName);
		final Properties props = new Properties();
		try {
			// A missing web resource gives a null stream, which load rejects, so it is reported
			// through the catch below.
			props.load(is);
		} catch (Exception e) {
			System.out.println("load file " + fileName + " failed!"
					+ e.getMessage());
			e.printStackTrace();
			throw new RuntimeException("load file " + fileName + " failed!"
					+ e.getMessage());
		} finally {
			if (null != is) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		System.out.println("------------ config[" + fileName + "]-------------");
		props.list(System.out);
		return props;
	}

	/**
	 * Only static members are used, so the class is never instantiated.
	 */
	private ConfigManager() {

	}
}
