/*
 * Estimates a transfer function between two equally long channels by averaging spectra over
 * overlapping 1024-sample windows. tf() transforms each window with realft() and fourier(),
 * smooths it in frequency with hanning_window(), and sums auto and cross spectra, from which gain
 * and phase are derived for each bin up to the corner frequency. All these steps share the
 * fft_data buffer through the REAL, IMAG, FDATA and DATA accessors. The constructor calls tf(),
 * and every public getter runs it again first, directly or through another getter, until it
 * succeeds; tfDetermined then caches the result.
 */
package kmi.tools;

/******************************************************************************
**  PURPOSE:
**      Determines and provides transfer function data.
******************************************************************************/

public class TFDataSet {

   //------------------------------------------------------------ Constants --

    public static final double INVLOG10E = 2.3025850916887434;
    public static final int FFT_PTS = 1024;
    /**
     * Bins 0 through 512 of a 1024-point real transform, from DC up to Nyquist inclusive.
     */
    static final int TF_PTS = (FFT_PTS / 2) + 1;    // Number of TF points

    //--------------------------------------------------------------- Fields --

    boolean tfDetermined;

    int     size;
    int     sampleRate;
    
    /**
     * Count of bins at or below the corner frequency; it stays 0 until tf() succeeds, so the index
     * clamps below then fall back to bin 0.
     */
    int     nFsPerCh;
    /**
     * 0 gives absolute gain in dB, 1 gives gain in dB relative to bin 0; any other value leaves
     * gain linear and phase as a fraction of pi.
     */
    int     tfDB;
    double  tfFilterCorner;
    double  tfOverlapFactor;
    /**
     * Hz per bin, sampleRate/1024; 0 until tf() succeeds.
     */
    double  tfFreqStep;
    
    /**
     * Linear gain at bin 0, stored before any dB conversion.
     */
    double gainFactor0;
    
    double[]   values1;       //Input data's y-axis values (saved)
    double[]   values2;       //Input data's y-axis values (saved)

    /**
     * Only the first nFsPerCh entries are written; the rest stay 0.
     */
    double[]    gain_factor  =  new double[TF_PTS];
    double[]    phase_factor =  new double[TF_PTS];
    
    /**
     * Interleaved real/imaginary buffer shared by every transform step; its 1026 entries hold
     * complex bins 0..512, and the extra pair is needed once the Nyquist term is unpacked into bin
     * 512.
     */
    double[]    fft_data = new double[FFT_PTS+2];

    //----------------------------------------------------- Data accessors --

    void REAL(int num, double x) {
      // REAL and IMAG address complex bin num with 0-based indexing, so bin 3 is fft_data[6] and
      // fft_data[7].
      fft_data[(2*num)]=x;
    }

    double REAL(int num) {
      return fft_data[(2*num)];
    }

    void IMAG(int num, double x) {
      fft_data[(2*num)+1]=x;
    }

    double IMAG(int num) {
      return fft_data[(2*num)+1];
    }

    void FDATA(int num, double x) {
      // FDATA is 1-based over the flat buffer, matching the indexing in realft() and fourier():
      // FDATA(1) is fft_data[0].
      fft_data[num-1]=x;
    }

    double FDATA(int num) {
      return fft_data[num -1];
    }

    void DATA(int num, double x) {
      // DATA is 0-based over the flat buffer and is used to load time samples.
      fft_data[num]=x;
    }

    double DATA(int num) {
      return fft_data[num];
    }

    void SWAP(int a,int b) {
      // Exchanges two 1-based flat entries; fourier() calls it in pairs to move a whole complex
      // value.
      double tempr;
      tempr=FDATA(a);
      FDATA(a,FDATA(b));
      FDATA(b,tempr);
    }

    //--------------------------------------------------------------- Methods --

    /************************************************************************
    **  Constructor.
    ************************************************************************/

    public TFDataSet (
        double[]    values1,
        double[]    values2,
        int         initSize,
        int         sampleRate,
        double      tfFilterCorner,
        double      tfOverlapFactor,
        int         tfDB
    ) {
        // The inputs are copied, so only the first initSize entries of each array are read, and
        // later changes to the caller's arrays do not affect results.
        this.values1 = new double[initSize];
        this.values2 = new double[initSize];
        for (int n=0; n<initSize; n++) {
            this.values1[n] = values1[n];
            this.values2[n] = values2[n];
        }
        this.size=initSize;
        this.sampleRate=sampleRate;
        this.tfFilterCorner=tfFilterCorner;
        this.tfOverlapFactor=tfOverlapFactor;
        this.tfDB=tfDB;
        tfDetermined=false;
        // This returns false when fewer than three windows fit; tfDetermined then stays false and
        // each getter retries.
        tf(this.values1,this.values2,size);
    }

