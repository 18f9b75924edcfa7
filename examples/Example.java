/*
 * Writes a small key=value config to a temporary file, reads it back with ConfigFile, merges its
 * values into an HTML template and prints the result, then samples a sine from the rate and freq
 * values and prints the frequency that FFTDataSet reports as dominant. The config must be read
 * before getValue or merge can use it.
 */
import java.io.File;
import java.io.FileWriter;

import kmi.tools.ConfigFile;
import kmi.tools.FFTDataSet;
import kmi.tools.HTMLTemplate;

/** Reads a config file it writes itself, merges a template with it, and finds the frequency of a sine. */
public class Example {
    public static void main(String[] args) throws Exception {
        File file = File.createTempFile("example", ".cfg");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("name=World\nrate=100\nfreq=12.5\n");
        }
        ConfigFile config = new ConfigFile(file.getPath());
        // Must run before any getValue call.
        config.read();
        System.out.println("name = " + config.getValue("name"));

        HTMLTemplate template = new HTMLTemplate("<p>Hello, {@name}!{!title} (no title){!title}</p>");
        template.merge(config, null);
        System.out.println(template);

        int rate = Integer.parseInt(config.getValue("rate"));
        double freq = Double.parseDouble(config.getValue("freq"));
        double[] sine = new double[1024];
        for (int i = 0; i < sine.length; i++) {
            // Sample i lies at time i/rate: 1024 samples at rate 100 span 10.24 s, which holds
            // exactly 128 cycles of 12.5 Hz.
            sine[i] = Math.sin(2 * Math.PI * freq * i / rate);
        }
        System.out.println("dominant frequency = " + new FFTDataSet(sine, rate).dominantFreq() + " Hz");
    }
}
