/*
 * Scores candidate parameter values against a sample held in a Spark DataFrame. For each
 * candidate, measures derives variance and bias from the first column's values, and tradeOff keeps
 * the smallest absolute gap between the two, which testBLUE returns. mse adds variance to squared
 * bias, and relativeEfficiencies puts MSE ratios in a breeze matrix.
 */
package ai.couture.obelisk.commons.maths.statistics.sampling

import org.apache.spark.sql._
import breeze.linalg._

class BestPopulationParameterEstimators {

  // Returns the smallest |variance - bias| of the sample over the candidate parameter values
  def testBLUE(sample: DataFrame, estimatedParams: Array[Double]): Double = {
    tradeOff(sample, estimatedParams)
  }

  private[this] def tradeOff(sample: DataFrame, estimatedParams: Array[Double]): Double = {
    var minD: Double = Double.MaxValue
    var parD: Double = 0.0
    for( ep <- estimatedParams){
      val measureVals: Tuple3[Double, Double, Double] = measures(sample, ep)
      // Example: variance 4 and bias 1 give d = 3. Because minD starts at Double.MaxValue, an
      // empty candidate array returns Double.MaxValue.
      val d: Double = math.abs(measureVals._1 - measureVals._2)
      if(d < minD) {
        minD = d ; parD = ep
      }
    }
    minD
  }

  // (variance, bias, mse) of the first column of the sample against trueVal
  private[this] def measures(sample: DataFrame, trueVal: Double): Tuple3[Double, Double, Double] = {
    val std = sample.rdd.map(x => x(0).toString().toDouble).stdev()
    val mean = sample.rdd.map(x => x(0).toString().toDouble).mean()
    val biasVal = bias(mean, trueVal)
    val varVal = variance(std)
    val mseVal = mse(varVal, biasVal)
    (varVal, biasVal, mseVal)
  }

  private[this] def mse(variance: Double, bias: Double): Double = {
    variance + math.pow(bias, 2)
  }

  private[this] def variance(std: Double): Double = {
    math.pow(std, 2)
  }

  private[this] def bias(mean: Double, trueVal: Double): Double = {
    trueVal - mean
  }

  private[this] def relativeEfficiencies(mseValues: Array[Double]): Matrix[Double] = {
    val mat: Matrix[Double] = Matrix.zeros[Double](mseValues.length, mseValues.length)
    for( i <- mseValues.indices;
         j <- mseValues.indices) {
      // Cell (i, j) holds mse j divided by mse i, so the diagonal is 1. A zero in row i gives
      // Infinity or NaN rather than an error.
      val relEff = mseValues(j)/mseValues(i)
      mat.update(i, j, relEff)
    }
    mat
  }
}