    public int tfPoints() {
        // After the first success, tf() only allocates scratch arrays and returns.
        tf(values1,values2,size);
        return nFsPerCh;
    }

    public double tfFreqStep() {
        tf(values1,values2,size);
        return tfFreqStep;
    }

    public double[] gain_factor() {
        tf(values1,values2,size);
        return gain_factor;
    }

    public double[] phase_factor() {
        tf(values1,values2,size);
        return phase_factor;
    }

    public double gain_factor0() {
        tf(values1,values2,size);
        return gainFactor0;
    }

    /************************************************************************
    **  Frequency at element n (clamped to 0..nFsPerCh-1, 0 if none).
    ************************************************************************/

    public double tfFreqAt(int n) {
        tf(values1,values2,size);
        // Out-of-range n is clamped: n=-5 yields 0 Hz, and n past the last bin yields the last
        // bin's frequency.
        if (n<1) n=0;
        if (n>=nFsPerCh) n=Math.max(nFsPerCh-1,0);
        return n*tfFreqStep;
    }

    /************************************************************************
    **  Period at element n.
    ************************************************************************/

    public double tfPeriodAt(int n) {
        double period=tfFreqAt(n);
        // The test uses the caller's n, not the clamped one. With tfFreqStep 0.5, n=4 gives 2 Hz
        // and a period of 0.5; n<=0 returns frequency 0 unchanged.
        if (n>0) period=1/period;
        return period;
    }

    /************************************************************************
    **  The value of Gain Factor at element n.
    ************************************************************************/

    public double tfGainValueAt(int n) {
        tf(values1,values2,size);
        // Clamping starts at 1, so bin 0 is reached only when nFsPerCh is 0 or 1.
        if (n<1) n=1;
        if (n>=nFsPerCh) n=Math.max(nFsPerCh-1,0);
        return gain_factor[n];
    }

    /************************************************************************
    **  The value of Phase Factor at element n.
    ************************************************************************/

    public double tfPhaseValueAt(int n) {
        tf(values1,values2,size);
        if (n<1) n=1;
        if (n>=nFsPerCh) n=Math.max(nFsPerCh-1,0);
        return phase_factor[n];
    }

    /************************************************************************
    **  The value of Gain Factor with freq frequency.
    ************************************************************************/

    public double tfGainValueAtFreq(double freq) {
        tf(values1,values2,size);
        // Between bins the two neighbours are averaged, not weighted. With tfFreqStep 0.5, freq
        // 1.25 gives temp 2.5 and the mean of bins 2 and 3, while freq 1.0 reads bin 2 exactly.
        double temp=freq/tfFreqStep;
        int n=(int) temp;
        if  (n==temp) return tfGainValueAt(n);
        // An n+1 past the last bin is clamped by tfGainValueAt.
        double result=(tfGainValueAt(n)+tfGainValueAt(n+1))/2;
        return result;
    }

    /************************************************************************
    **  The value of Phase Factor with freq frequency.
    ************************************************************************/

    public double tfPhaseValueAtFreq(double freq) {
        tf(values1,values2,size);
        double temp=freq/tfFreqStep;
        int n=(int) temp;
        if  (n==temp) return tfPhaseValueAt(n);
        double result=(tfPhaseValueAt(n)+tfPhaseValueAt(n+1))/2;
        return result;
    }

    /************************************************************************
    **  The value of Gain Factor with period.
    ************************************************************************/

    public double tfGainValueAtPeriod(double period) {
        double freq=0;
        // When tfFreqStep is positive, a non-positive period maps to frequency 0, which after
        // clamping reads bin 1.
        if (period>0) freq=1/period;
        return tfGainValueAtFreq(freq);
    }

    /************************************************************************
    **  The value of Phase Factor with period.
    ************************************************************************/

    public double tfPhaseValueAtPeriod(double period) {
        double freq=0;
        if (period>0) freq=1/period;
        return tfPhaseValueAtFreq(freq);
    }

    /************************************************************************
    **  Computes the transfer function between the two saved channels
    **  (only once).
    ************************************************************************/

