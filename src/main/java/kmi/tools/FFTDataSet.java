package kmi.tools;

/** Extends DataSet and adds specialized methods for FFT/spectral 
 *  manipulation.  To produce the FFT values, the raw data values are 
 *  first multiplied by a data window (taper) time-series (default is 
 *  a rectangular window, i.e. no tapering at all, but various other 
 *  windows are available).  Depending on the number of points, the data 
 *  are then used as they are (power of two), truncated to the largest 
 *  power of two not above the number of points, or centred and zero-padded 
 *  to the next power of two.  The number of FFT values is half the 
 *  transform size plus one.  Note that the units of the FFT values are 
 *  dependent on the units of the data values (ground displacement -> fft 
 *  magnitude has units of displacement*time).  Any instrument response 
 *  correction should be applied before the data is loaded.
 */
public class FFTDataSet extends DataSet {
    /**
     * Set once fft() has filled fftValues; taperType, sensitivity and init() clear it so the next
     * accessor computes the spectrum again.
     */
    boolean fftDetermined;
    /** nFsPerCh = number of frequency values per channel */
    int nFsPerCh;
    int sampleRate;
    short dataWindowType;
    double dataWindowRatio;
    double truncateLimit;
    double sensitivity;

    double fftFreqStep;
    double[] fftValues;

  /** Data window (taper) type for RECTANGULAR (i.e., no tapering). */
    public static final int FFT_RECTANGULAR = 0;
  /** Data window (taper) type for Hanning Window (coefficients 0.5 and 0.5). */
    public static final int FFT_HANNING   = 1;
  /** Data window (taper) type for Hamming Window (coefficients 0.54 and 0.46). */
    public static final int FFT_HAMMING   = 2;

    /**
     * Default taper ratio: about 10% of the window at each end is tapered when a non-rectangular
     * window is chosen.
     */
    static final double FFT_RATIO_DEFAULT = 0.10;
    /**
     * Data are truncated only when they exceed the lower power of two by less than 10%. For
     * example, 540 points truncate to 512 (540 < 563), while 600 points are padded to 1024.
     */
    static final double FFT_LIMIT_DEFAULT = 1.1;

  /** Constructs an FFT dataset from the given array and its sampleRate. */
    public FFTDataSet(double[] data, int points, int sampleRate) {
        super(data, points);
        this.sampleRate = sampleRate;
        sensitivity = 1.0;
        dataWindowType = FFT_RECTANGULAR;
        dataWindowRatio = FFT_RATIO_DEFAULT;
        truncateLimit = FFT_LIMIT_DEFAULT;
        init();
    }

  /** Constructs an FFT dataset from the given array, range and sampleRate. */
    public FFTDataSet(double[] data, int points, int pos, int sampleRate) {
        super(data, pos, pos + points - 1);
        this.sampleRate = sampleRate;
        sensitivity = 1.0;
        dataWindowType = FFT_RECTANGULAR;
        dataWindowRatio = FFT_RATIO_DEFAULT;
        truncateLimit = FFT_LIMIT_DEFAULT;
        init();
    }

  
  /** Constructs an FFT dataset from the given array and its sampleRate. */
    public FFTDataSet(double[] data, int sampleRate) {
        super(data);
        this.sampleRate = sampleRate;
        sensitivity = 1.0;
        dataWindowType = FFT_RECTANGULAR;
        dataWindowRatio = FFT_RATIO_DEFAULT;
        truncateLimit = FFT_LIMIT_DEFAULT;
        init();
    }
  
  
  /** Constructs an FFT dataset from the given DataSet and its sampleRate. */
    public FFTDataSet(DataSet dataSet, int sampleRate) {
        super(dataSet.values, dataSet.points());
        this.sampleRate = sampleRate;
        sensitivity = 1.0;
        dataWindowType = FFT_RECTANGULAR;
        dataWindowRatio = FFT_RATIO_DEFAULT;
        truncateLimit = FFT_LIMIT_DEFAULT;
        init();
    }
  
  
    /**
     * Clears the cached spectrum before the DataSet initialisation runs, so any later accessor
     * runs fft() again.
     */
    void init() {
        fftDetermined = false;
        super.init();
    }


