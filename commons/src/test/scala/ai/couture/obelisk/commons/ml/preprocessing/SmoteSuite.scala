/*
 * Oversamples a five-row "rare" class against twenty "common" rows with SmoteHelper. It checks the
 * row counts, that the original rows survive, and that synthetic values stay within the minority's
 * range. SmoteHelper holds its table in the shared data field, so oversample sets that field
 * before each call and reads the result back from it.
 */
package ai.couture.obelisk.commons.ml.preprocessing

import ai.couture.obelisk.commons.io.SparkConfig
import org.scalatest.funsuite.AnyFunSuite

class SmoteSuite extends AnyFunSuite {

  private val spark = SparkConfig.getSparkSession()
  import spark.implicits._

  private val majority = (1 to 20).map(i => ("z", 9L, 100.0 + i, "common"))
  private val minority = Seq(("x", 1L, 1.0, "rare"), ("y", 2L, 2.5, "rare"), ("x", 2L, 3.0, "rare"),
    ("y", 1L, 4.2, "rare"), ("x", 1L, 5.0, "rare"))
  private val data = (majority ++ minority).toDF("s", "l", "d", "label")

  private def oversample(sizeMultiplier: Int, bucketLength: Option[Double]): Array[(String, Long, Double, String)] = {
    // The table is reset on every call because modify leaves its result in the object's data
    // field, and each loop pass must start from the original rows.
    SmoteHelper.data = data
    SmoteHelper.setDiscreteStringAttributes(Seq("s")).setDiscreteLongAttributes(Seq("l"))
      .setContinuousAttributes(Seq("d")).setLabelColumn("label").setSizeMultiplier(sizeMultiplier)
      .setBucketLength(bucketLength).setNumNearestNeighbours(2).modify()
    assert(SmoteHelper.data.columns.toSeq == Seq("s", "l", "d", "label"))
    SmoteHelper.data.as[(String, Long, Double, String)].collect()
  }

  test("modify adds sizeMultiplier synthetic minority rows per minority row and keeps the rest") {
    for ((sizeMultiplier, bucketLength) <- Seq((2, None), (3, Some(1000.0)))) {
      val oversampled = oversample(sizeMultiplier, bucketLength)
      assert(oversampled.filter(_._4 == "common").sortBy(_._3).toSeq == majority)
      val rare = oversampled.filter(_._4 == "rare")
      // For example, multiplier 2 gives 5 × 3 = 15 rare rows, and multiplier 3 gives 5 × 4 = 20.
      assert(rare.length == minority.size * (1 + sizeMultiplier))
      assert(minority.forall(rare.contains))
      // Synthetic rows may only take string and long values seen in the minority, and a d between
      // its extremes of 1.0 and 5.0.
      assert(rare.forall { case (s, l, d, _) => Set("x", "y")(s) && Set(1L, 2L)(l) && d >= 1.0 && d <= 5.0 })
    }
  }
}
