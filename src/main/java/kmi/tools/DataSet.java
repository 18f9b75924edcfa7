package kmi.tools;

/**
 * Statistical analysis of a data set.
 */


public class DataSet 
{
   // Fields

   boolean meanDetermined, absPeakDetermined, minPeakDetermined, 
           maxPeakDetermined, rmsDetermined, 
           rmsInGDetermined, rmsIndBDetermined;

   
   /**
    * Cached results; each is valid only while its matching Determined flag is true.
    */
   double meanValue, absPeakValue, minPeakValue, maxPeakValue,
          rmsValue, rmsInGValue, rmsIndBValue, scaleFactor,
          fullScale; 

          
   int absPeakIndexValue, minPeakIndexValue, maxPeakIndexValue,
       meanTypeValue, meanPointCount;

   double[] values;
   int size;
   double dsize;


   // Public fields
   public static final int MEAN_ENTIRE_FILE = 0;
   public static final int MEAN_N_POINTS    = 1;   
   public static final int MEAN_DETREND     = 2;


   // Package fields
   static final int BESTFIT_SECTIONS  = 20;
   

   // Constructors
   /**
    * Provide values, creates a copy
    */ 
   public
   DataSet( double[] inValues, int inSize)
   {
      values = new double[inSize];
      for( int i=0; i<inSize; i++ )
      {
         values[i] = inValues[i];
      }
      size = inSize;
      dsize = size;
      meanTypeValue = MEAN_ENTIRE_FILE;
      meanPointCount = size;
      init();
   }
   
   
   /**
    * Provide values, creates a copy
    */ 
   public
   DataSet( double[] inValues, int start, int end )
   {
       // end is inclusive: start 2 and end 5 copy four values.
       size = end - start + 1;
       values = new double[size];
       for( int i = 0;  i < size;  i++ )
           values[i] = inValues[i+start];
       dsize = size;
       meanTypeValue = MEAN_ENTIRE_FILE;
       meanPointCount = size;
       init();
   }   


   /**
    * Creates a copy.
    *
    * @param inValues values to copy.
    *
    */
   public
   DataSet( double[] inValues )
   {
      int inSize = inValues.length;
      values = new double[inSize];
      
      for( int i=0; i<inSize; i++ )
         values[i] = inValues[i];
         
      size = inSize;
      dsize = size;
      meanTypeValue = MEAN_ENTIRE_FILE;
      meanPointCount = size;
      init();
   }
   
   
   /**
    * Creates a copy.
    *
    * @param inValues values to copy.
    *
    */
   public
   DataSet( int[] inValues )
   {
      int inSize = inValues.length;
      values = new double[inSize];
      
      for( int i=0; i<inSize; i++ )
         values[i] = inValues[i];
         
      size = inSize;
      dsize = size;
      meanTypeValue = MEAN_ENTIRE_FILE;
      meanPointCount = size;
      init();
   }


   /**
    * Creates a copy.
    *
    * @param inValues values to copy.
    *
    */
   public
   DataSet( int[] inValues, int inSize )
   {
      values = new double[inSize];
      
      for( int i=0; i<inSize; i++ )
         values[i] = inValues[i];
         
      size = inSize;
      dsize = size;
      meanTypeValue = MEAN_ENTIRE_FILE;
      meanPointCount = size;
      init();
   }


   /** 
    * Basic initialization.
    */
   void
   init()
   {
      meanDetermined = false;
      absPeakDetermined = false;
      minPeakDetermined = false;
      maxPeakDetermined = false;
      rmsDetermined = false;
      rmsInGDetermined = false;
      rmsIndBDetermined = false;
      scaleFactor = 1.0;
      fullScale = 1.0;
   }
   

   /**
    * Provide a reference to the private data set
    */
   public double[]
   values()
   {
      // Returns the internal array, not a copy; changes made through it leave any cached
      // statistics in place.
      return values;
   }

   
   /**
    * Test the scale factor to see if recalculation is needed.
    *
    * @param   scaleFactor   new scale factor
    *
    * @return  none
    *
    */
   void
   newScaleFactor( double scaleFactor )
   {
      // Only the G result depends on the scale factor, so only that cache is dropped.
      if( this.scaleFactor != scaleFactor )
      {
         rmsInGDetermined = false;
         this.scaleFactor = scaleFactor;
      }
   }
   
   
   /**
    * Test the full scale to see if recalculation is needed.
    *
    * @param   fullScale  new full scale
    *
    * @return  none
    *
    */
   void
   newFullScale( double fullScale )
   {
      if( this.fullScale != fullScale )
      {
         rmsIndBDetermined = false;
         this.fullScale = fullScale;
      }
   }

   
   /**
    * Determine the number of data points.
    *
    * @param   none
    *
    * @return   number of data points, integer
    *
    */
   public int
   points()
   {
      return size;
   }


