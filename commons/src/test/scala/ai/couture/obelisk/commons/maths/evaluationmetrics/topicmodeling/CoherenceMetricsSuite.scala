/*
 * Checks CoherenceMetrics against hand computation on a four-document corpus. One model has one
 * topic and the other has two, so each score is keyed by numtopics. An unknown metric name must
 * fail with that name in the message.
 */
package ai.couture.obelisk.commons.maths.evaluationmetrics.topicmodeling

import ai.couture.obelisk.commons.io.SparkConfig
import org.scalactic.Tolerance._
import org.scalatest.funsuite.AnyFunSuite

class CoherenceMetricsSuite extends AnyFunSuite {

  private val spark = SparkConfig.getSparkSession()
  import spark.implicits._

  // D(a) = 3, D(b) = 2, D(c) = 2, D(a, b) = 2, D(a, c) = 1 of N = 4 documents
  private val corpus = Seq(Seq("a", "b"), Seq("a", "b", "c"), Seq("a"), Seq("c")).toDF("tokens")
  private val oneTopic = Seq(Tuple1(Seq("b", "a"))).toDF("topicWords")
  private val twoTopics = Seq(Tuple1(Seq("b", "a")), Tuple1(Seq("c", "a"))).toDF("topicWords")

  private def scores(metric: String): Map[Long, Double] =
    CoherenceMetrics.coherenceMetrics(corpus, "tokens", List(oneTopic, twoTopics), metric)
      .as[(Long, Double)].collect().toMap

  test("intrinsic (UMass) coherence counts co-occurrence against the earlier word") {
    val umass = scores("intrinsic")
    // Topic (b, a) yields the single pair wi = a, wj = b, giving log((D(a, b) + 1) / D(b)) = log(3
    // / 2).
    assert(umass(1L) === math.log(3.0 / 2) +- 1e-9)
    // The second topic (c, a) gives log((1 + 1) / D(c)) = log(1). The model score is the mean of
    // its two topic scores.
    assert(umass(2L) === (math.log(3.0 / 2) + math.log(2.0 / 2)) / 2 +- 1e-9)
  }

  test("extrinsic (UCI) coherence is the pointwise mutual information of the pairs") {
    val uci = scores("extrinsic")
    val ab = math.log((2.0 / 4 + 1e-12) / ((3.0 / 4) * (2.0 / 4)))
    val ac = math.log((1.0 / 4 + 1e-12) / ((3.0 / 4) * (2.0 / 4)))
    // Every topic has one pair, so each topic's mean over pairs is that pair's value, and the
    // two-topic model averages ab and ac.
    assert(uci(1L) === ab +- 1e-9)
    assert(uci(2L) === (ab + ac) / 2 +- 1e-9)
  }

  test("an unknown metric is refused by name") {
    val error = intercept[IllegalArgumentException](scores("perplexity"))
    assert(error.getMessage.contains("perplexity"))
  }
}
