/*
 * Calls the app's pythonCall and executeCode channel methods through AppHarness and checks both
 * the returned values and the error codes. A Python exception comes back as output text, not as an
 * error code.
 */
package com.example.peekpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PythonTest {
    @Test
    @SuppressWarnings("unchecked")
    public void pythonCallAndExecuteCode() {
        AppHarness app = new AppHarness();
        Map<String, Object> version = (Map<String, Object>) app.call("pythonCall", Map.of("function", "get_python_version")).value;
        assertTrue(version.get("version_info").toString().startsWith("3."));
        assertEquals("UNKNOWN_FUNCTION", app.call("pythonCall", Map.of("function", "nope")).errorCode);

        Map<String, Object> printed = (Map<String, Object>) app.call("executeCode", Map.of("code", "print(6 * 7)\nprint('done')")).value;
        // Each print ends a line, but the expected text has no newline after the last one.
        assertEquals("42\ndone", printed.get("textOutputOrError"));
        String raised = ((Map<String, Object>) app.call("executeCode", Map.of("code", "print('a')\n1/0")).value)
                .get("textOutputOrError").toString();
        // The traceback line follows the output printed before the exception was raised.
        assertTrue(raised, raised.startsWith("a\n") && raised.contains("ZeroDivisionError: division by zero"));
        // Empty code is refused with INVALID_CODE rather than run.
        assertEquals("INVALID_CODE", app.call("executeCode", Map.of("code", "")).errorCode);
    }
}
