/*
 * Stand-in (stubs/) for the entity framework's ObjectInputStream, which cannot be had here: an
 * ObjectInputStream that resolves classes with the given class loader.
 */
package com.bosent.base.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamClass;

public class ObjectInputStream extends java.io.ObjectInputStream {

	private final ClassLoader loader;

	public ObjectInputStream(InputStream in, ClassLoader loader) throws IOException {
		super(in);
		this.loader = loader;
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		try {
			return Class.forName(desc.getName(), false, loader);
		} catch (ClassNotFoundException e) {
			return super.resolveClass(desc);
		}
	}
}
