package ai.couture.obelisk.commons.maths.customfunctions

import org.apache.commons.math3.exception.OutOfRangeException

/**
  * Calculates trendiness score / trending-ness of time-series data given the time series
  * of observations. Controlled by two parameters :
  * - alpha (used in exponential smoothing)
  * - score decay coefficient (score decays by this factor before adding the
  * difference from current smoothened value)
  */
class TrendinessCalculator(private val alpha: Double = 0.3,
                           private val decayCoefficient: Double = 0.9
                          ) extends Serializable {

  // Both bounds are inclusive. Out-of-range values fail at construction.
  if (alpha < 0 || alpha > 1) {
    throw new OutOfRangeException(alpha, 0.0, 1.0)
  }

  if (decayCoefficient < 0 || decayCoefficient > 1) {
    throw new OutOfRangeException(decayCoefficient, 0.0, 1.0)
  }

  /**
    * Calculates trendiness score time-series data given the time series of observations.
    *
    * @param observations Given observations
    * @return trendiness score
    */
  def calculate(observations: Array[Double]): Array[Double] = {
    // Empty input yields an empty array.
    val smoothenedObservations: Array[Double] = new Array(observations.length)

    for (i <- observations.indices) {
      if (i == 0) {
        // alpha weights the previous smoothed value and 1 - alpha the new observation. The first
        // step treats the prior value as 0. With alpha 0.3 and [10, 20] this gives 7, then 16.1.
        smoothenedObservations(i) = (1 - alpha) * (observations(i))
      } else {
        smoothenedObservations(i) = alpha * (smoothenedObservations(i - 1)) + (1 - alpha) * (observations(i))
      }
    }

    val trendiness: Array[Double] = new Array(smoothenedObservations.length)

    for (i <- smoothenedObservations.indices) {
      if (i == 0) {
        trendiness(i) = decayCoefficient * observations(i)
      } else {
        // Each step adds the observation's gap from the previous smoothed value, then decays. With
        // 0.9 and the values above this gives 9, then 0.9 * (9 + 20 - 7) = 19.8.
        trendiness(i) = decayCoefficient * (trendiness(i - 1) + observations(i) - smoothenedObservations(i - 1))
      }
    }
    trendiness
  }
}