    boolean tf (double[] ch1Values,double[] ch2Values,int tfSize) {

        int i,j;
        int noverlap;

        double corner;
        double overlap;
        int nwindow;
        // Scratch buffers are allocated on every call, even when the result is already cached.
        double[] y1=new double[FFT_PTS];
        double[] y2=new double[FFT_PTS];
        double[] sPP1=new double[TF_PTS];
        double[] sPP2=new double[TF_PTS];
        double[] IFFT1=new double[TF_PTS];
        double[] RFFT1=new double[TF_PTS];
        double[] IFFT2=new double[TF_PTS];
        double[] RFFT2=new double[TF_PTS];
        double[] RFFT1FFT2=new double[TF_PTS];
        double[] IFFT1FFT2=new double[TF_PTS];

        if (!tfDetermined) {

            corner=tfFilterCorner;
            overlap=tfOverlapFactor;

            // Frequencies above Nyquist cannot be resolved, so the corner is capped at
            // sampleRate/2.
            if (corner>sampleRate/2.0) corner=sampleRate/2.0;

            // Windows advance by FFT_PTS-noverlap samples. For example, tfSize 4096 and overlap
            // 0.5 give noverlap 512, a step of 512 and nwindow (4096-1024)/512+1 = 7.
            noverlap=(int) (FFT_PTS*overlap);
            nwindow=(tfSize-FFT_PTS)/(FFT_PTS-noverlap)+1;

            // Returns before tfDetermined is set.
            if (nwindow<3) return false;

            // Loads the first window; later windows are loaded at the end of the loop.
            for  (i=0;i<FFT_PTS;i++) {
                y1[i]=values1[i];
                y2[i]=values2[i];
            }

            for  (j=0;j<TF_PTS;j++) {
                sPP1[j]=0.0;
                sPP2[j]=0.0;
                RFFT1[j]=0.0;
                IFFT1[j]=0.0;
                RFFT2[j]=0.0;
                IFFT2[j]=0.0;
                RFFT1FFT2[j]=0.0;
                IFFT1FFT2[j]=0.0;
            }

            for  (i=0;i<nwindow;i++) {

                // realft() works in place, so each channel's samples are copied into fft_data in
                // turn.
                for  (j=0;j<FFT_PTS;j++)
                    DATA(j, y1[j]);

                realft(FFT_PTS,1);

                // realft() packs the real Nyquist term into the imaginary slot of bin 0. These
                // lines move it to bin 512 and zero the imaginary parts of both purely real bins.
                REAL(FFT_PTS/2,IMAG(0));
                IMAG(FFT_PTS/2,0);
                IMAG(0,0);
                // The smoothing is applied to the spectrum before its power is summed.
                hanning_window(TF_PTS);

                for  (j=0;j<TF_PTS;j++) {
                    RFFT1[j]=REAL(j);
                    IFFT1[j]=IMAG(j);
                    // Summing squared magnitudes builds the channel-1 auto spectrum across
                    // windows.
                    sPP1[j]=sPP1[j]+(RFFT1[j]*RFFT1[j]+IFFT1[j]*IFFT1[j]);
                }

                for  (j=0;j<FFT_PTS;j++)
                    DATA(j, y2[j]);

                realft(FFT_PTS,1);

                REAL(FFT_PTS/2,IMAG(0));
                IMAG(FFT_PTS/2,0);
                IMAG(0,0);
                hanning_window(TF_PTS);

                for  (j=0;j<TF_PTS;j++) {
                    RFFT2[j]=REAL(j);
                    IFFT2[j]=IMAG(j);
                    sPP2[j]=sPP2[j]+(RFFT2[j]*RFFT2[j]+IFFT2[j]*IFFT2[j]);
                }

                for  (j=0;j<TF_PTS;j++) {
                    // Accumulates conj(X1)*X2: the real part is R1R2+I1I2 and the imaginary part
                    // is R1I2-I1R2.
                    RFFT1FFT2[j]=RFFT1FFT2[j]+(RFFT1[j]*RFFT2[j]+IFFT1[j]*IFFT2[j]);
                    IFFT1FFT2[j]=IFFT1FFT2[j]+(-IFFT1[j]*RFFT2[j]+RFFT1[j]*IFFT2[j]);
                }

                // Stopping at the last counted window means no samples are loaded for a window
                // beyond nwindow.
                if  (i==nwindow-1) break;

                for  (j=0;j<FFT_PTS;j++) {
                    // Window i+1 starts at sample (i+1)*(FFT_PTS-noverlap).
                    y1[j]=values1[j+(FFT_PTS-noverlap)*(i+1)];
                    y2[j]=values2[j+(FFT_PTS-noverlap)*(i+1)];
                }

            }

            // For example, sampleRate 100 gives 0.09765625 Hz per bin.
            tfFreqStep=(double) sampleRate/FFT_PTS;

            for  (i=0;i<TF_PTS;i++) {
                // With that step and corner 10, bins 0..102 are kept (102*0.0977=9.96), and bin
                // 103 (10.06) stops the loop, so nFsPerCh is 103.
                if  (tfFreqStep*i>corner) break;
                nFsPerCh=i+1;
                // Turns the sums into averages per window.
                sPP1[i]=sPP1[i]/nwindow;
                sPP2[i]=sPP2[i]/nwindow;
                RFFT1FFT2[i]=RFFT1FFT2[i]/nwindow;
                IFFT1FFT2[i]=IFFT1FFT2[i]/nwindow;

                // Gain is the cross-spectrum magnitude divided by the channel-1 auto spectrum.
                gain_factor[i]=Math.sqrt(
                    ((RFFT1FFT2[i])*(RFFT1FFT2[i])) + (IFFT1FFT2[i])*(IFFT1FFT2[i])) /
                    (sPP1[i]);
                // Phase is the cross-spectrum angle as a fraction of pi, in the range -1..1.
                phase_factor[i]=Math.atan2((IFFT1FFT2[i]),(RFFT1FFT2[i]))/(Math.PI);
            }

            // Saved before conversion, so gain_factor0() reports the linear bin-0 gain.
            gainFactor0=gain_factor[0];
            if  (tfDB==0) {
                for  (i=0;i<nFsPerCh; i++) {
                    // Dividing the natural log by ln 10 gives log10, so this is 20*log10(gain) in
                    // dB; phase is negated, multiplied by 1000 and divided by pi.
                    gain_factor[i]=20.0f*Math.log((gain_factor[i]))/INVLOG10E;
                    phase_factor[i]=-phase_factor[i]*1000/(Math.PI);
                }
            } else if  (tfDB==1) {
                // Starts at 1 because gain_factor[0] is the reference divisor and must stay linear
                // until every other bin is converted.
                for  (i=1;i<nFsPerCh; i++) {
                    gain_factor[i]=20.0f*Math.log(
                        (gain_factor[i]/gain_factor[0]))/INVLOG10E;
                    phase_factor[i]=-phase_factor[i]*1000/(Math.PI);
                }
                // Bin 0 relative to itself is 0 dB.
                gain_factor[0]=0.0;
                phase_factor[0]=-phase_factor[0]*1000/(Math.PI);
            }

            tfDetermined=true;
        }

        return true;

    }


