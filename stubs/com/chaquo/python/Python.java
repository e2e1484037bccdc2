// Stand-in for Chaquopy's Python (com.chaquo.python is not served by any registry): instead of an
// embedded interpreter it hands each call on to Debian's python3, loading the app's own modules
// from where the build puts them (python/ on the class path). Called members only.
package com.chaquo.python;

import java.io.File;
import java.net.URL;

public final class Python {
    private static Python instance;

    private Python() {
    }

    public static synchronized Python getInstance() {
        // Created on first use, whereas Chaquopy throws here unless Python.start has run.
        if (instance == null) {
            instance = new Python();
        }
        return instance;
    }

    public PyObject getModule(String name) {
        URL source = Python.class.getClassLoader().getResource("python/" + name + ".py");
        if (source == null) {
            throw new RuntimeException("ModuleNotFoundError: No module named '" + name + "'");
        }
        try {
            return new PyObject(new File(source.toURI()).getParent(), name, "<module '" + name + "'>");
        } catch (java.net.URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }
}
