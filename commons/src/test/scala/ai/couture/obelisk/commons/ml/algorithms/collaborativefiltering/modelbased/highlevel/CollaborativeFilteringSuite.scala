/*
 * Trains ALS through MatrixFactorization and CollaborativeFiltering on eight ratings of five items
 * by four users. It then checks the shapes of what comes back: factor rows and lengths,
 * recommendation counts, and that disjoint recommendations skip items a user has rated. Each test
 * writes under its own folder of target/collaborative and trains before it reads any factors or
 * recommendations.
 */
package ai.couture.obelisk.commons.ml.algorithms.collaborativefiltering.modelbased.highlevel

import ai.couture.obelisk.commons.io.SparkConfig
import org.scalatest.funsuite.AnyFunSuite

class CollaborativeFilteringSuite extends AnyFunSuite {

  private val spark = SparkConfig.getSparkSession()
  import spark.implicits._

  private val dir = "target/collaborative"

  /**
   * Each user rates two items: user 1 items 1 and 2, user 2 items 2 and 3, user 3 items 1 and 4,
   * user 4 items 5 and 3. Every one of the five items is rated at least once.
   */
  private val interactions = Seq((1, 1, 5.0f), (1, 2, 3.0f), (2, 2, 4.0f), (2, 3, 1.0f), (3, 1, 2.0f), (3, 4, 5.0f),
    (4, 5, 4.0f), (4, 3, 2.0f)).toDF("user", "item", "rating")

  test("MatrixFactorization trains ALS and serves its factors and recommendations") {
    val factorization = new MatrixFactorization().setUserItemInteractionDF(interactions).setUserColName("user")
      .setItemColName("item").setRatingColName("rating").setSaveModelPath(s"$dir/saved")
    factorization.trainALSModel(CollabHyperParams(10, 0.1, 3, 1.0))
    // with no checkpoint path set first, the save path holds both
    assert(new java.io.File(s"$dir/saved/checkpoint").isDirectory && new java.io.File(s"$dir/saved/model").isDirectory)

    // There is one factor row per item, five in all, each of length 3.
    assert(factorization.getItemLatentFeatures().select("features").as[Seq[Float]].collect().map(_.size).toSeq ==
      Seq.fill(5)(3))
    assert(factorization.getUserLatentFeatures().count() == 4)
    // Each user's list holds the two recommendations asked for. The product-to-user call gives one
    // row per item, hence five rows.
    assert(factorization.getUserProductRecommendation(2).select("recommendations").collect()
      .forall(_.getSeq[Any](0).size == 2))
    assert(factorization.getProductUserRecommendation(2).count() == 5)
  }

  test("disjoint recommendations hold at most n items per user, none of them interacted with") {
    val factorization = new MatrixFactorization().setUserItemInteractionDF(interactions).setUserColName("user")
      .setItemColName("item").setRatingColName("rating").setCheckpointDirPath(s"$dir/checkpoint")
      .setSaveModelPath(s"$dir/disjointModel")
    factorization.trainALSModel(CollabHyperParams(10, 0.1, 3, 1.0))
    val recommended = factorization.getUserProductDisjointRecommendation(2).select("user", "item").as[(Int, Int)].collect()
    val seen = interactions.select("user", "item").as[(Int, Int)].collect().toSet
    assert(recommended.nonEmpty && recommended.forall(pair => !seen.contains(pair)))
    // Each user appears at most twice, matching n = 2.
    assert(recommended.groupBy(_._1).values.forall(_.length <= 2))
    // every user has seen two of the five items, so three remain and two of them are recommended
    assert(recommended.length == 8)
  }

  test("the ALS that CollaborativeFiltering hands out gives one factor row per item") {
    val als = new CollaborativeFiltering().alternatingLeastSquare().setImplicit(true).setUserColumn("user")
      .setItemColName("item").setRatingsColName("rating").setUserItemInteractionMatrix(interactions)
      .setCheckPointDirPath(s"$dir/alsCheckpoint").setModelSavePath(s"$dir/als").setRankLatentFactors(4)
      .setMaxIterations(5).setCheckPointInterval(2).setRegularization(0.1).setAlpha(0.8).setPredictionColName("score")
    als.fitALS()
    val factors = als.getItemLatentFeatures()
    // The ids come back as exactly the five item ids, and every factor has the rank of 4 set
    // above.
    assert(factors.select("id").as[Int].collect().sorted.toSeq == (1 to 5))
    assert(factors.select("features").as[Seq[Float]].collect().forall(_.size == 4))
  }
}