    //--------------------------------------------------------------------------
    //
    // Real to Pure Real FFT.
    void realft(int nPts, int isign) {

      int i, i1, i2, i3, i4, n2p3;
      // The nPts real samples are treated as n complex pairs; with nPts 1024, n is 512.
      int n = nPts / 2;
      double c1 = 0.5, c2, h1r, h1i, h2r, h2i;
      double wr, wi, wpr, wpi, wtemp, theta;
      double first;
      
      theta = Math.PI / n;
      if (isign == 1) {
	c2 = -0.5;
	// The forward case transforms the packed samples as n complex values, and the loop below then
	// separates the two interleaved real spectra.
	fourier(n, +1);
      }
      else  {
	c2 = 0.5;
	theta = -theta;
      }
      // A trig recurrence advances the twiddle factors: wpr=-2sin^2(theta/2) and wpi=sin(theta)
      // rotate (wr,wi) by theta each step, with no sin or cos call per bin.
      wtemp = Math.sin(0.5 * theta);
      wpr = -2.0 * wtemp * wtemp;
      wpi = Math.sin(theta);
      wr = 1.0 + wpr;
      wi = wpi;
      n2p3 = 2 * n + 3;
      for (i = 2; i <= n / 2; i++)  {
	// Here i1=2i-1, i2=i1+1, i3=2n+3-i2 and i4=i3+1, pairing bin i with its mirror n+2-i; for i=2
	// and n=512 these are 3, 4, 1023 and 1024.
	i4 = 1 + (i3 = n2p3 - (i2 = 1 + (i1 = i + i - 1)));
	h1r = c1 * (FDATA(i1) + FDATA(i3));
	h1i = c1 * (FDATA(i2) - FDATA(i4));
	h2r = -c2 * (FDATA(i2) + FDATA(i4));
	h2i = c2 * (FDATA(i1) - FDATA(i3));
	FDATA(i1, h1r + wr * h2r - wi * h2i);
	FDATA(i2, h1i + wr * h2i + wi * h2r);
	FDATA(i3, h1r - wr * h2r + wi * h2i);
	FDATA(i4, -h1i + wr * h2i + wi * h2r);
	wr = (wtemp = wr) * wpr - wi * wpi + wr;
	wi = wi * wpr + wtemp * wpi + wi;
      }
      if (isign == 1)  {
	// DC and Nyquist are both real, so they share slots 1 and 2: FDATA(1) becomes DC and FDATA(2)
	// becomes Nyquist.
	first = FDATA(1);
	FDATA(1, first + FDATA(2));
	FDATA(2, first - FDATA(2));
      }
      else {
	// The inverse branch, which tf() never requests.
	first = FDATA(1);
	FDATA(1, c1 * (first + FDATA(2)));
	FDATA(2, c1 * (first - FDATA(2)));
	fourier(n, -1);
      }
      if (isign == -1)  {
	for (i = 1; i < nPts; i++) {
	  FDATA(i, FDATA(i) / n);
	}
      }
    }


