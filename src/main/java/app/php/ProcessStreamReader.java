/*
 * Drains one output stream of a running PHP process line by line and hands each line to a
 * ProcessOutputLogger that carries the same streamId. Kind 0 reads standard output and uses logger
 * kind 0; any other kind reads standard error and uses logger kind 1. Reading continuously keeps
 * the pipe from filling up, which could otherwise stall the process.
 */
package app.php;

import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class ProcessStreamReader implements Runnable {

    public final int kind;
    public final Process process;
    public final int streamId;

    /**
     * As with the logger, streamId comes before kind in the arguments.
     */
    public ProcessStreamReader(Process process, int i, int i2) {
        this.kind = i2;
        this.process = process;
        this.streamId = i;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Forwards the process's standard output to the logger.
                Process processOut = this.process;
                int iOut = this.streamId;
                try {
                    InputStream inputStream = processOut.getInputStream();
                    if (inputStream != null) {
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charsets.UTF_8);
                        TextStreamsKt.forEachLine(new BufferedReader(inputStreamReader, 8192), new ProcessOutputLogger(iOut, 0));
                    }
                } catch (Exception unused) {
                }
                return;
            default:
                // Forwards the process's error output to the logger.
                Process processErr = this.process;
                int iErr = this.streamId;
                try {
                    InputStream errorStream = processErr.getErrorStream();
                    if (errorStream != null) {
                        InputStreamReader inputStreamReader2 = new InputStreamReader(errorStream, Charsets.UTF_8);
                        TextStreamsKt.forEachLine(new BufferedReader(inputStreamReader2, 8192), new ProcessOutputLogger(iErr, 1));
                    }
                } catch (Exception unused2) {
                }
                return;
        }
    }
}
