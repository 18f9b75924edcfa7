package kmi.tools;

/**
 * Data set that derives the natural frequency and damping of an FBA from its
 * recorded response.
 * 
 */
public class FBANFDAMPDataSet extends DataSet
{
	/**
	 * Construct dataset with double values.
	 * @param data a double array with values
	 * @param length the length
	 * @param sampleRate the sample rate
	 */
	public FBANFDAMPDataSet(double[] data, int length, int sampleRate)
	{
		super(data, length);
		this.sampleRate = sampleRate;
		this.sensitivity = 1.;
		// Works on its own copy of the first length samples.
		values1 = new double[length];
		for (int i=0; i<length; i++)
		{
			values1[i] = data[i];
		}
		nAccelPerCh = length;
		
		init();
	}
	
	void init()
	{
		FBASRTDetermined = false;
		super.init();
	}
	
	/**
	 * Set sensitivity
	 * @param sensitivity the sensitivity
	 */
	public void sensitivity(double sensitivity)
	{
		this.sensitivity = sensitivity;
		// Resets the cached result so the next query recomputes it.
		init();
	}

	//=====================

	// Both are 0 when the record gives no result
	public double SRTFreq()
	{
		// Each call may run the full analysis again.
		return FBASRTDataSet() ? naturalFreq : 0.;
	}
	
	public double SRTDamping()
	{
		return FBASRTDataSet() ? damping : 0.;
	}
	
	// Calculate FBA natural frequency and damping
	// 1. Background level   [T1STBACKGROUNDSTART, +D1STBACKGROUND]
	// 2. First pulse        the lowest sample of the data set
	// 3. Tapered pulse plus ring data [pulse end, +DRING]; the FFT peak gives the natural frequency
	// 4. Damping from the mean after the highest point [+O2NDPULSE, +D2NDPULSESTOP]
	//    and the final minimum
	
	int sampleRate;
	double sensitivity;	
	int      nFsPerCh;
	
	boolean    FBASRTDetermined = false;
	public static final int FFT_RECTANGULAR = 0;
	public static final int FFT_HANNING     = 1;
	public static final int FFT_HAMMING = 2;
	
	static final double FFT_RATIO_DEFAULT = 0.1;
	static final double FFT_LIMIT_DEFAULT = 1.1;
	
	static double  T1STBACKGROUNDSTART = 0.;
	static double  D1STBACKGROUND = 0.9;
	static double  DRING = 1.8;
	static double  O2NDPULSE = 0.25;
	static double  D2NDPULSESTOP = 1.25;
	
	double damping      = 0.707;
	double naturalFreq  = 50;
	double durationRingTap = 0.03;
	double fftFreqStepLimit = 0.062;
	int nAccelPerCh = 7200;
	double[] values1;
	
