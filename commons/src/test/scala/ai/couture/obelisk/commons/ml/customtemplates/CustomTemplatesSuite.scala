/*
 * Checks five modelling helpers on small generated tables: feature importance from a tree model, a
 * per-brick filter that drops the most interacted items, ALS latent features per brick,
 * recommendations from association rules, and one model per group. Each test builds data whose
 * right answer can be worked out by hand, as traced in the comments below.
 */
package ai.couture.obelisk.commons.ml.customtemplates

import ai.couture.obelisk.commons.io.SparkConfig
import ai.couture.obelisk.commons.ml.customtemplates.FeatureImportanceCouture.FeatureImportanceHyperParams
import org.apache.spark.ml.linalg.Vectors
import org.apache.spark.ml.regression.LinearRegression
import org.scalatest.funsuite.AnyFunSuite

class CustomTemplatesSuite extends AnyFunSuite {

  private val spark = SparkConfig.getSparkSession()
  import spark.implicits._

  test("FeatureImportanceCouture ranks the feature that decides a string target first") {
    // The target is "high" exactly when i % 10 > 4, that is when f1 > 4, while f2 = (i * 7) % 13
    // has no bearing on it. So f1 must rank first.
    val data = (0 until 200).map(i => ((i % 10).toDouble, ((i * 7) % 13).toDouble, if (i % 10 > 4) "high" else "low"))
      .toDF("f1", "f2", "target")
    val (importance, confusion) = FeatureImportanceCouture.getFeatureImportance(data, "target",
      FeatureImportanceHyperParams(2, 5, "auto", "gini", 3, 32, 0.7, 42L), Array("f1", "f2"), hasFeatureColumn = false)
    assert(importance.head._1 == "f1" && importance.head._2 > importance(1)._2)
    // each target value meets one predicted label index, a different one for each
    assert(confusion.count() == 2 && confusion.select("prediction").distinct().count() == 2)
  }

  test("FilterFairProductsPerBrick drops the given fraction of each brick's most interacted items") {
    // i1 and i3 are in both bricks, each dropped in the brick where it is on top
    val data = Seq(("b1", "i1", 4), ("b1", "i2", 3), ("b1", "i3", 2), ("b1", "i4", 1), ("b2", "i3", 3), ("b2", "i1", 1))
      .flatMap { case (brick, item, n) => Seq.fill(n)((brick, item)) }.toDF("brick", "item")
    // Counts per brick: b1 has i1 4, i2 3, i3 2 and i4 1, so dropping half of its four items drops
    // i1 and i2. b2 has i3 3 and i1 1, so dropping half of its two items drops i3. Kept rows keep
    // their duplicates, which is why i3 appears twice for b1.
    val kept = FilterInteractions.FilterFairProductsPerBrick(0.5, "brick", "item")(data).select("brick", "item")
      .as[(String, String)].collect()
    assert(kept.sorted.toSeq == Seq(("b1", "i3"), ("b1", "i3"), ("b1", "i4"), ("b2", "i1")))
  }

  test("LatentFeaturesCouture gives every product of every brick a 50-long ALS factor under its own id") {
    // p2 and p3 are in both bricks, under other ids in each
    val data = (for (brick <- Seq("b1", "b2"); user <- 1 to 4; product <- (if (brick == "b1") 1 else 2) to 3
                     if (user + product) % 3 != 0)
      yield (s"u$user", s"p$product", brick, "2024-01-01", (user * product).toDouble))
      .toDF("user", "product", "brick", "date", "rating")
    val features = new LatentFeaturesCouture().setUserColumn("user").setProductColumn("product").setBrickColumn("brick")
      .setDateColumn("date").setRatingColumn("rating").setPredictionColumn("prediction")
      .getLatentFeatures(data, "target/latentFeatures")
      .select("brick", "product", "features").as[(String, String, Seq[Float])].collect()
    // Every distinct brick and product pair in the input must get exactly one feature row.
    assert(features.map(row => (row._1, row._2)).sorted.toSeq ==
      data.select("brick", "product").distinct().as[(String, String)].collect().sorted.toSeq)
    assert(features.forall(_._3.size == 50))
  }

  test("generateRecommendations ranks the consequents of a basket's rules, leaving out items already in it") {
    val orders = Seq(Tuple1(Seq("a", "b"))).toDF("products")
    val rules = Seq(("a", "c", 0.5, 0.6), ("a,b", "d", 0.9, 0.7), ("b", "a", 0.8, 0.9), ("e", "f", 0.99, 0.9))
      .toDF("antecedent", "consequent", "npmi", "confidence")
    // For the basket {a, b}, the rules a→c and a,b→d apply. The rule b→a is left out because a is
    // already in the basket, and e→f needs e. Ranked by npmi, d (0.9) comes first and c (0.5)
    // second.
    val recommendations = RulesBasedRecommendations.generateRecommendations(orders, "products", rules, 2, ",", 2)
      .select("sumconsequent", "recommendedpos", "sumscore").as[(String, Int, Double)].collect().sortBy(_._2)
    assert(recommendations.toSeq == Seq(("d", 1, 0.9), ("c", 2, 0.5)))
  }

  test("TrainModelPerGroup fits one model per group and predicts each group with its own") {
    // The "up" group follows y = 2x and the "down" group y = -x exactly, so a linear fit per group
    // predicts its own labels within 1e-6. A single line through both groups could not do that.
    val data = (for (group <- Seq("up", "down"); x <- 1 to 10)
      yield (group, Vectors.dense(x.toDouble), if (group == "up") 2.0 * x else -1.0 * x)).toDF("group", "x", "y")
    val perGroup = new TrainModelPerGroup(new LinearRegression()).setGroupCol("group").setLabelCol("y")
      .setFeatureCol("x").setPredictionCo("p").setParallelism(2)
    val models = perGroup.fit(data)
    // The models are keyed by the sequence of group values.
    assert(models.keys.map(_.toSeq).toSet == Set(Seq("up"), Seq("down")))
    val predictions = perGroup.predict(data, models, "target/trainModelPerGroup")
      .select("y", "p").as[(Double, Double)].collect()
    assert(predictions.length == 20 && predictions.forall { case (label, prediction) => math.abs(label - prediction) < 1e-6 })
  }
}
