// Stand-in for Chaquopy's PyObject: a module whose functions run in Debian's python3 (one process a
// call), or the text of a value a call returned. Called members only.
package com.chaquo.python;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class PyObject {
    // Runs module.function(*args) with the arguments read as JSON from stdin. What the function
    // prints goes to stderr (as Chaquopy sends it to the log); the value's str() goes to stdout.
    private static final String RUNNER = String.join("\n",
            "import sys, json, importlib, traceback",
            "sys.path.insert(0, sys.argv[1])",
            "args = json.loads(sys.stdin.read())",
            "out, sys.stdout = sys.stdout, sys.stderr",
            "try:",
            "    value = getattr(importlib.import_module(sys.argv[2]), sys.argv[3])(*args)",
            "except BaseException as e:",
            "    sys.stderr.write('\\n' + type(e).__name__ + ': ' + str(e))",
            "    sys.exit(1)",
            "out.write(str(value))");

    private final String moduleDir;
    private final String module;
    private final String text;

    PyObject(String moduleDir, String module, String text) {
        this.moduleDir = moduleDir;
        this.module = module;
        this.text = text;
    }

    public PyObject callAttr(String name, Object... args) {
        try {
            // Each call starts a fresh python3, so module-level state is lost between calls,
            // whereas Chaquopy keeps one interpreter and its imported modules.
            Process process = new ProcessBuilder("python3", "-c", RUNNER, moduleDir, module, name).start();
            try (OutputStream stdin = process.getOutputStream()) {
                stdin.write(toJson(args).getBytes(StandardCharsets.UTF_8));
            }
            String[] output = new String[2];
            Thread errors = new Thread(() -> output[1] = readAll(process.getErrorStream()));
            errors.start();
            output[0] = readAll(process.getInputStream());
            errors.join();
            if (process.waitFor() != 0) {
                String err = output[1].trim();
                // Throws a RuntimeException holding only the last stderr line, such as
                // "ValueError: bad", where Chaquopy throws a PyException.
                throw new RuntimeException(err.substring(err.lastIndexOf('\n') + 1));
            }
            // The result keeps only the value's str() text, so it can't be called or inspected
            // further as a Chaquopy PyObject can.
            return new PyObject(moduleDir, module, output[0]);
        } catch (java.io.IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return text;
    }

    private static String readAll(InputStream in) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            in.transferTo(buffer);
            return buffer.toString(StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    private static String toJson(Object[] args) {
        List<String> items = new ArrayList<>();
        for (Object arg : args) {
            if (arg == null) {
                items.add("null");
            } else if (arg instanceof Number || arg instanceof Boolean) {
                items.add(arg.toString());
            } else {
                // Any other object is passed as its toString() text, whereas Chaquopy hands Java
                // objects to Python as proxies.
                StringBuilder quoted = new StringBuilder("\"");
                for (char c : arg.toString().toCharArray()) {
                    if (c == '"' || c == '\\') {
                        quoted.append('\\').append(c);
                    } else if (c < 0x20) {
                        quoted.append(String.format("\\u%04x", (int) c));
                    } else {
                        quoted.append(c);
                    }
                }
                items.add(quoted.append('"').toString());
            }
        }
        return "[" + String.join(",", items) + "]";
    }
}
