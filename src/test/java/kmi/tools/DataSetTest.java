/*
 * Checks DataSet statistics and the FFT, transfer-function and calibration analyses against
 * signals whose answers are known: short hand-made sets, a straight line, sines placed on a
 * frequency bin, seeded Gaussian noise and a modeled calibration pulse. Where the frequency is not
 * on a bin, the tolerance is one bin, the sample rate divided by the FFT size.
 */
package kmi.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

class DataSetTest {

    /**
     * Amplitude-1 sine of freq Hz sampled rate times per second; 12.5 Hz at 100 per second over
     * 1024 points gives 12.5 * 1024 / 100 = 128, exactly bin 128.
     */
    static double[] sine(int n, double freq, int rate) {
        double[] data = new double[n];
        for (int i = 0; i < n; i++) {
            data[i] = Math.sin(2 * Math.PI * freq * i / rate);
        }
        return data;
    }

    @Test
    void statisticsOfASmallSet() {
        // Mean (1+2+3+4+10)/5 = 4; deviations -3, -2, -1, 0, 6 give squares summing to 50, and
        // 50/5 = 10, so rms is taken about the mean; rmsInG then divides by 2.
        DataSet ds = new DataSet(new double[] {1, 2, 3, 4, 10});
        assertEquals(4.0, ds.mean(), 1e-12);
        assertEquals(10.0, ds.maxPeak());
        assertEquals(4, ds.maxPeakIndex());
        assertEquals(1.0, ds.minPeak());
        assertEquals(0, ds.minPeakIndex());
        assertEquals(Math.sqrt(10), ds.rms(), 1e-12);
        assertEquals(Math.sqrt(10) / 2, ds.rmsInG(2.0), 1e-12);
        // The expected 20 dB fits 20·log10(x / (√2·rms)) with x / (√2·√10) = 10.
        assertEquals(20.0, ds.rmsIndB(10 * Math.sqrt(10) * Math.sqrt(2)), 1e-9);

        // Mean of the first two points, (1+2)/2 = 1.5; the last two would give 7.
        ds.meanType(DataSet.MEAN_N_POINTS, 2);
        assertEquals(1.5, ds.mean(), 1e-12);

        ds.meanType(DataSet.MEAN_ENTIRE_FILE);
        // The mean goes back to the whole set, 4, and removeMean subtracts it from every value.
        ds.removeMean();
        assertArrayEquals(new double[] {-3, -2, -1, 0, 6}, ds.values(), 1e-12);
        assertEquals(6.0, ds.absPeak());
        assertEquals(4, ds.absPeakIndex());
        // absPeak compares magnitudes, so -8 wins and its index 1 is reported.
        DataSet negative = new DataSet(new double[] {1, -8, 2});
        assertEquals(8.0, negative.absPeak());
        assertEquals(1, negative.absPeakIndex());
    }

    @Test
    void detrendRemovesALine() {
        double[] line = new double[201];
        for (int i = 0; i < line.length; i++) {
            line[i] = 3 + 0.5 * i;
        }
        DataSet ds = new DataSet(line);
        ds.meanType(DataSet.MEAN_DETREND);
        // For a line the fitted mean is its middle value: 3 + 0.5 * 100 = 53; removing the fit
        // leaves zeros.
        assertEquals(3 + 0.5 * 200 / 2, ds.mean(), 1e-9);
        ds.removeMean();
        assertEquals(0.0, ds.absPeak(), 1e-9);
    }

    @Test
    void fftFindsTheDominantFrequencyOfASine() {
        FFTDataSet fft = new FFTDataSet(sine(1024, 12.5, 100), 100);
        // 513 points are 1024/2 + 1, bin 0 up to half the rate; the period is 1/12.5 = 0.08 s.
        assertEquals(12.5, fft.dominantFreq(), 1e-9);
        assertEquals(0.08, fft.dominantPeriod(), 1e-9);
        // Period index 0 matches frequency index 1, so the period scale skips the zero frequency.
        assertEquals(1 / fft.fftFreqAt(1), fft.fftPeriodAt(0));
        assertEquals(513, fft.fftPoints());
        // amplitude 1: |X| = N/2, scaled by 1/sampleRate
        assertEquals(5.12, fft.fftValueAtFreq(12.5), 1e-6);
    }