	boolean FBASRTDataSet()
	{
		if (FBASRTDetermined)
			return true;
		
		
		double   mean = 0.;
		double[] vTmp = null;
		double[] vComplexFFT = null;

		vTmp = new double[nAccelPerCh];
		for (int k=0; k<nAccelPerCh; k++)
		{
			vTmp[k] = values1[k];
		}
		
		//1 get mean background
		int i0,i1;
		// Background window in samples. At 100 Hz it covers samples 0 to 89.
		i0 = (int)(T1STBACKGROUNDSTART * sampleRate);
		i1 = i0 + (int)(D1STBACKGROUND * sampleRate);
		if (i1 >= nAccelPerCh)
			return false;
		mean = 0.;
		for (int k=i0; k <i1; k++)
			mean = mean + vTmp[k];
		mean = mean / (i1-i0);
		
		//2 find the 1st pulse push, lowest of the whole data set
		int i1stPulsePush = 0;
		// Starts from the background mean, so if no sample falls below it, the pulse index stays
		// 0.
		double minTmp = mean;
		for (int k=0; k <nAccelPerCh; k++)
		{
			if (vTmp[k] < minTmp)
			{
				minTmp = vTmp[k];
				i1stPulsePush = k;
			}
		}
		
		//3 get pulse and ring data
		// FFT length: smallest power of 2 whose frequency step is within fftFreqStepLimit
		int N = 2;
		double vFreq;
		// N doubles until sampleRate/N is at most fftFreqStepLimit. At 100 Hz this gives N=2048
		// and vFreq of about 0.0488 Hz per bin. N is then at least sampleRate/0.062, about 16 s of
		// samples, so the pulse plus the 1.8 s ring always fits.
		for (vFreq = sampleRate / 2.0; vFreq > fftFreqStepLimit; vFreq = (double)sampleRate / N)
			N *= 2;
		
		double[] vIn;
		vIn = new double[N];
		
		// pulse, tapered with a half cosine window
		int i = 0;
		i0 = (int)(durationRingTap * sampleRate);
		if (i1stPulsePush + i0 >= nAccelPerCh)
			return false;
		for (int k=0; k <=i0; k++)
		{
			// Rising half-cosine weights. At 100 Hz, i0 is 3, giving weights 0, 0.146, 0.5 and
			// 0.854 for the four pulse samples.
			vIn[i] = vTmp[k+i1stPulsePush] * 0.5 * (1. - Math.cos(Math.PI * i / (i0+1)));
			i++;
		}
		
		// ring
		i0 = i1stPulsePush + (i0 + 1);
		i1 = i0 + (int)(DRING * sampleRate);
		if (i1 >= nAccelPerCh)
			return false;
		
		for (int k=i0; k <i1; k++)
		{
			vIn[i] = vTmp[k];
			i++;
		}
		
		double vTmp1 =  0.;
		// remove the mean
		for (int k=0; k <i; k++)
		{
			vTmp1 +=  vIn[k]; 
		}
		vTmp1 = vTmp1 / i;
		for (int k=0; k <i; k++)
		{
			vIn[k] -=  vTmp1;
		}
		// center the samples in the FFT buffer, zero padded on both sides
		int i2 = (N-i)/2;
		// Copies from the end backwards so the overlapping move does not overwrite samples not yet
		// copied.
		for (int k=i-1; k>=0; k--)
			vIn[k+i2] = vIn[k];
		for (int k=0; k <i2; k++)
		{
			vIn[k] = 0;			
		}
		for (int k=i2+i; k <N; k++)
		{
			vIn[k] =  0;			
		}
			
		vComplexFFT = new double[N * 2];
		for (int k=0; k <N; k++)
		{
			vComplexFFT[k*2] = vIn[k];
			vComplexFFT[k * 2 + 1] = 0.; 			
		}
		
		if (BasicFft(vComplexFFT, N, 1) == false)
			return false;
		
		// Only magnitudes are used later, and conjugation leaves them unchanged.
		for (int k=0; k<N; k++)
		{
			// conjugate
			vComplexFFT[2*k+1] *= -1;
		}
		
		// natural frequency
		double mag, sum = 0;
		double maxCMag=0.;
		// Bins 0 to N/2 run up to the Nyquist frequency, and bin k is k*vFreq Hz. A peak at bin 0
		// yields 0 and is rejected below.
		for (int k=0; k <N/2 + 1; k++)
		{
			sum = vComplexFFT[2*k] * vComplexFFT[2*k] + vComplexFFT[2*k+1] * vComplexFFT[2*k+1];
			mag = Math.sqrt(sum);
			// The same scale applies to every bin, so it does not change which bin is the peak.
			mag /= sampleRate;
			if (maxCMag < mag)
			{
				maxCMag = mag;
				naturalFreq = k * vFreq;
			}
		}
		if (naturalFreq <= 0.)
			return false;
	
		//damping
		//find the highest point after the ring
		int iMaxPoint = i1;
		double maxTmp = mean;
		for (int k=i1; k <nAccelPerCh; k++)
		{
			if (vTmp[k] > maxTmp)
			{
				maxTmp = vTmp[k];
				iMaxPoint = k;
			}
		}
		i0 = iMaxPoint + (int)(O2NDPULSE * sampleRate);
		i1 = i0 + (int)(D2NDPULSESTOP * sampleRate);
		// get background mean for 2nd pulse
		if (i1 >= nAccelPerCh)
			return false;
		sum = 0.;
		for (int k=i0; k <i1; k++)
			sum += vTmp[k];
		double meanBackground = sum / (i1-i0);
		
		//get final minimum tail value
		double minTail = mean;
		for (int k=i1; k <nAccelPerCh; k++)
		{
			if (vTmp[k] < minTail)
			{
				minTail = vTmp[k];
			}
		}
		// Both differences must be positive so the log argument is positive and finite.
		if (meanBackground <= mean || minTail >= mean)
			return false;
		// calc damping
		double nMin = Math.log(Math.abs((meanBackground - mean) / (mean - minTail)));
		damping = Math.sqrt(nMin * nMin + Math.PI*Math.PI);
		damping = nMin / damping;
		// A ratio of 1 or less gives damping of 0 or less.
		if (damping <= 0.)
			return false;
			
		return true;
	}	

	/**
	 * In-place radix-2 FFT. It always returns true.
	 */
	boolean BasicFft(double[] Data, int nn, int isign)
	{
		// Replaces Data[] by its discrete Fourier transform, if isign is input as 1; or replaces
		// Data[] by nn times its inverse discrete Fourier transform, if isign is input as -1.
		// Data holds nn complex values as interleaved real/imaginary pairs (length 2*nn).
		// nn MUST be an integer power of 2 (this is not checked).
		
		int mmax,Istep,i,j,m,ii;
		double wtempr,Twopi,wpr,wpi,wr,wi,theta;double    tempr,tempi;
    	Twopi=2 * Math.PI;
    	// n is the array length. i and j are 1-based, so element x is stored at x-1.
    	int n = nn << 1;
    	
		j=1; // bit reversal reordering
		for (i=1; i<n; i+=2)
		{
			if(j>i)
			{
				tempr=Data[j-1];
				Data[j-1]=Data[i-1];
				Data[i-1]=tempr;
				tempi=Data[j];
				Data[j]=Data[i];
				Data[i]=tempi;
			}
			m=n >> 1;
			while (m >=2 && j>m)
			{
				j-=m;
				m >>= 1;
			}
			j+=m;
		}
		mmax=2;
		while(n>mmax)
		{
			Istep=mmax << 1;
	         theta=isign*(Twopi/mmax);
	         wtempr=Math.sin(0.5*theta);
	         // wpr is cos θ − 1, and wpi is sin θ. The recurrence below rotates (wr, wi) by θ
	         // without calling cos or sin for each step.
	         wpr = -2.0*wtempr*wtempr;
	         wpi=Math.sin(theta);
	         wr=1.0;
	         wi=0.0;
	         for (ii=1; ii<mmax; ii+=2) 
	         {
	             for (i=ii; i<n; i+=Istep)
	             {
	                 j=i+mmax;
	                 tempr=wr*Data[j-1]-wi*Data[j];
	                 tempi=wr*Data[j]+wi*Data[j-1];
	                 Data[j-1]=Data[i-1]-tempr;
	                 Data[j]=Data[i]-tempi;
	                 Data[i-1]=Data[i-1]+tempr;
	                 Data[i]=Data[i]+tempi;
	             }
	         wtempr=wr;
	         wr=wr*wpr-wi*wpi+wr;
	         wi=wi*wpr+wtempr*wpi+wi;
	         }
	         mmax=Istep;
        }
    
		return true;
		}
	}
