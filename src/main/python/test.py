"""The app's own Python module, loaded by name ("test") from MainActivity."""
import contextlib
import io
import sys
import traceback


def get_python_version():
    return sys.version


def execute_code(code):
    """Runs the code and returns what it printed, or the error text when it raised."""
    output = io.StringIO()
    try:
        with contextlib.redirect_stdout(output), contextlib.redirect_stderr(output):
            exec(code, {"__name__": "__main__"})
    except BaseException:
        return output.getvalue() + traceback.format_exc(limit=0)
    return output.getvalue()