  /** Returns the sample rate of the dataset, in samples per second. */
    public int sampleRate() {
        return sampleRate;
    }


  /** Sets the data windowing (taper) type and ratio with values and 
      characteristics given as follows: <br>
      {@link #FFT_RECTANGULAR} is a rectangular (i.e. no taper -- the default) window <br>
      {@link #FFT_HANNING}    is a Hanning window <br>
      {@link #FFT_HAMMING}    is a Hamming window <br><br>
      @param dataWindowType the windowing type for the discrete 
                          Fourier transform. (see FFT_<type> definitions) <br>
      @param dataWindowRatio the ratio of data at the beginning (or end) of the fft 
                           dataset that will be modified by windowing
                           (see GenDataWin() for details). <br>
      @param truncateLimit  the limit on the input data size / largest 2^N size ratio 
                    below which the data are truncated instead of zero-padded 
                    (see comments in fft method for details). */
    public void taperType(short dataWindowType, double dataWindowRatio,
                          double truncateLimit) {
        this.dataWindowType = dataWindowType;
        this.dataWindowRatio = dataWindowRatio;
        this.truncateLimit = truncateLimit;
        fftDetermined = false;
    }


  /** Sets the instrument sensitivity value for scaling the spectral results.
      This is particularly important for Transfer Function calculations 
      in which the input and output channels may have different sensitivities.
      <br><br>
      @param sensitivity the instrument sensitivity in counts per [units],
                                       where units are 'g', 'cm/s', etc. */
    public void sensitivity(double sensitivity) {
        this.sensitivity = sensitivity;
        // A new sensitivity rescales every value, so the cached spectrum is discarded through
        // init().
        init();
    }


    /** Returns the number of fft frequency values. */
    public int fftPoints() {
        fft(values,points());
        return nFsPerCh;
    }

  /** Returns the frequency (in Hertz) for the given fft index. */
    public double fftFreqAt(int i) {
        fft(values,points());
        // Indices are clamped to 1..nFsPerCh-1, so index 0 (the zero-frequency term) is never
        // reported. For example, with nFsPerCh 513, -5 maps to 1 and 600 maps to 512.
        if (i < 1)
            i = 1;
        if (i >= nFsPerCh)
            i = nFsPerCh-1;
        return i*fftFreqStep;
    }
  
  /** Returns the period (in seconds) for the given fft index. */
    public double fftPeriodAt(int i) {
        double x = fftFreqAt(i);
        // The clamping keeps x positive unless fftFreqStep is 0; this guard returns 0 then instead
        // of dividing by zero.
        if (x > 0.0)
            x = 1.0/x;
        return x;
    }

  /** Returns the fft value at the given index. */
    public double fftValueAt(int i) {
        fft(values,points());
        if (i < 1)
            i = 1;
        if (i >= nFsPerCh)
            i = nFsPerCh-1;
        return fftValues[i];
    }
  
  /** Returns all fft values. */
    public double[] fftValues() {
        fft(values,points());
        return fftValues;
    }

  /** Returns the fft value at the given frequency (by averaging the fft values at
      the neighboring frequency steps). */
    public double fftValueAtFreq(double freq) {
        fft(values,points());
        // y1 is the fractional bin position. For example, 2.5 Hz with a 1 Hz step averages bins 2
        // and 3, while exactly 2.0 Hz returns bin 2 alone. Both lookups go through fftValueAt's
        // clamping.
        double y1 = freq/fftFreqStep;
        int n1 = (int) y1;
        if (n1 == y1) {
            return fftValueAt(n1);
        } else {
            return (fftValueAt(n1) + fftValueAt(n1+1)) / 2;
        }
    }
  