    @Test
    void fftTruncatesOrZeroPadsOtherSizes() {
        // 1100 samples give a 1024-point FFT and 1500 a 2048-point one, as the point counts 513
        // and 1025 show.
        FFTDataSet truncated = new FFTDataSet(sine(1100, 12.5, 100), 100);
        assertEquals(513, truncated.fftPoints());
        assertEquals(12.5, truncated.dominantFreq(), 100.0 / 1024);

        FFTDataSet padded = new FFTDataSet(sine(1500, 12.5, 100), 100);
        assertEquals(1025, padded.fftPoints());
        assertEquals(12.5, padded.dominantFreq(), 100.0 / 2048);
    }

    @Test
    void fftConstrainedSearchAndPeakIndex() {
        double[] low = sine(1024, 12.5, 100);
        double[] high = sine(1024, 30.0, 100);
        for (int i = 0; i < low.length; i++) {
            low[i] += 0.5 * high[i];
        }
        // The 12.5 Hz part is twice as strong, so the peak over the whole spectrum stays at bin
        // 128.
        assertEquals(128, new FFTDataSet(low, 100).peakIndex());
        FFTDataSet fft = new FFTDataSet(low, 100);
        // Limited to 20 to 40 Hz, the search finds the weaker 30 Hz part; 30 * 1024 / 100 = 307.2
        // is off-bin, hence the one-bin tolerance.
        assertEquals(30.0, fft.dominantFreq(20, 40), 100.0 / 1024);
        // Periods from 1/40 to 1/20 s cover the same band as 20 to 40 Hz.
        assertEquals(1 / 30.0, fft.dominantPeriod(1 / 40.0, 1 / 20.0), 1e-3);
    }

    @Test
    void fftTapersLowerThePeakButKeepItsFrequency() {
        // The untapered value is read first from this object; the taper chosen afterwards applies
        // to the next reads.
        FFTDataSet hanning = new FFTDataSet(sine(1024, 12.5, 100), 100);
        double rectangular = hanning.fftValueAtFreq(12.5);
        hanning.taperType((short) FFTDataSet.FFT_HANNING, 0.1, 1.1);
        FFTDataSet hamming = new FFTDataSet(sine(1024, 12.5, 100), 100);
        hamming.taperType((short) FFTDataSet.FFT_HAMMING, 0.1, 1.1);
        assertEquals(12.5, hanning.dominantFreq(), 1e-9);
        // a 10 % cosine taper at each end removes about 10 % of the area
        assertEquals(0.9 * rectangular, hanning.fftValueAtFreq(12.5), 0.01 * rectangular);
        // A Hamming window does not fall to zero at its ends, so it is expected to keep more of
        // the peak than Hanning.
        assertTrue(hamming.fftValueAtFreq(12.5) > hanning.fftValueAtFreq(12.5));
    }

    @Test
    void fftFourArgumentConstructorTakesPointsFromPos() {
        double[] data = sine(3000, 12.5, 100);
        // 1024 points from index 500: point 0 is data[500] and point 1023 is data[1523].
        FFTDataSet fft = new FFTDataSet(data, 1024, 500, 100);
        assertEquals(1024, fft.points());
        assertEquals(data[500], fft.valueAt(0));
        assertEquals(data[1523], fft.valueAt(1023));
        assertEquals(12.5, fft.dominantFreq(), 1e-9);
    }

    /**
     * The fixed seed makes every call return the same noise, so both channels and all runs agree.
     */
    static double[] noise(int n) {
        Random random = new Random(7);
        double[] data = new double[n];
        for (int i = 0; i < n; i++) {
            data[i] = random.nextGaussian();
        }
        return data;
    }

    static double[] twice(double[] data) {
        double[] result = new double[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = 2 * data[i];
        }
        return result;
    }

