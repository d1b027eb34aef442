/*
 * Checks ExceptionUtil.throwActualException and getExceptionDetail. throwActualException unwraps
 * InvocationTargetException and RemoteException chains in either nesting order. It rethrows an
 * unchecked innermost cause, runtime exception or Error, as the same instance. A checked cause is
 * thrown inside a RuntimeException that keeps its message and cause. getExceptionDetail gives the
 * whole stack trace text, including the "Caused by" part.
 */
package com.renrarix.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;

import org.junit.Test;

public class ExceptionUtilTest {

	/**
	 * Returns whatever throwActualException threw; a normal return fails the test.
	 */
	private static Throwable thrown(Throwable e) {
		try {
			ExceptionUtil.throwActualException(e);
		} catch (Throwable t) {
			return t;
		}
		fail("nothing thrown");
		// Never reached because fail throws, but the compiler needs a return here.
		return null;
	}

	@Test
	public void throwsTheActualException() {
		IllegalStateException runtime = new IllegalStateException("state");
		AssertionError error = new AssertionError("error");
		assertSame(runtime, thrown(runtime));
		assertSame(error, thrown(error));
		assertSame(runtime, thrown(new InvocationTargetException(runtime)));
		assertSame(runtime, thrown(new RemoteException("remote", new InvocationTargetException(runtime))));
		// Unwrapping goes through both wrapper types in either order until it reaches a cause that
		// is neither.
		assertSame(error, thrown(new InvocationTargetException(new RemoteException("remote", error))));

		IOException checked = new IOException("io failed");
		// A checked IOException cannot be thrown as is, so it arrives inside a plain
		// RuntimeException with the same message and the original as cause.
		Throwable wrapped = thrown(new InvocationTargetException(checked));
		assertEquals(RuntimeException.class, wrapped.getClass());
		assertEquals("io failed", wrapped.getMessage());
		assertSame(checked, wrapped.getCause());
	}

	@Test
	public void detailIsTheWholeStackTrace() {
		String detail = ExceptionUtil.getExceptionDetail(new RuntimeException("outer", new IOException("inner")));
		assertTrue(detail, detail.startsWith("java.lang.RuntimeException: outer"));
		assertTrue(detail, detail.contains("at com.renrarix.common.util.ExceptionUtilTest.detailIsTheWholeStackTrace"));
		assertTrue(detail, detail.contains("Caused by: java.io.IOException: inner"));
	}
}
