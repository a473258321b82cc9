/*
 * Checks the time-series measures on small known series: the linearity degree, the 23-value
 * feature vector, and several single measures with hand-worked results. It also checks
 * preprocessing that turns daily purchases into a gap-filled series per product.
 */
package ai.couture.obelisk.commons.maths.timeseries

import ai.couture.obelisk.commons.io.SparkConfig
import org.scalactic.Tolerance._
import org.scalatest.funsuite.AnyFunSuite

class TimeSeriesSuite extends AnyFunSuite {

  private val spark = SparkConfig.getSparkSession()
  import spark.implicits._

  test("linearity names the degree of the largest orthogonal polynomial coefficient") {
    val measures = new TimeSeriesMeasures()
    // A straight line gives degree 1, a parabola centred at 5 gives degree 2, and a 365-point
    // falling line must still give degree 1.
    assert(measures.linearity((0 until 10).map(i => 2.0 * i + 1).toArray) == 1.0)
    assert(measures.linearity((0 until 11).map(i => math.pow(i - 5.0, 2)).toArray) == 2.0)
    assert(measures.linearity((0 until 365).map(i => 3.0 - 0.5 * i).toArray) == 1.0)
  }

  test("createTimeSeriesFeatureData adds the 23 features of each series, zeros for one shorter than seven") {
    val series = Array(3.0, 5.0, 4.0, 8.0, 6.0, 9.0, 12.0, 10.0, 14.0, 13.0)
    val Array(features, short) = new TimeSeriesMeasures()
      .createTimeSeriesFeatureData(Seq(Tuple1(series), Tuple1(Array(1.0, 2.0, 3.0))).toDF("features"))
      .select("timeSeriesFeatures").as[Seq[Double]].collect()
    assert(features.size == 23)
    // The three-point series is shorter than seven, so all 23 features are zero.
    assert(short == Seq.fill(23)(0.0))
    // A feature may be NaN but never infinite.
    assert(features.forall(v => v.isNaN || !v.isInfinite))
    // The feature at index 13 is the series' linearity.
    assert(features(13) == new TimeSeriesMeasures().linearity(series))
  }

  test("the measures fit the trend over time, compare whole windows and count crossings of the range's midpoint") {
    val measures = new TimeSeriesMeasures()
    // The points lie exactly on a line, so every residual, the second element of each pair, is
    // zero.
    assert(measures.trendLS(Array(1.0, 3.0, 5.0, 7.0, 9.0), 5).map(_._2).toSeq == Seq.fill(5)(0.0))
    assert(measures.acf(Array(2.0, 4.0, 6.0, 8.0), 1) === 2.0 / 3 +- 1e-9)
    // The range 10 to 20 has midpoint 15, which the four values cross three times.
    assert(measures.cPoints(Array(10.0, 20.0, 10.0, 20.0)) == 3.0)
    // phi counts every window, matches on the largest absolute difference and averages over the windows
    assert(measures.apEn(Array(3.0, 5.0, 4.0, 8.0, 6.0, 9.0, 12.0, 10.0, 14.0, 13.0), 2, 2) === 0.34431508 +- 1e-6)
    assert(measures.maxLevelShift(Array(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 10.0), 5).toSeq == Seq((2.0, 2.0)))
    // three whole segments of [1, 2, 3, 4, 5] under the window [0, 1, 1, 1, 0]: |-2 + 3 - 4|^2 / 3
    assert(measures.welchDensity(Array(1.0, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5), 5, 1, 3) === 3.0 +- 1e-3)
  }

  test("dataPreProcessing fills the days without sales with zero, in day order, within each product's span") {
    val data = Seq(("p1", "2024-01-03", 5L), ("p1", "2024-01-01", 2L), ("p2", "2024-01-02", 1L))
      .toDF("productid", "day", "TotalPurchasesPerDay")
    val series = new PreProcessData().dataPreProcessing(data).as[(String, Seq[Double])].collect().toMap
    // p1 spans 01 to 03, so its missing day 02 becomes 0.0 between the 2 and the 5. p2 has one day
    // and keeps one value.
    assert(series == Map("p1" -> Seq(2.0, 0.0, 5.0), "p2" -> Seq(1.0)))
  }
}
