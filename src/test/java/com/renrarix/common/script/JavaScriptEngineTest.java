/*
 * Checks that libraries loaded through JavaScriptEngine's static methods are visible to every
 * engine instance. The libraries come from a file path, a stream, a reader, a named reader and a
 * function source. Java objects set on one engine stay visible only to that engine. Script and
 * compile errors reach the caller as Rhino's own exceptions, and empty-string arguments are
 * refused with IllegalArgumentException.
 */
package com.renrarix.common.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.JavaScriptException;

public class JavaScriptEngineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void librariesServeEveryEngineAndJavaObjectsOnlyTheirOwn() throws Exception {
		File file = tmp.newFile("lib.js");
		Files.write(file.toPath(), "function fromFile(a) { return a * 2; }".getBytes());
		JavaScriptEngine.loadLibrary(file.getPath());
		JavaScriptEngine.loadLibrary(new ByteArrayInputStream("function fromStream() { return 'stream'; }".getBytes()));
		JavaScriptEngine.loadLibrary(new StringReader("function fromReader() { return 'reader'; }"));
		// greet uses who, which the library never defines; it is resolved from the engine that
		// calls it, so engine gives "hello engine".
		JavaScriptEngine.loadLibrary("named", new StringReader("function greet() { return 'hello ' + who; }"));
		JavaScriptEngine.addLibraryFunction("function added() { return 'added'; }", null);

		JavaScriptEngine engine = new JavaScriptEngine();
		JavaScriptEngine other = new JavaScriptEngine();
		List list = new ArrayList();
		engine.set("list", list);
		engine.set("who", "engine");

		assertEquals(42, ((Number) engine.eval("fromFile(21)")).intValue());
		// other was never given anything, yet it sees functions from all three loaders and from
		// addLibraryFunction.
		assertEquals("stream reader added", other.eval("fromStream() + ' ' + fromReader() + ' ' + added()"));
		assertEquals("hello engine", engine.eval("greet()", "greet.js"));
		engine.eval("list.add('from script')");
		assertEquals("from script", list.get(0));
		// Evaluating a set variable returns the same Java object, not a copy, so changes made by
		// the script are seen in list.
		assertSame(list, engine.eval("list"));
		// A variable set on engine is undefined in other, so per-engine values do not leak between
		// instances.
		assertEquals("undefined", other.eval("typeof list"));
		assertNotNull(engine.compile("fromFile(1)", "compiled.js"));
	}

	@Test
	public void errorsReachTheCaller() {
		JavaScriptEngine engine = new JavaScriptEngine();
		try {
			engine.eval("throw 'boom'");
			fail();
		} catch (JavaScriptException e) {
			assertEquals("boom", e.getValue());
		}
		try {
			// A compile error keeps the source name passed to compile, so a message can point to
			// the failing script.
			engine.compile("function (", "bad.js");
			fail();
		} catch (EvaluatorException e) {
			assertEquals("bad.js", e.sourceName());
		}
		// Each empty argument is refused with a message saying "is null", so empty strings count
		// as null. The index i picks both the call and its expected message.
		String[] refused = { "source is null", "sourceName is null", "name is null", "jsLibraryFile is null", "functionSource is null" };
		for (int i = 0; i < refused.length; i++) {
			try {
				switch (i) {
				case 0: engine.eval(""); break;
				case 1: engine.eval("1", ""); break;
				case 2: engine.set("", "x"); break;
				case 3: JavaScriptEngine.loadLibrary(""); break;
				default: JavaScriptEngine.addLibraryFunction("", "empty.js");
				}
				fail(refused[i]);
			} catch (IllegalArgumentException e) {
				assertEquals(refused[i], e.getMessage());
			}
		}
	}
}