    /**
     * Channel 2 is exactly twice channel 1, so every point must show 20·log10(2) ≈ 6.02 dB of gain
     * and zero phase.
     */
    static void assertGain6dB(TFDataSet tf) {
        for (int i = 0; i < tf.tfPoints(); i++) {
            assertEquals(20 * Math.log10(2), tf.gain_factor()[i], 1e-6, "gain at " + i);
            assertEquals(0.0, tf.phase_factor()[i], 1e-6, "phase at " + i);
        }
    }

    @Test
    void transferFunctionOfADoubledChannel() {
        double[] ch1 = noise(8192);
        // The step 100/1024 Hz gives 10 / 0.0977 = 102.4, so bins 0 to 102, 103 points;
        // gain_factor0 gives the plain ratio 2.
        TFDataSet tf = new TFDataSet(ch1, twice(ch1), 8192, 100, 10.0, 0.5, 0);
        assertEquals(100.0 / 1024, tf.tfFreqStep(), 1e-12);
        assertEquals(103, tf.tfPoints()); // 0 .. 10 Hz in steps of 100/1024
        assertGain6dB(tf);
        assertEquals(2.0, tf.gain_factor0(), 1e-9);
        assertEquals(0.0, new TFDataSet(ch1, ch1, 1024, 100, 10.0, 0.5, 0).tfGainValueAt(5));
    }

    @Test
    void transferFunctionWithOtherOverlapsAndRelativeGain() {
        double[] ch1 = noise(8192);
        assertGain6dB(new TFDataSet(ch1, twice(ch1), 8192, 100, 50.0, 0.3, 0));
        // Last argument 1 gives 0 dB at index 1 for the same signals that give 6 dB with 0.
        TFDataSet relative = new TFDataSet(ch1, twice(ch1), 8192, 100, 50.0, 0.5, 1);
        assertEquals(0.0, relative.gain_factor()[1], 1e-6);
    }

    @Test
    void transferFunctionUsesTheLastWindow() {
        // with overlap 0.5 the last of 15 windows alone covers 7680..8191
        double[] ch1 = new double[8192];
        double[] signal = noise(512);
        // Only the final window sees any signal; the others hold zeros, so 6 dB everywhere shows
        // that window is used.
        System.arraycopy(signal, 0, ch1, 7680, 512);
        assertGain6dB(new TFDataSet(ch1, twice(ch1), 8192, 100, 10.0, 0.5, 0));
    }

    @Test
    void naturalFrequencyAndDampingOfACalibrationRecord() {
        int rate = 100;
        double freq = 10.0;
        double zeta = 0.3;
        double level = 0.5;
        // Undershoot = level·exp(-πζ/√(1-ζ²)); for ζ = 0.3 the factor is about 0.37, so about
        // 0.19, from which the damping should be found again.
        double undershoot = level / Math.exp(Math.PI * zeta / Math.sqrt(1 - zeta * zeta));
        double[] record = new double[800];
        for (int i = 100; i < 400; i++) { // pulse down, then a ring decaying to the background
            double t = (i - 100) / (double) rate;
            record[i] = -Math.exp(-0.05 * 2 * Math.PI * freq * t) * Math.cos(2 * Math.PI * freq * t);
        }
        record[400] = 1.5 * level; // rise, overshooting to the highest point
        for (int i = 401; i < 600; i++) {
            record[i] = level;
        }
        for (int i = 600; i < 800; i++) {
            record[i] = -undershoot;
        }
        FBANFDAMPDataSet fba = new FBANFDAMPDataSet(record, record.length, rate);
        assertEquals(freq, fba.SRTFreq(), (double) rate / 2048);
        assertEquals(zeta, fba.SRTDamping(), 0.01);

        // A -5 just before the end makes SRTFreq give 0 for the whole record.
        record[record.length - 2] = -5; // the lowest sample within the last 0.03 s
        assertEquals(0.0, new FBANFDAMPDataSet(record, record.length, rate).SRTFreq());
        // With no pulse in an all-zero record, frequency and damping both come out 0.
        FBANFDAMPDataSet flat = new FBANFDAMPDataSet(new double[800], 800, rate); // no pulse
        assertEquals(0.0, flat.SRTFreq());
        assertEquals(0.0, flat.SRTDamping());
    }
}
