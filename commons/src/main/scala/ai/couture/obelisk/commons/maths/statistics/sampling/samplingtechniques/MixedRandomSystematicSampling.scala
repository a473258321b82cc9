package ai.couture.obelisk.commons.maths.statistics.sampling.samplingtechniques

import org.apache.spark.sql._

/*
Combines a simple random sample and a systematic sample, with their sizes weighted by autoWeight.
 */

class MixedRandomSystematicSampling (private var alpha: Float, private var maxTol: Float){

  def this() = this(0.05f, 0.125f)

  def setAlpha(alpha: Float): this.type = {
    this.alpha = alpha
    this
  }

  def getAlpha: Float = { alpha }

  def setMaxTol(maxTol: Float) : this.type = {
    this.maxTol = maxTol
    this
  }

  def getMaxTol: Float = { maxTol }

  def getTaroSampleSize(N: Long): Long = {
    val alpha = getAlpha
    // Example: N = 10000 and alpha = 0.05 give 10000 / 26 = 384.6, which truncates to 384. The
    // Float casts round the intermediate values.
    val fr =  (N.toDouble / (1f + ((N.toDouble) * (alpha*alpha)).toFloat)).toFloat
    fr.toLong
  }

  def validateAndReturnTrueSampleSize(n: Long, N: Long): Long = {
    val taroSampleSize : Long = getTaroSampleSize(N)  // n_o

    // if user given sample size greater than n_o, move forward with that
    if(n >= taroSampleSize) {
      n
    }
    else {
      // The result is never below n_o.
      math.max(n, taroSampleSize)
    }
  }

  def autoWeight(N: Long): Tuple2[Float, Float] = {
    val taroSampleSize: Long = getTaroSampleSize(N)
    val maxTol = getMaxTol // user-defined
    // Example with maxTol 0.125: the divisor is 0.78125, and N = 10000 gives ln N / 0.78125 ≈
    // 11.8, so wS ≈ 1. For N ≥ 1, wS is at least 0.5 and equals it only at N = 1.
    val wS: Double = 1/(1 + math.exp(-1 * math.log(N)/(50*maxTol*maxTol)))
    val wR: Double = (1 - wS)
    (wS.toFloat, wR.toFloat)
  }

  def generateSample(data: DataFrame, sampleSize: Int): DataFrame = {
    val N = data.count()
    val trueSampleSize = validateAndReturnTrueSampleSize(sampleSize, N)
    val (wS, wR) = autoWeight(N)

    // get individual sample sizes for R sample and S sample
    val sampleSizeR = wR*trueSampleSize/(wS + wR)  // Random sample
    val sampleSizeS = wS*trueSampleSize/(wS + wR)  // Systematic sample

    // take a random sample
    val randomSampleObject = new RandomSampling
    val randomSample = randomSampleObject.generateSample(data, sampleSizeR.toInt)

    // take a systematic sample
    val systematicSampleObject = new SystematicRandomSampling
    val systematicSample = systematicSampleObject.generateSample(data, sampleSizeS.toLong)

    // combine the two sample and drop duplicates
    val sample = randomSample.union(systematicSample).dropDuplicates()
    sample

  }

}