  /** Returns the fft value at the given period (by averaging the fft values at
      the neighboring frequency steps). */
    public double fftValueAtPeriod (double period) {
        double freq = 0;
        // A non-positive period maps to frequency 0, which the clamping resolves to bin 1.
        if (period > 0.0) {
            freq = 1.0/period;
        }
        return fftValueAtFreq(freq);
    }


  /** Returns the index of the dominant (highest value) fft peak. */
    public int peakIndex() {
        fft(values,points());
        int ii=0;
        double greatest = Double.NEGATIVE_INFINITY;
        // The search starts at 1 to skip the zero-frequency term; ties keep the lowest index.
        for (int i = 1; i < nFsPerCh; i++) {
            if (fftValues[i] > greatest) {
                greatest = fftValues[i];
                ii = i;
            }
        }
        return ii;
    }
  
  /** Determines and returns the dominant frequency for the eq in Hz. */
    public double dominantFreq() {
        fft(values,points());
        int ii=0;
        double greatest = Double.NEGATIVE_INFINITY;
        for (int i = 1; i < nFsPerCh; i++) {
            if (fftValues[i] > greatest) {
                greatest = fftValues[i];
                ii = i;
            }
        }
        return fftFreqAt(ii);
    }
  
  /** Determines and returns the dominant period for the eq in s. */
    public double dominantPeriod() {
        double freq = dominantFreq();
        if (freq > 0.0)
            return 1.0/freq;
        else
            return 0.0;
    }

  /** Determines and returns the dominant frequency for the eq, with
      the search range constrained to fall between minFreq and maxFreq, 
      given in Hz. */
    public double dominantFreq(double minFreq, double maxFreq) {
        fft(values,points());
        // end is the first bin searched (never below 1) and max is exclusive, capped at nFsPerCh.
        // If the range holds no bin, ii stays 0 and fftFreqAt clamps it to bin 1.
        int end = (int) (minFreq/fftFreqStep);
        if (end < 1)
            end = 1;
    
        int max = (int) (maxFreq/fftFreqStep);
        if (max > nFsPerCh)
            max = nFsPerCh;

        int ii=0;
        double greatest = Double.NEGATIVE_INFINITY;
        for (int i = end; i < max; i++) {
            if (fftValues[i] > greatest) {
                greatest = fftValues[i];
                ii = i;
            }
        }
        return fftFreqAt(ii);
    }


  /** Determines and returns the dominant period for the eq, with the 
      search range constrained to fall between minPeriod and maxPeriod, 
      given in s. */
    public double dominantPeriod(double minPeriod, double maxPeriod) {
        double freq, minFreq = 0, maxFreq = 1.e10;
        
        // Short periods bound the high frequencies and long periods the low ones. A non-positive
        // bound leaves that side open; the 1e10 Hz default is capped at nFsPerCh.
        if (minPeriod > 0.0)
            maxFreq = 1.0/minPeriod;
        if (maxPeriod > 0.0)
            minFreq = 1.0/maxPeriod;
        
        freq = dominantFreq(minFreq, maxFreq);
        if (freq > 0.0)
            freq = 1.0/freq;     // Convert dominant frequency to dominant period
        return freq;
    }
  

