package kmi.tools;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * This class provides simple access to run system commands.
 */
public class SystemCall {

    /**
     * Runs a system command
     * 
     * @param cmd system command
     * @param wait true to wait for completion, false for returning early
     * @return exit code, or 0 if not waiting
     * @throws Exception
     */
    public static int run(String cmd, boolean wait) throws Exception {

        // exec(String) splits the command on whitespace with no shell, so quotes, pipes and
        // redirection are not interpreted.
        Process process = Runtime.getRuntime().exec(cmd);
        // Both outputs are drained even when not waiting, so the command cannot stall on a full
        // pipe.
        drain(process.getInputStream());
        drain(process.getErrorStream());

        if (wait) {
            process.waitFor();
            return process.exitValue();
        }
        else {
            // wait a little bit
            Misc.sleep(100);
        }
        return 0;
    }

    /**
     * Runs a system command, passing text/receiving text via StdIO
     * 
     * @param cmd system command
     * @param input text to send via stdin. May be null.
     * @param keepMatchText array of substrings to look for in replies. Text
     *        filtered out otherwise. May be null.
     * @return StdOut text received from command
     * @throws Exception
     */
    public static String[] runWithStdIO(String cmd, String input, String[] keepMatchText)
            throws Exception {

        BufferedReader bufferedReader = null;
        DataOutputStream dataOutput = null;

        try {
            ArrayList list = new ArrayList();

            Process process = Runtime.getRuntime().exec(cmd);
            // Only stderr goes to a drain thread; stdout is read below.
            drain(process.getErrorStream());

            if (input != null) {
                dataOutput = new DataOutputStream(process.getOutputStream());
                // Input is written and closed before stdout is read, so a command that fills its
                // output before consuming input can stall here.
                dataOutput.writeBytes(input);
                dataOutput.close();
            }

            // Decoded with the platform default charset.
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;

            while ((line = bufferedReader.readLine()) != null) {

                if (keepMatchText == null) {
                    list.add(line);
                }
                else {
                    // A line is kept once if it contains any of the substrings.
                    for (int i = 0; i < keepMatchText.length; i++) {
                        if (line.indexOf(keepMatchText[i]) >= 0) {
                            list.add(line);
                            break;
                        }
                    }
                }
            }

            // Waits for the process to end; its exit code is not used.
            process.waitFor();

            return (String[]) list.toArray(new String[0]);
        } finally {
            try {
                if (dataOutput != null) {
                    dataOutput.close();
                }
            } catch (Exception e) {
            }
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /** Reads and drops what a command writes to a stream, so that the command never blocks on it */
    private static void drain(final InputStream in) {
        Thread thread = new Thread() {
            public void run() {
                byte[] buf = new byte[512];
                try {
                    while (in.read(buf) >= 0) {
                    }
                } catch (IOException e) {
                }
            }
        };
        // Daemon, so a command that is still running never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }
}