    //--------------------------------------------------------------------------
    //
    // Fourier Transform.
    void fourier(int nn, int isign) {

      int n, mmax, m, j, istep, i;
      double wtemp, wr, wpr, wpi, wi, theta;
      double tempr, tempi;

      // n counts flat entries, two per complex value.
      n = nn << 1;
      j = 1;
      // Bit-reversal reordering: j tracks the reversed index of i, and swapping only when j>i
      // moves each pair once.
      for (i = 1; i < n; i += 2) {
	if (j > i) {
	  SWAP(j, i);
	  SWAP(j + 1, i + 1);
	}
	m = n >> 1;
	while (m >= 2 && j > m) {
	  j -= m;
	  m >>= 1;
	}
	j += m;
      }

      // Each butterfly pass doubles mmax until it spans all n entries, giving log2(nn) passes; nn
      // 512 gives 9.
      mmax = 2;
      while (n > mmax)  {
	istep = mmax << 1;
	// The sign of isign sets the sign of the exponent.
	theta = 2 * Math.PI / (isign * mmax);
	wtemp = Math.sin(0.5 * theta);
	wpr = -2.0 * wtemp * wtemp;
	wpi = Math.sin(theta);
	wr = 1.0;
	wi = 0.0;
	for (m = 1; m < mmax; m += 2)  {
	  for (i = m; i <= n; i += istep)  {
	    j = i + mmax;
	    // Combines entries i and j=i+mmax with the twiddle (wr,wi) and writes both results back in
	    // place.
	    tempr = wr * FDATA(j) - wi * FDATA(j + 1);
	    tempi = wr * FDATA(j + 1) + wi * FDATA(j);
	    FDATA(j, FDATA(i) - tempr);
	    FDATA(j + 1, FDATA(i + 1) - tempi);
	    FDATA(i, FDATA(i) + tempr);
	    FDATA(i + 1, FDATA(i + 1) + tempi);
	  }
	  wr = (wtemp = wr) * wpr - wi * wpi + wr;
	  wi = wi * wpr + wtemp * wpi + wi;
	}
	mmax = istep;
      }

    }


    //--------------------------------------------------------------------------
    //
    // Hanning Window.
    void hanning_window (int nPoints) {

      double pR;
      double pI;
      double tR;
      double tI;
      
      // pR and pI hold the previous bin's value from before it was overwritten; starting them at 0
      // treats the bin below 0 as zero.
      pR = 0.0;
      pI = 0.0;
      for (int i = 0; i < nPoints-1; i++) {
	// Each bin becomes (2X[i]-X[i-1]-X[i+1])/4, the frequency-domain form of a Hann window.
	tR = (2.0f * REAL(i) - pR - REAL(i + 1)) / 4.0f;
	pR = REAL(i);
	REAL(i, tR);
	tI = (2.0f * IMAG(i) - pI - IMAG(i + 1)) / 4.0f;
	pI = IMAG(i);
	IMAG(i, tI);
      }
      // The last bin has no upper neighbour, so only its lower one is subtracted.
      REAL(nPoints-1, (2.0f * REAL(nPoints-1) - pR) / 4.0f);
      IMAG(nPoints-1, (2.0f * IMAG(nPoints-1) - pI) / 4.0f);

    }


}