   /**
    * Return of a data point.
    *
    * @param   index   index of the desired point
    *
    * @return   value at index
    *
    * @throws Run time exception ArrayIndexOutOfBounds is index is greater than data size
    */
   public double
   valueAt(int index)
   {
      return values[index];
   }
   
   
   /**
    * Set the type for determining the mean.
    *
    * @param  mtype   type for determining the mean
    *
    * @return       none
    *
    */
   public void
   meanType( int mtype )
   {
      meanTypeValue = mtype;
      meanPointCount = size;   
      meanDetermined = false;        // force re-calculation
   }


   /**
    * Set the type for determining the mean.
    *
    * @param   meanType               type for determining the mean
    * @param  pointCount              number of points starting from first
    *
    * @return       none
    *
    */
   public void
   meanType(int meanType, int pointCount)
   {
      meanTypeValue = meanType;
      // pointCount is used only by MEAN_N_POINTS; mean() replaces it with the full size for the
      // other types.
      meanPointCount = pointCount;   
      meanDetermined = false;        // force re-calculation
   }

   
   /**
    * Calculate the mean value depending on the mean type.
    *
    * @param   none
    *
    * @return       computed mean value
    *
    */
   public double
   mean()
   {
      double sum = 0.0;

      if( !meanDetermined )
      {
         switch( meanTypeValue )
         {
            case MEAN_ENTIRE_FILE:
            // MEAN_DETREND uses the plain full mean here; the trend line is fitted only in
            // removeMean.
            case MEAN_DETREND:
               meanPointCount = size;
            // Deliberate fall-through: the first two types reset the count to size, then share the
            // summing loop.
            case MEAN_N_POINTS:
               for( int i = 0; i < meanPointCount; i++ )
               {
                  sum += values[i];
               }
               meanValue = sum / meanPointCount;
               break;
            // An unknown type leaves meanValue as it was, but still marks it determined.
            default:
         }
         meanDetermined = true;
      }
      return meanValue;
   }

   
   /**
    * Calculate the minimum peak value.
    *
    * @param   none
    *
    * @return       computed minimum peak value
    */
   public double
   minPeak()
   {
      if( !minPeakDetermined )
      {
         double value;
         // Starting at infinity means the first sample always wins. With no samples the result
         // stays infinite and the index is untouched.
         minPeakValue = Double.POSITIVE_INFINITY;

         for( int i=0; i<size; i++ )
         {
            value = values[i];
            if( value < minPeakValue )
            {
               minPeakValue = value;
               minPeakIndexValue = i;
            }
         }
         minPeakDetermined = true;
      }
      return minPeakValue;
   }


   /**
    * Provides the index to the minimum value.
    *
    * @param   none
    *
    * @return   the index to the minimum value, integer
    */
   public int
   minPeakIndex()
   {
      this.minPeak();    // Make sure it is computed
      return minPeakIndexValue;
   }

   
   /**
    * Calculate the maximun peak value.
    *
    * @param   none
    *
    * @return    computed maximum peak value
    */
   public double
   maxPeak()
   {
      if( !maxPeakDetermined )
      {
         double value;
         maxPeakValue = Double.NEGATIVE_INFINITY;
         
         for( int i=0; i<size; i++ )
         {
            value = values[i];
            if( value > maxPeakValue )
            {
               maxPeakValue = value;
               maxPeakIndexValue = i;
            }
         }
         maxPeakDetermined = true;
      }
      return maxPeakValue;
   }
   

   /**
    * Provides the index to the maximum value.
    *
    * @param   none
    *
    * @return  the index to the maximum value, integer
    */
   public int
   maxPeakIndex()
   {
      this.maxPeak();    // Make sure it is computed
      return maxPeakIndexValue;
   }

   
   /**
    * Calculate the absolute value of the maximum peak value.
    *
    * @param   none
    *
    * @return    computed absolute peak value
    */
   public double
   absPeak()
   {  
      if( !absPeakDetermined )
      {
         absPeakValue = this.maxPeak();   // majorpeak
         absPeakIndexValue = this.maxPeakIndex();
         
         // Compares magnitudes, and ties keep the maximum. For {-5, 3}: the max is 3 at index 1,
         // but |-5| = 5 is larger, so the result is 5 at index 0.
         if( absPeakValue < 0.0 ) absPeakValue = -absPeakValue;

         double minPeakValue = this.minPeak();
         if( minPeakValue < 0.0 ) minPeakValue = -minPeakValue;
         
         if( minPeakValue > absPeakValue )
         {
            absPeakValue = minPeakValue;
            absPeakIndexValue = this.minPeakIndex();
         }
         absPeakDetermined = true;
      }
      return absPeakValue;
   }


   /**
    * Provides the index to the absolute value of the maximum value.
    *
    * @param   none
    *
    * @return  the index to the absolute value of the maximum value, integer
    */
   
