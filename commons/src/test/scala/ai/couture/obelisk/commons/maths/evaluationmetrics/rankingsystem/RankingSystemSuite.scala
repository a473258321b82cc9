/*
 * Checks the ranking metrics on tiny hand-worked inputs: AUC, DCG and iDCG, NDCG, pairwise
 * inversion counts, and the per-group Spearman aggregator.
 */
package ai.couture.obelisk.commons.maths.evaluationmetrics.rankingsystem

import ai.couture.obelisk.commons.io.SparkConfig
import ai.couture.obelisk.commons.maths.evaluationmetrics.rankingsystem.SpearmanCorrelation.SpearmanCorr
import org.apache.spark.sql.functions.col
import org.scalactic.Tolerance._
import org.scalatest.funsuite.AnyFunSuite

class RankingSystemSuite extends AnyFunSuite {

  private val spark = SparkConfig.getSparkSession()
  import spark.implicits._

  test("AUC adds the trapezoids under the curve, extended to FPR 1") {
    val auc = new AUC().setGroups("g").setTruePositivityRateColumn("tpr").setFalsePositivityRateColumn("fpr")
    val result = auc.calculate(Seq(("g1", 0.8, 0.5)).toDF("g", "tpr", "fpr"))
    // A triangle from the origin to (0.5, 0.8) has area 0.5 × 0.8 / 2 = 0.2. Holding TPR 0.8 out
    // to FPR 1 adds 0.5 × 0.8 = 0.4, for a total of 0.6.
    assert(result.select("AUC").as[Double].head() === 0.6 +- 1e-9)
    auc.cleanup()
  }

  test("DCG is a running sum of relevance over log2(rank + 1), and iDCG the same in ideal order") {
    val data = Seq(("q", 3.0, 1, 2), ("q", 2.0, 2, 1)).toDF("q", "relevance", "rank", "ideal")
    val dcg = new DCG().setGroups("q").setRelevanceColumn("relevance").setPredictedRankColumn("rank")
    val plain = dcg.calculate(data).orderBy("rank").select("DCG").as[Double].collect()
    assert(plain(0) === 3.0 +- 1e-9)
    // 3 / log2(2) = 3, then 3 + 2 / log2(3) ≈ 3 + 1.26 = 4.26.
    assert(plain(1) === 4.26 +- 0.01)
    val withIdeal = dcg.setIdealRankColumn("ideal").calculate(data).orderBy("ideal").select("iDCG").as[Double].collect()
    // In ideal order the relevance-2 row comes first, at ideal rank 1, so iDCG starts at 2 /
    // log2(2) = 2.
    assert(withIdeal(0) === 2.0 +- 1e-9)
    assert(withIdeal(1) === 2.0 + 3.0 / (math.log(3) / math.log(2)) +- 1e-9)
  }

  test("NDCG divides DCG by the DCG of the ideal order at the same rank") {
    val data = Seq(("q", 1.0, 1), ("q", 3.0, 2)).toDF("q", "relevance", "rank")
    val ndcg = new NDCG().setGroups("q").setRelevanceColumn("relevance").setPredictedRankColumn("rank")
      .calculate(data).orderBy("rank").select("NDCG").as[Double].collect()
    // DCG is 1 and then 1 + 3 / log2(3) ≈ 2.89. The ideal order, 3 then 1, gives 3 and then ≈
    // 3.63. The ratios are 1 / 3 ≈ 0.33 and 2.89 / 3.63 ≈ 0.80.
    assert(ndcg(0) === 0.33 +- 0.01)
    assert(ndcg(1) === 0.80 +- 0.01)
  }

  test("PairwiseRankingAnalysis counts inversions against the worst order, and zero without positive relevance") {
    val analysis = new PairwiseRankingAnalysis().setGroups("q").setRelevanceColumn("relevance")
      .setPredictedRankColumn("predicted").setIdealRankColumn("ideal").setWorstRankColumn("worst")
    // In ideal order the predicted ranks read 4, 1, 2, 3, 5: three inversions of ten possible.
    val data = Seq(4, 1, 2, 3, 5).zipWithIndex.map { case (predicted, i) => ("q", 1.0, predicted, i + 1, 5 - i) }
      .toDF("q", "relevance", "predicted", "ideal", "worst")
    val result = analysis.calculate(data)
      .select(col("numberOfInversions").cast("double"), col("totalPossibleInversions").cast("double"),
        col("fractionOfInversions").cast("double")).as[(Double, Double, Double)].collect()
    // Five rows allow 5 × 4 / 2 = 10 pairs, so three inversions give the fraction 0.3.
    assert(result.toSeq == Seq((3.0, 10.0, 0.3)))
    analysis.cleanup()

    // Multiplying relevance by zero leaves no positive relevance in the group, and the fraction
    // must then be 0.
    val none = analysis.calculate(data.withColumn("relevance", col("relevance") * 0))
    assert(none.select("q", "fractionOfInversions").as[(String, Int)].collect().toSeq == Seq(("q", 0)))
  }

  test("SpearmanCorr per group counts only rows with both values") {
    val data = Seq(("g", Some(1), Some(2)), ("g", Some(2), Some(1)), ("g", Some(3), Some(3)), ("g", Some(9), None))
      .toDF("g", "x", "y")
    val result = data.groupBy("g").agg(SpearmanCorr("x", "y").toColumn.as("rho")).select("rho").as[Double].head()
    // The row with y missing is dropped. The x ranks 1, 2, 3 against y ranks 2, 1, 3 give Σd² = 2,
    // so ρ = 1 − 6 × 2 / (3 × (9 − 1)) = 0.5.
    assert(result === 0.5 +- 1e-9)
  }
}