  /** Performs the FFT algorithm on the data set (only once; later calls reuse
      the results).  The values in the given time array are first multiplied 
      by the data window given by dataWindowType and dataWindowRatio:<br>
      {@link #FFT_RECTANGULAR} is a rectangular (i.e. no taper) window <br>
      {@link #FFT_HANNING}    is a Hanning window <br>
      {@link #FFT_HAMMING}    is a Hamming window <br>
      If the number of points is a power of two, the data are used as they are.  
      If it is below truncateLimit times the largest power of two not above it, 
      the data are truncated to that power of two.  Otherwise the windowed data 
      are centred and zero-padded to the next power of two. <br><br>
      The fftValues[] points are scaled by 1/sampleRate and by 
      1/sensitivity (see {@link FFTDataSet#sensitivity}). */
    boolean fft(double[] realTimePts, int points) {
        if (!fftDetermined) {
            // idata holds 2*pts values because zero-padding at most doubles the size: the padded
            // fftSize is twice a power of two not above pts.
            int pts = points;
            double[] idata = new double[pts*2];
            for (int i=0; i<pts; i++) {
                idata[i] = realTimePts[i];
            }
      
            // Largest power of two not above pts
            int fftSize = 2;
            // Doubles past pts, then halves back. For example, pts 1000 stops at 1024 and leaves
            // 512; pts below 2 leaves 1.
            while (fftSize <= pts) {
                fftSize *= 2;
            }
            fftSize /= 2;

            double[] dataWin;
            int winSize;

            int technique;
            // Technique 0 is an exact power of two. Technique 1 truncates to fftSize and windows
            // only those samples. Technique 2 doubles fftSize, windows all pts samples and centres
            // them; e.g. 1000 points give fftSize 1024 and winSize 1000.
            if (pts == fftSize) {
                technique = 0;
                winSize = pts;
            } else {
                if (pts < (int) (truncateLimit*fftSize))
                    technique = 1;
                else
                    technique = 2;

                if(technique == 1) {
                    winSize = fftSize;
                } else {
                    fftSize *= 2;
                    winSize = pts;
                }
            }
            // Counts bins 0..fftSize/2. For example, fftSize 1024 at 100 samples/s gives 513 bins
            // 0.09765625 Hz apart.
            nFsPerCh = 1 + fftSize/2;
            fftFreqStep = (double) sampleRate / fftSize;
            dataWin = new double[winSize];
            GenDataWin(dataWindowType, dataWindowRatio, winSize, dataWin);

            if ((technique == 0) || (technique == 1)) {        // Power of two or truncated data
                for (int i=0; i<fftSize; i++) {          // Modify data by multiplying by window (filtering)
                    idata[i] *= dataWin[i];
                }
            } else {                     // Zero-padded data: window and centre it
                // k5 centres the data. For example, 1000 points in 1024 give 12 zeros before and
                // 12 after. The copy runs backwards because source and destination overlap, and a
                // forward copy would overwrite samples not yet moved.
                int k5 = (fftSize-pts)/2;
                for (int i=pts-1; i>=0; i--) {
                    idata[i+k5] = idata[i]*dataWin[i];
                }
                for (int i=0; i<k5; i++)
                    idata[i] = 0.0;
                for (int i=k5+pts; i<fftSize; i++)
                    idata[i] = 0.0;
            }

//          FFT works with 2*FftSize real numbers stored in complex format
            double[] cdata = new double[2*fftSize];
            // The real data go in as a complex FFT of fftSize points with zero imaginary parts.
            for (int i=0; i<fftSize; i++) {
                cdata[2*i] = idata[i]; cdata[2*i+1] = 0.0;
            }
            // BasicFft needs fftSize to be a power of two, which the sizing above guarantees.
            if(!BasicFft(cdata,fftSize,1))
                return(false);

            // Negating the imaginary parts conjugates the result; the magnitudes below are
            // unchanged by it.
            for (int i=0; i<fftSize; i++) {
                cdata[2*i+1] *= -1.0;
            }

            // points+1 always holds nFsPerCh, since fftSize/2 never exceeds points in any
            // technique. Entries from nFsPerCh on stay 0.
            fftValues = new double[points+1];

//  Magnitude of each frequency value, scaled by 1/sensitivity and by the 
//  sample interval (1/sampleRate).
            for (int i=0; i<nFsPerCh; i++) {
                // Dividing by sampleRate multiplies by the sample interval, giving units of data
                // value times seconds.
                fftValues[i] = Math.sqrt(cdata[2*i]*cdata[2*i] + cdata[2*i+1]*cdata[2*i+1])/sensitivity/sampleRate;
            }
            fftDetermined = true;
        }
        return true;
    }