   public int
   absPeakIndex()
   {
      this.absPeak();    // Make sure it is computed
      return absPeakIndexValue;
   }

   
   /**
    * Calculate the RMS value.
    *
    * @param   none
    *
    * @return    rms value
    */
    public double
    rms()
    {
       if( !rmsDetermined )
       {
          double sum = 0.0;
          double mean = this.mean();
          
          for( int i=0; i<size; i++ )
          {
             // Deviation from the current mean(), which follows the mean type, divided by size
             // rather than size - 1. {1, 3} gives 1.0.
             double meanDevR = values[i] - mean;
             sum += meanDevR * meanDevR;
          }
          rmsValue = Math.sqrt( sum / dsize );
          rmsDetermined = true;
       }
       return rmsValue;
    }


   /**
    * Calculates RMS value in engineering units.
    *
    * @param   scaleFactor   scale factor of transducer to engineering units
    *
    * @return   RMS value in G's (note G is defined by user)
    *
    */
   public double
   rmsInG( double scaleFactor )
   {
      this.newScaleFactor( scaleFactor );   // Note this method determines whether or not to continue
      
      if( !rmsInGDetermined )
      {
         // Divides the cached rms; with rms 0.5 and scale factor 0.1 the result is 5.0.
         rmsInGValue = this.rms() / scaleFactor;
         rmsInGDetermined = true;
      }
    
      return rmsInGValue;
   }


   /**
    * Calculates RMS value in dB.
    *
    * @param   fs      Fullscale of system in Volts
    *
    * @return   RMS value in dB
    *
    */
   public double
   rmsIndB( double fs)
   {
      this.newFullScale(fs);
    
      if( !rmsIndBDetermined)
      {
         // fullScale*2/(2*sqrt 2) is fullScale/sqrt 2, and dividing the natural log by ln 10 gives
         // 20*log10. With fullScale 1.0 and rms 0.07071 the ratio is 0.1, so -20 dB, reported as
         // 20 after the sign flip below.
         rmsIndBValue = 20.0 * Math.log( this.rms() / (fullScale * 2.0/(2.0*Math.sqrt(2.0))) ) / 2.302585093;
         if( rmsIndBValue < 0.0) rmsIndBValue = -rmsIndBValue;
         
         rmsIndBDetermined = true;
      }
      return rmsIndBValue;
   }

   
   /**
    * Remove calculated mean value from the data.
    * Note: the data is modified in place.
    *
    * @param   none
    *
    * @return   none
    *
    */
   public void
   removeMean()
   {  
      double mean;
      
      switch( meanTypeValue )
      {
          case MEAN_DETREND:
             final double[] sumX = new double[BESTFIT_SECTIONS];
             final double[] sumY = new double[BESTFIT_SECTIONS];
             final int[] count = new int[BESTFIT_SECTIONS];
             // Rounds up so at most BESTFIT_SECTIONS blocks are made: 45 points give a window of 3
             // and 15 blocks, 100 points a window of 5 and 20 blocks.
             final int windowSize =
                (size + BESTFIT_SECTIONS - 1) / BESTFIT_SECTIONS;
             int blockIndex = -1;
             if( size > 0 )
                for( int index = 0;  index < size;  index++ )
                {
                   if( ( index % windowSize ) == 0 )
                   {
                      blockIndex++;
                      sumX[blockIndex] = 0.0;
                      sumY[blockIndex] = 0.0;
                   }
                   sumX[blockIndex] += index;
                   sumY[blockIndex] += values[index];
                   count[blockIndex]++;
                }
             final int blocks = blockIndex + 1;  // the last may be partial
             double sum1XX = 0.0;
             double sum1XY = 0.0;
             double sum1Y = 0.0;
             double sum1X = 0.0;
             // Least-squares line through the (mean index, mean value) point of each block, so
             // every block counts equally whatever its sample count.
             for( int blockIx = 0;  blockIx < blocks;  blockIx++ )
             {
                double blockMeanX = sumX[blockIx] / count[blockIx];
                double blockMeanY = sumY[blockIx] / count[blockIx];
                sum1X += blockMeanX;
                sum1XX += blockMeanX * blockMeanX;
                sum1Y += blockMeanY;
                sum1XY += blockMeanX * blockMeanY;
             }
             final double slopeDenom = blocks * sum1XX - sum1X * sum1X;
             final double slope = (blocks * sum1XY - sum1X * sum1Y) / slopeDenom;
             final double offset = sum1Y / blocks - sum1X * slope / blocks;
             if( size > 0 )
                for( int index = 0;  index < size;  index++ )
                {
                   // Subtracts the fitted line at each index, leaving residuals around zero.
                   values[index] -= slope * index + offset;
                }
             break;
          case MEAN_ENTIRE_FILE:
          case MEAN_N_POINTS:
             mean = this.mean();
             for( int i=0; i<size; i++ )
                values[i] -= mean;
             break;
          default:
      }
      // Also resets scaleFactor and fullScale to 1.0, so the next rmsInG or rmsIndB call
      // recomputes.
      init();     // Reset fields, changing the data affects different stats
   }

}
