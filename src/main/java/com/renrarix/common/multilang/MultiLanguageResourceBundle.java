package com.renrarix.common.multilang;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * 多语言资源: the messages of MultiLanguageResource.properties beside this class, in the default
 * locale, with {0}, {1}... filled from the arguments.
 */
public class MultiLanguageResourceBundle {

	private static final MultiLanguageResourceBundle instance = new MultiLanguageResourceBundle();

	/**
	 * The bundle is loaded when the class initializes, in the default locale. An unknown key makes
	 * getString throw MissingResourceException.
	 */
	private final ResourceBundle bundle = ResourceBundle
			.getBundle("com.renrarix.common.multilang.MultiLanguageResource");

	private MultiLanguageResourceBundle() {
	}

	public static MultiLanguageResourceBundle getInstance() {
		return instance;
	}

	public String getString(String key) {
		return bundle.getString(key);
	}

	public String getString(String key, String[] args) {
		// MessageFormat treats single quotes as escapes, so a literal quote in a message must be
		// doubled.
		return MessageFormat.format(bundle.getString(key), (Object[]) args);
	}
}