  /** Fills resultArray with the data window: cosine tapers over the first and 
      last (ratio*points)+1 values and 1 in between. */
  boolean GenDataWin(short windowType, double ratio, int points, 
		double[] resultArray) {
    double  a, b;
    int lten, k, ltenP1, lhten, m;
    boolean ok_ret;

    a = 0.0;
    b = 0.0;

    // Rectangular (a 1, b 0) gives all ones. An unrecognised type gives zero tapers but still ones
    // in the middle.
    if(windowType == FFT_RECTANGULAR)
    {
	 b = 0;
	 a = 1;
	 ok_ret = true;
    }
    else if(windowType == FFT_HANNING)
    {
	 b = 0.5;
	 a = 0.5;
	 ok_ret = true;
    }
    else if(windowType == FFT_HAMMING)
    {
	 b = 0.46;
	 a = 0.54;
	 ok_ret = true;
    }
    else
    {
        b = 0.0;
	 a = 0.0;
	 ok_ret = true;
    }
   
    // lten is the taper length minus one. For example, ratio 0.1 over 512 points gives lten 51:
    // indices 0..51 rise, 460..511 fall and 52..459 are 1.
    lten = (int)(ratio*points);         /* truncate down to proper val */
    ltenP1 = lten+1;
    lhten = (points - lten - 1);
   
    // The rising taper starts at a-b (0 for Hanning, 0.08 for Hamming). When lhten falls below
    // ltenP1, the middle loop is skipped and the falling taper overwrites part of this one.
    for(k = 0; k < ltenP1; k++)
      resultArray[k] = a-b*Math.cos(Math.PI*k/ltenP1);

    for(k = ltenP1; k < lhten; k++)
      resultArray[k] = 1;

    m=points-1;
    for( k = lhten; k < points; k++)
      resultArray[k] = a-b*Math.cos(Math.PI*(m-k)/ltenP1);

    return ok_ret;
  }


  // In-place complex FFT of nn points stored as interleaved real/imaginary values.
  boolean BasicFft(double[] data, int nn, int isign) {
    // data holds nn complex values as 2*nn interleaved doubles, and nn must be a power of two.
    // isign sets the sign of the exponent. Indices are 1-based inside, hence the -1 offsets.
    int n,mmax,m,j,istep,i;
    double wtemp,wr,wpr,wpi,wi,theta;
    double tempr,tempi;

    n=nn << 1;
    j=1;
    // Bit-reversal reordering; each pair is swapped once, only when j > i.
    for (i=1;i < n;i+=2) {
      if (j > i) {
         tempr = data[j-1];data[j-1] = data[i-1];data[i-1] = tempr;
         tempr = data[j];data[j] = data[i];data[i] = tempr;
      }
      m=n >> 1;
      while (m >= 2 && j > m) {
        j -= m;
        m >>= 1;
      }
      j += m;
    }
    mmax=2;
    // Butterfly passes double the sub-transform length mmax until it spans all n values.
    while (n > mmax) {
      istep=mmax << 1;
      theta=isign*(2*Math.PI/mmax); 
      wtemp=Math.sin(0.5*theta);
      // wpr and wpi drive a recurrence that advances the twiddle factor (wr, wi) by theta without
      // calling cos and sin at every step.
      wpr = -2.0*wtemp*wtemp;
      wpi=Math.sin(theta);
      wr=1.0;
      wi=0.0;
      for (m=1;m < mmax;m+=2) {
        for (i=m;i <= n;i+=istep) {
          j=i+mmax;
          tempr=wr*data[j-1]-wi*data[j];
          tempi=wr*data[j]+wi*data[j-1];
          data[j-1]=data[i-1]-tempr;
          data[j]=data[i]-tempi;
          data[i-1] += tempr;
          data[i] += tempi;
        }
        wtemp=wr;
        wr += wr*wpr-wi*wpi;
        wi += wi*wpr+wtemp*wpi;
      }
      mmax=istep;
    }
    return true;
  }


} // End of FFTDataSet class.
