package ai.couture.obelisk.commons.maths.timeseries

import ai.couture.obelisk.commons.ml.algorithms.regression.lowlevel.OrthogonalRegression
import breeze.linalg._
import breeze.numerics.abs
import breeze.math.Complex
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, udf}
import scala.collection.mutable.WrappedArray

import scala.collection.mutable.ArrayBuffer

/**
  * Implementation of TimeSeriesMeasures for Spark with Scala
  *
  * @param windowSize the number of values to be examined at a given iteration
  * @param r the filter level (default is 2)
  * @param lag the offset between the two compared windows when looking for the maximum shift
  * @param trendEvalMethod method to perform time series decomposition when evaluating trend (default is LS)
  * @param support the support used when counting peaks (default is 1)
  * @param batchSize the width of each segment for the welch method
  * @param numSegments the number of segments for the welch method
  * @param shift the lag between segments for the welch method
  * @param freq peak frequency (default is 0.5)
  */

class TimeSeriesMeasures(private var windowSize: Int,
                         private var r: Int,
                         private var lag: Int,
                         private var trendEvalMethod: String,
                         private var support: Int,
                         private var batchSize: Int,
                         private var numSegments: Int,
                         private var shift: Int,
                         private var freq: Double,
                         private var inputCol: String,
                         private var outputCol: String) extends OrthogonalRegression with Serializable {

  /**
   * Defaults are window 5, filter level 2, lag 1, LS trend, support 1, batch 5, three segments,
   * shift 1, freq 0.5, reading features and writing timeSeriesFeatures.
   */
  def this() = this(5, 2, 1, "LS", 1, 5,
    3, 1, 0.5,"features", "timeSeriesFeatures")

  /**
    * Set Window Size Value
    * Default value: 5
    * @group setParam
    */
  def setWindowSize(windowSize: Int): this.type = {
    // Each setter returns this, so calls can be chained.
    this.windowSize = windowSize
    this
  }

  /**
    * Get Window Size Value
    * @group getParam
    */
  def getWindowSize: Int = this.windowSize

  /**
    * Set Filter Level Value
    * Default value: 2
    * @param r the filter level (default is 2)
    * @group setParam
    */
  def setFilterLev(r: Int): this.type = {
    this.r = r
    this
  }

  /**
    * Get Filter Level Value
    * Default value: 2
    * @group getParam
    */
  def getFilterLev: Int = this.r

  /**
    * Set Lag Value
    * Default value: 1
    * @group setParam
    */
  def setLag(lag: Int): this.type = {
    this.lag = lag
    this
  }

  /**
    * Get Lag Value
    * Default value: 1
    * @group getParam
    */
  def getLagValue: Int = this.lag

  /**
    * Set Trend Method Value
    * Default value: LS
    * @group setParam
    */
  def setTrendEvalMethod(trendEvalMethod: String): this.type = {
    this.trendEvalMethod = trendEvalMethod
    this
  }

  /**
    * Get Trend Method Value
    * Default value: LS
    * @group getParam
    */
  def getTrendEvalMethod: String = this.trendEvalMethod

  /**
    * Set Support Value
    * Default value: 1
    * @group setParam
    */
  def setSupport(support: Int): this.type = {
    this.support = support
    this
  }

  /**
    * Get Support Value
    * Default value: 1
    * @group getParam
    */
  def getSupport: Int = this.support

  /**
    * Set Batch Size Value
    * Default value: 5
    * @group setParam
    */
  def setBatchSize(batchSize: Int): this.type = {
    this.batchSize = batchSize
    this
  }

  /**
    * Get Batch Size Value
    * Default value: 5
    * @group getParam
    */
  def getBatchSize: Int = this.batchSize

  /**
    * Set Segments Value
    * Default value: 3
    * @group setParam
    */
  def setNumSegments(numSegments: Int): this.type = {
    this.numSegments = numSegments
    this
  }

  /**
    * Get Segments Value
    * Default value: 3
    * @group getParam
    */
  def getNumSegments: Int = this.numSegments

  /**
    * Set Shift Value
    * Default value: 1
    * @group setParam
    */
  def setShift(shift: Int): this.type = {
    this.shift = shift
    this
  }

  /**
    * Get Shift Value
    *
    * @group getParam
    */
  def getShift: Int = this.shift

  /**
    * Set Freq Value
    * Default value: 0.5
    * @group setParam
    */
  def setFreq(r: Double): this.type = {
    this.freq = r
    this
  }

  /**
    * Get Freq Value
    * Default value: 0.5
    * @group getParam
    */
  def getFreq: Double = this.freq

  def setInputCol(inputCol: String): this.type = {
    this.inputCol = inputCol
    this
  }
  def setOutputCol(outputCol: String): this.type = {
    this.outputCol = outputCol
    this
  }

  /**
   * The result holds every value except the one at index i, in order. An index outside the series
   * drops nothing.
   */
  def loocv(series: Array[Double], i: Int) : Array[Double] = {
    series.indices.filter( _ != i).map(series(_)).toArray
  }

  def centre(x: Double, m: Double) : Double = x - m

  def arrayDiff(x: Double, y: Double) : Double = x - y

  /**
    * Measure of lumpiness in the data.
    */
  def lumpiness(series: Array[Double], windowSize: Int) : Double = {
    val seriesLength = series.length
    if(seriesLength >= windowSize) {
      // The number of pieces is ceil(n / windowSize). For n 12 and window 5, the pieces hold 5, 5
      // and 2 values. A last piece of one value has NaN variance, and the NaN carries into the
      // result.
      val numSlices = seriesLength.toDouble/windowSize
      var exactPieces = numSlices.toInt
      val lastPieceSize = seriesLength % windowSize

      if (lastPieceSize!=0) exactPieces=exactPieces + 1

      val varianceArray = (0 until exactPieces).map( i =>
        variance(ArrayBuffer(series.slice(i*windowSize, (i+1)*windowSize):_*))
      )

      variance(ArrayBuffer(varianceArray:_*))
    }
    else Double.NaN
  }

  /**
    * Measure of stability in the data
    */
  def stability(series: Array[Double], windowSize: Int) : Double = {
    val seriesLength = series.length
    if(series.length >= windowSize) {
      val numSlices = seriesLength.toDouble/windowSize
      var exactPieces = numSlices.toInt
      val lastPieceSize = seriesLength % windowSize
      if (lastPieceSize!=0) exactPieces=exactPieces + 1

      val arraySlices = (0 until exactPieces).map( i =>
        ArrayBuffer(series.slice(i*windowSize, (i+1) * windowSize):_*))

      val meanArray = (0 until exactPieces).map ( i =>
        arraySlices(i).sum/arraySlices(i).length)

      // Each piece mean is one sample. When n equals windowSize there is only one piece, and the
      // variance is NaN.
      variance(ArrayBuffer(meanArray:_*))
    }
    else Double.NaN
  }

  /**
    * Used with apEn to measure the regularity and unpredictability of time series data.
    * Smaller values imply greater regularity. Larger values imply irregularity.
    * Higher values imply more complexity in data.
    */
  def phi(series: Array[Double],
          windowSize: Int,
          r: Int) : Double = {

    val seriesLength = series.length

    val numWindowArrays = seriesLength - windowSize + 1

    val windowArrays = (0 until numWindowArrays).map(i =>
      ArrayBuffer(series.slice(i, i+windowSize):_*)
    )

    val CVector: DenseVector[Double] = DenseVector.zeros(numWindowArrays)
    val CVectorLogNatural: DenseVector[Double] = DenseVector.zeros(numWindowArrays)

    (0 until numWindowArrays).foreach { i =>
      var lbCounts = 0
      (0 until numWindowArrays).foreach{ j =>

        val d = arrayDiff(windowArrays(i),windowArrays(j)).map(v => math.abs(v)).max
        if (d <= r) lbCounts=lbCounts+1
        CVector(i)=lbCounts.toDouble/numWindowArrays.toDouble
        CVectorLogNatural(i) = math.log(CVector(i))
      }
    }
    sum(CVectorLogNatural)/numWindowArrays
  }

  /**
    * Higher values imply more complexity in data.
    */
  def apEn(series: Array[Double], windowSize: Int, r: Int) : Double = {
    if(series.length >= windowSize) {
      // This is phi for windowSize minus phi for windowSize+1, and it needs at least windowSize
      // values.
      phi(series, windowSize, r)-phi(series,windowSize+1,r)
    }
    else Double.NaN
  }

  /**
    * Function to calculate the ACF given a lag
    *
    * @return autocorrelation values
    */
  def acf(series: Array[Double], lag: Int): Double = {
    val l = series.length

    // The bound keeps at least two values in each lagged slice, so both variances are defined.
    if(lag <= l-2) {
      val series1 = ArrayBuffer(series.slice(0, l-lag):_*)
      val series2 = ArrayBuffer(series.slice(lag, l):_*)

      autoCovariance(series, lag)/math.sqrt(variance(series1)*variance(series2))
    }
    else Double.NaN
  }

  def variance(x: ArrayBuffer[Double]) : Double = {
    val seriesLength = x.length
    if (x.length >= 2) {
      // This is the sample variance, divided by n-1. For [1,2,3] the mean is 2, the squared
      // deviations sum to 2, and the variance is 1. Fewer than two values give NaN.
      sqEl(centre(x,x.sum/seriesLength)).sum/(seriesLength-1)
    }
    else Double.NaN
  }

  def sqEl(x: ArrayBuffer[Double]): ArrayBuffer[Double] = x.map(v => v * v)

  /**
    * Function to calculate the autocovariance given a lag
    *
    * @return autocovariance values
    */
  def autoCovariance(series: Array[Double], lag: Int): Double = {
    val l = series.length
    if(lag <= l-2) {
      val Series: ArrayBuffer[Double] = ArrayBuffer(series:_*)
      // Both slices hold l-lag values and each is centred on its own mean. For [1,2,3,4] and lag
      // 1, the slices are [1,2,3] and [2,3,4], the products sum to 2, and 2/3 gives about 0.667.
      arrayMul(centre(Series.slice(0, l-lag),Series.slice(0, l-lag).sum/(l-lag)),
        centre(Series.slice(lag, l),Series.slice(lag, l).sum/(l-lag))).sum/(l-lag)
    }
    else Double.NaN
  }

  def centre(x: ArrayBuffer[Double], m: Double): ArrayBuffer[Double] = x.map(v => v - m)

  def arrayMul(x: ArrayBuffer[Double], y: ArrayBuffer[Double]): ArrayBuffer[Double] = {
    // The loop runs over the indices of x, so y must be at least as long as x.
    val arrayMultiplication: IndexedSeq[Double] = x.indices.map(i => x(i) * y(i))
    ArrayBuffer(arrayMultiplication:_*)
  }

  /**
    * Calculate the autocorrelation for all lags up to lagUpTo
    *
    * @return An array of autocorrelation values
    */
  def acfPlot(series: Array[Double], lagUpTo: Int) : Array[Double] = {
    // Lags run from 0 up to lagUpTo - 1, and lag 0 is included.
    val acfUpToLag = (0 until lagUpTo).map( i => acf(series,i))
    acfUpToLag.toArray
  }

  /**
    * Number of times the time series data crosses the mid line
    * The mid line is evaluated as the point halfway between the max and the
    * min values in the series.
    *
    * @return Count as a Double
    */
  def cPoints(series: Array[Double]) : Double = {
    val l = series.length
    if(l >= 2){
      val midLine = (max(DenseVector(series)) + min(DenseVector(series)))/2
      var cross = 0

      (0 until l-1).foreach{ i =>
        // The comparisons are strict, so a step landing exactly on the midline breaks a crossing.
        // The path 1, midline, 3 counts zero.
        if(series(i) < midLine && series(i + 1) > midLine || series(i) > midLine && series(i + 1) < midLine)
          cross = cross + 1
      }
      cross.toDouble
    }
    else Double.NaN
  }

  /**
    * Find maximum average level shift and its time index
    * The algorithm finds the largest shift in level by comparing
    * the means of two sliding windows of width w across the series
    */
  def maxLevelShift(series: Array[Double], windowSize: Int, lag: Int = 1) : Array[(Double, Double)] = {
    val Series: ArrayBuffer[Double] = ArrayBuffer(series:_*)
    val seriesLength = series.length
    var maxLevel = 0.0
    var index = 0

    // The maximum starts at 0.0, so if no window pair differs, the result is (0.0, 0). The
    // position reported is the start of the second window, i + lag.
    if(seriesLength >= lag+windowSize) {
      (0 until seriesLength-windowSize-lag+1).foreach { i =>
        val m1 = Series.slice(i, i + windowSize).sum / windowSize
        val m2 = Series.slice(i + lag, i + windowSize + lag).sum / windowSize
        val d = (m1 - m2).abs
        if (d > maxLevel) {
          maxLevel = d
          index = i + lag
        }
      }
      return Array((maxLevel, index.toDouble))
    }
    else Array((Double.NaN, Double.NaN))
  }

  /**
    * Find maximum average variance shift and its time index
    * The algorithm finds the largest shift in variance by comparing
    * the variances of two sliding windows of width w across the series
    */
  def maxVarShift(series: Array[Double], windowSize: Int, lag: Int = 1) : Array[(Double, Double)] = {
    val Series: ArrayBuffer[Double]= ArrayBuffer(series:_*)
    val seriesLength = series.length
    var maxVar = 0.0
    var index = 0

    if(seriesLength >= lag+windowSize) {
      (0 until seriesLength - windowSize - lag + 1).foreach { i =>
        // A window with NaN variance fails the comparison below and never updates the maximum.
        val v1 = variance(Series.slice(i, i + windowSize))
        val v2 = variance(Series.slice(i + lag, i + windowSize + lag))
        val d = (v1 - v2).abs
        if (d > maxVar) {
          maxVar = d
          index = i + lag
        }
      }
      Array((maxVar, index.toDouble))
    }
    else Array((Double.NaN, Double.NaN))
  }

  /**
    * Helper function to calculate median
    *
    * @return median
    */
  def median(xs: Seq[Double]) = percentile(xs, 50)

  /**
    * Helper function to calculate quartiles  and percentiles
    */
  def percentile(xs: Seq[Double], p: Int) : Double = {
    // Position is p(n+1)/100 on 1-based ranks, with linear interpolation between neighbours. For
    // [1,2,3,4] and p 25 the position is 1.25, which gives 1.25. For p 50 it is 2.5, which gives
    // 2.5. Positions below 1 clamp to the minimum and positions at or above n clamp to the
    // maximum. Empty input fails on head.
    val xs2 = xs.sorted
    val pos = (p*(xs.length + 1)).toDouble/100
    if (pos < 1) xs2.head
    else if (pos >= xs.length) xs2.last
    else {
      val pf = math.floor(pos).toInt
      val lower = xs2(pf - 1)
      val upper = xs2(pf)
      lower + (pos - math.floor(pos))*(upper - lower)
    }
  }

  /**
    * Moving Average
    *
    * @param windowSize width of window for rolling mean
    */
  def trendMA(series: Array[Double], windowSize: Int) : Array[((Double, Double), Double)] = {
    var windowLength = windowSize

    // The window is clamped to the series length. An empty series gives a window of 0, which
    // sliding rejects with an exception.
    if(series.length < windowSize) windowLength = series.length

    val tr = series.sliding(windowLength).map(c => c.sum/c.length).toArray
    // The first windowLength-1 raw values are put in front of the rolling means so the result
    // lines up with the series. Their errors are therefore zero. For length 5 and window 3, there
    // are 2 raw values and 3 means.
    val ma = series.slice(0, windowLength-1) ++ tr
    val zipped = series zip ma
    val err = zipped.map{case (x, y) => x - y}
    val zippedTotal = zipped zip err
    zippedTotal
  }

  /**
    * Calculates the seasonal indices from the per-season averages
    * with the least squares trend removed
    */
  def seasonMA(series: Array[Double], timeSpan: Int) : ArrayBuffer[Double] = {
    // Values are grouped by index modulo timeSpan and averaged, then sorted by season, giving one
    // mean per season.
    val avgVal = series.zipWithIndex.map{
      e => (e._1, e._2 % timeSpan)
    }.groupBy(_._2).toArray.map(x => (x._1, x._2.map(_._1).sum/x._2.length))
      .sortBy(_._1).map(_._2)

    val trendSeries = ArrayBuffer(trendLS(avgVal, timeSpan).map{case ((x, y), z) => z}:_*)

    val seriesWithTrendRemoved = arrayDiff(ArrayBuffer(avgVal:_*), trendSeries)

    val avgIndex = seriesWithTrendRemoved.sum/seriesWithTrendRemoved.length

    val seasonalIndices = seriesWithTrendRemoved.map(x => x*100/avgIndex)

    seasonalIndices
  }

  /**
    * Calculates the seasonal factors using the Ratio to Moving Average method
    */
  def seasonRM(series: Array[Double], timeSpan: Int) : ArrayBuffer[Double] = {
    val tr = series.sliding(timeSpan).map(c => c.sum/c.length).toArray
    val cma = tr.sliding(2).map(c => c.sum/c.length).toArray
    val CMA = series.slice(0,timeSpan-1) ++ tr.slice(timeSpan, timeSpan+1) ++ cma
    val rm = series zip(CMA) map{case (x, y) => x/y}

    val seasonalIndeces = rm.zipWithIndex.map{
      e => (e._1, e._2 % timeSpan)
    }.groupBy(_._2).toArray.map(x => (x._1, x._2.map(_._1).sum/x._2.length))
      .sortBy(_._1).map(_._2)

    ArrayBuffer(seasonalIndeces:_*)
  }

  /**
    * The Welch method to calculate the spectral density
    *
    * @param batchSize the width of each segment
    * @param numSegments the number of segments
    * @param shift the lag between segments
    * @param freq peak frequency (not used in the calculation)
    * @return Average Magnitude
    */
  def welchDensity(series: Array[Double],
                   batchSize: Int,
                   shift: Int,
                   numSegments: Int,
                   freq: Double = 0.5) : Double = {
    val seriesLength = series.length
    val seriesInComplexNum = series.map( x => Complex(x, 0.0))

    // Segment i starts at i*(batchSize+shift). With batchSize 5 and shift 1, segments start at 0,
    // 6 and 12.
    var segments = (0 until numSegments).map( i =>
      seriesInComplexNum.slice(i*(batchSize+shift),i*(batchSize+shift)+batchSize))

    // integer division, as in the original weighting
    val welchWindow = (0 until batchSize).map( i =>
      1 - math.pow((i - batchSize/2)/(batchSize/2), 2))

    var welchWindowF: ArrayBuffer[Complex] = ArrayBuffer(welchWindow:_*).map( x => Complex(x, 0.0))

    segments = segments.filter( x => x.length == batchSize)

    val angle = 3.14
    val euler = (0 until batchSize).map( i => Complex(math.cos(angle*i), math.sin(angle*i)))

    val eulerF: ArrayBuffer[Complex] = ArrayBuffer(euler:_*)

    val rawDFTSeries = segments.indices.map( j =>
      arrayMulComplex(ArrayBuffer(segments(j):_*), eulerF)
    )

    val dftSeries = segments.indices.map( j =>
      arrayMulComplex(rawDFTSeries(j), welchWindowF)
    )

    val dft = segments.indices.map(i => dftSeries(i).sum)

    val W = welchWindow.map(x => math.pow(x, 2)).sum

    val modifiedPeriodogramVal = dft.map( x => (math.pow(x.real, 2) + math.pow(x.imag, 2))/W)

    val avgModifiedPeriodogramVal = modifiedPeriodogramVal.sum/modifiedPeriodogramVal.length

    avgModifiedPeriodogramVal
  }

  def arrayMulComplex(x: ArrayBuffer[Complex], y: ArrayBuffer[Complex]) = {
    val arrayMultiplication = x.indices.map(i => x(i) * y(i))
    ArrayBuffer(arrayMultiplication:_*)
  }

  /** Function to access above functions and fetch time series features
    * from the input data
    *
    * @param data input data
    * @return initial data and the features
    */
  def createTimeSeriesFeatureData(data: DataFrame): DataFrame = {

    val featureCol = Seq("variance", "lumpiness", "stability", "approxEntropy",
      "maxVarShift", "maxVarShiftPos", "maxLevelShift", "maxLevelShiftPos",
      "25Pct", "median", "75Pct", "trendStrength", "spikiness", "linearity",
      "absoluteSumOfChanges", "countAboveMean", "firstLocationOfMaximum",
      "firstLocationOfMinimum", "lastLocationOfMaximum", "lastLocationOfMinimum",
      "meanAbsChange", "meanChange", "numberPeaks")

    // The input column has to be an array of doubles. The features are added as one array column
    // named by outputCol.
    val runAllMeasuresUDF = udf[Array[Double], WrappedArray[(Double)]](a => runAllMeasures(a.toArray))

    val timeSeriesMetricsData = data.withColumn(outputCol,
      runAllMeasuresUDF(col(inputCol)))

    timeSeriesMetricsData
  }

  /**
    * Calculates all the features of a series, rounded down to two decimals
    *
    * @return Array with calculated features
    */
  def runAllMeasures(series: Array[Double]): Array[Double] = {
    val seriesLength = series.length
    // Series shorter than seven values skip every measure and get a zero-filled array. Otherwise
    // each value is floored to two decimals, which moves negatives away from zero: -1.234 becomes
    // -1.24. NaN stays NaN.
    if(seriesLength >= 7 ){

      // Each shift is computed once and returns a one-element array. Element 0 is read twice
      // below, once for the size of the shift and once for its position.
      val mVShift = maxVarShift(series, windowSize, lag)
      val mLShift = maxLevelShift(series, windowSize, lag)

      Array(
      variance(ArrayBuffer(series:_*)),
      lumpiness(series, windowSize),
      stability(series, windowSize),
      apEn(series, windowSize, r),
      mVShift(0)._1,
      mVShift(0)._2,
      mLShift(0)._1,
      mLShift(0)._2,
      percentile(series, 25),
      percentile(series, 50),
      percentile(series, 75),
      trendStrength(series, windowSize, trendEvalMethod),
      spikiness(series, windowSize),
      linearity(series),
      absoluteSumOfChanges(series),
      countAboveMean(series),
      firstLocationOfMaximum(series),
      firstLocationOfMinimum(series),
      lastLocationOfMaximum(series),
      lastLocationOfMinimum(series),
      meanAbsChange(series),
      meanChange(series),
      numberPeaks(series)
      ).map( v => math.floor(v * 100) / 100)
    }
    else List.fill(23)(0.0).toArray
  }

  /**
    * Returns the position (starting at 1) of the largest normalised absolute
    * coefficient of the orthogonal regression fit.
    */
  def linearity(series: Array[Double]) : Double = {
    val seriesLength = series.length
    if(seriesLength >= 3) {
      val x = series.indices.map(i => i.toDouble).toArray
      val slope = orthogonalRegression(series,x).slice(1,seriesLength)
        .map(e => abs(e))
      // The weights are normalised by their sum and given positions that start at 1. The sort is
      // ascending and stable, so on a tie the highest position is taken as the largest.
      val normSlope = slope.map(x => x/slope.sum).zipWithIndex
        .map(x => (x._1, 1+x._2))
        .sortBy(_._1)

      val deg = normSlope.last._2
      deg.toDouble
    }
    else Double.NaN
  }

  /**
    * This feature calculator returns the sum over the squared values of the time series
    */
  def absEnergy(series: Array[Double]) : Double = {
    series.map(x => x*x).sum
  }

  /**
    * Calculates the sum over the absolute value of consecutive changes in the series
    */
  def absoluteSumOfChanges(series: Array[Double]) : Double = {
    val seriesLength = series.length
    if(seriesLength >= 2) {
      // Each value is paired with its predecessor. For [1,3,2] the result is |2| + |-1| = 3.
      val seriesZipped = (series.slice(1, seriesLength) zip series.slice(0, seriesLength-1))
      val deltaAbsSum = seriesZipped.map{case(x, y) => abs(x - y)}
      deltaAbsSum.sum
    }
    else Double.NaN
  }

  /**
    * Returns the number of values in x that are higher than the mean of x
    */
  def countAboveMean(series: Array[Double]) : Double = {
    val seriesLength = series.length
    // An empty series gives a mean of 0/0, which is NaN. Every comparison with it is false, so the
    // count is 0. Values equal to the mean are never counted.
    val mean = series.sum/seriesLength
    val s = series.filter(x => x > mean)
    s.length
  }

  /**
    * Returns the number of values in x that are lower than the mean of x
    */
  def countBellowMean(series: Array[Double]) : Double = {
    val seriesLength = series.length
    val mean = series.sum/seriesLength
    val s = series.filter(x => x < mean)
    s.length
  }

  /**
    * Returns the index of the first local maximum of x.
    */
  def firstLocationOfMaximum(series: Array[Double]) : Double = {
    val seriesLength = series.length
    if(seriesLength >= 2) {
      // The appended 0.0 keeps Series(i + 1) in range when i reaches the last value. Because of
      // it, the last value counts as a maximum when it exceeds its predecessor and 0.0. Index 0 is
      // never tested, so 0 also means no maximum was found. For [1,3,2] the result is 1.
      val Series = series ++ Array(0.0)
      var maxLoc = 0

      var i = 1
      var flag = false
      while(i < seriesLength && !flag){
        if (Series(i + 1) < Series(i) && Series(i - 1) < Series(i)){
          maxLoc = i
          flag = true
        }
        i += 1
      }

      maxLoc.toDouble
    }
    else Double.NaN
  }

  /**
    * Calculates the trend strength using time series decomposition
    *
    * @param trendEvalMethod default method Least Squares (LS)
    */
  def trendStrength(series: Array[Double], windowSize: Int, trendEvalMethod: String = "LS") : Double = {
    if(series.length >= max(windowSize, 3)) {

      // The strength is 1 minus the ratio of residual variance to series variance. A perfectly
      // linear first window has zero residual variance and a strength of 1.
      val out = trendLS(series, windowSize)

      1 - variance(ArrayBuffer(out.map { case ((x, y), z) => z }: _*)) /
          variance(ArrayBuffer(series: _*))
    }
    else Double.NaN
  }

  /**
    * Returns the index of the last local maximum of x.
    */
  def lastLocationOfMaximum(series: Array[Double]) : Double = {
    val len = series.length
    if(len >= 2) {
      // The scan runs from the end, and the appended 0.0 stands in for a right neighbour of the
      // last value. Index 0 is never tested, and 0 is also returned when no maximum was found.
      val Series = series ++ Array(0.0)
      var maxLoc = 0

      var i = 0
      var flag = false
      while(i < len-1 && !flag){
        if (Series(len-i) < Series(len-1-i) && Series(len-i-2) < Series(len-1-i)){
          maxLoc = len-i-1
          flag = true
        }
        i = i + 1
      }

      maxLoc.toDouble
    }
    else Double.NaN
  }

  /**
    * The Spikiness index is a measure of the sensitivity of a time-series
    * to the presence of spikes. For each index i of the decomposed random component,
    * a local variance is calculated as the variance of the leave-one-out
    * residuals when i is excluded from the random component.
    */
  def spikiness(series : Array[Double], windowSize: Int) : Double = {
    if(series.length >= max(windowSize, 3)){

      val err = trendLS(series, windowSize).map{case ((x, y), z) => z}

      // Each residual is left out in turn, the variance of the remaining residuals is computed,
      // and those variances are averaged. Each left-out set needs two values, so fewer than three
      // residuals yield NaN.
      val loocvErr = err.indices.map( el => variance(ArrayBuffer(loocv(err,el):_*)))

      loocvErr.sum/err.length
    }
    else Double.NaN
  }

  /**
    * Trend Decomposition using the Least Squares method
    *
    * @return A vector of trend and Error
    */
  def trendLS(Series: Array[Double], windowSize: Int) : Array[((Double, Double), Double)] = {
    // Only the first windowSize values are fitted, so the output has min(n, windowSize) entries. A
    // single value makes den zero and the slope NaN.
    val series = Series.slice(0, windowSize)
    val seriesLength = series.length

    val x = series.indices.map(i => i.toDouble).toArray

    // Calculate averages
    val m_x = x.sum/seriesLength
    val m_series = series.sum/seriesLength

    // Equation for the slope
    val zippedNum = x.map(e => e-m_x) zip series.map(e => e-m_series)

    val zippedDen = x.map(e => e-m_x) zip x.map(e => e-m_x)

    val num = zippedNum.map{case (el1, el2) => el1*el2}.sum

    val den = zippedDen.map{case (el1, el2) => el1*el2}.sum

    val b = num/den

    // Equation for intercept
    val c = b*m_x
    val a = m_series-c

    val prediction = x.map( t => a+b*t)

    // Calculating error and zip it to the trend and initial series
    val zipped = series zip prediction
    val err = zipped.map{case (x, y) => x - y}
    val zippedTotal = zipped zip err
    zippedTotal
  }

  /**
    * Returns the index of the first local minimum of x.
    */
  def firstLocationOfMinimum(series: Array[Double]) : Double = {
    val seriesLength = series.length
    if(seriesLength >= 2) {
      // Both ends are padded with the neighbouring value plus 0.25, so the first and last values
      // can count as minima. Padded index i maps to original index i-1. For [2,1,3] the padded
      // array is [2.25,2,1,3,3.25] and the result is 1. A series with no strict minimum, such as a
      // constant one, also returns 0.
      val Series = Array(series(0) + 0.25) ++ series ++ Array(series.last + 0.25)

      var minLoc = 0

      var i = 1
      var flag = false
      while(i <= seriesLength && !flag){
        if (Series(i + 1) > Series(i) && Series(i - 1) > Series(i)){
          minLoc = i-1
          flag = true
        }
        i = i + 1
      }
      minLoc.toDouble
    }
    else Double.NaN
  }

  /**
    * Returns the index of the last local minimum of x.
    */
  def lastLocationOfMinimum(series: Array[Double]) : Double = {
    val len = series.length
    if(len >= 2) {
      // The appended value copies the last value's predecessor, so the last value counts as a
      // minimum when it is below its predecessor. For [3,1] the padded array is [3,1,3] and the
      // result is 1. If nothing qualifies, the result is 0.
      val Series = series ++ Array(series(len-2))
      var minLoc = 0

      var i = 0
      var flag = false
      while(i < len-1 && !flag){
        if (Series(len-i-2) > Series(len-i-1) && Series(len-i) > Series(len-i-1)){
          minLoc = len-i-1
          flag = true
        }
        i = i + 1
      }
      minLoc.toDouble
    }
    else Double.NaN
  }

  /**
    * Sum of the absolute first order differences divided by the series length
    */
  def meanAbsChange(series: Array[Double]) : Double = {
    val seriesLength = series.length
    // The divisor is n, not n-1. For [1,3,2] the sum of changes is 3 and the result is 1. Fewer
    // than two values give NaN.
    absoluteSumOfChanges(series)/seriesLength
  }

  /**
    * Average over first order differences
    */
  def meanChange(series: Array[Double]) : Double = {
    val seriesLength = series.length
    if(seriesLength >= 2) {
      // The differences telescope to (last - first)/(n - 1). For [1,3,2] that is (2 - 1)/2 = 0.5.
      arrayDiff(ArrayBuffer(series.slice(1, seriesLength): _*),
        ArrayBuffer(series.slice(0, seriesLength - 1): _*)).sum / (seriesLength - 1)
    }
    else Double.NaN
  }

  def arrayDiff(x: ArrayBuffer[Double], y: ArrayBuffer[Double]) = {
    // The loop runs over the indices of x, so y must be at least as long as x.
    val arrayDifference = x.indices.map(i => x(i) - y(i))
    ArrayBuffer(arrayDifference:_*)
  }

  /**
    * Calculates the number of peaks in the time series x, a peak being
    * a value bigger than both its left and its right neighbour.
    * The support argument is not used in the calculation.
    */
  def numberPeaks(series: Array[Double], support: Int = 1) : Double = {
    val seriesLength = series.length
    if(series.length >= 3){
      var numPeaks = 0
      (1 until seriesLength-1).foreach { i =>
        // The comparisons are strict, so plateaus and both endpoints never count as peaks.
        // [1,3,3,1] has 0 peaks.
        if(series(i + 1) < series(i) && series(i - 1) < series(i))
          numPeaks = numPeaks + 1
      }
      numPeaks.toDouble
    }
      else Double.NaN
  }
}
