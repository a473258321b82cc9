/*
 * Fits LDA over a range of topic counts on a small two-theme corpus. It checks that a score is
 * kept for each count tried, that the returned local model is the one with the best score, and
 * what the returned vocabulary, topic table and document table hold.
 */
package ai.couture.obelisk.commons.ml.algorithms.topicmodeling.highlevel

import ai.couture.obelisk.commons.io.SparkConfig
import org.apache.spark.ml.clustering.LocalLDAModel
import org.scalatest.funsuite.AnyFunSuite

class TopicModelingSuite extends AnyFunSuite {

  private val spark = SparkConfig.getSparkSession()
  import spark.implicits._

  test("LDA with the default coherence metric scores each topic count and returns the best one's model") {
    val words = Seq(Seq("dress", "skirt", "blouse"), Seq("jeans", "shirt", "belt"))
    // Even ids use the first word set and odd ids the second, each extended by its own first 1 to
    // 3 words. The vocabulary is therefore exactly six words.
    val corpus = (0 until 30).map(i => (i.toLong, words(i % 2) ++ words(i % 2).take(1 + i % 3))).toDF("id", "tokens")
    val (vectorizer, model, topicWords, documentTopics, scores) = new TopicModeling().LDA()
      .setDocumentIDColumn("id").setDocumentDescriptionColumn("tokens").setTopicsRange((2, 4)).setTopicSkips(1)
      .setWordsPerTopic(3).setMaxIterations(10).setOutputPath("target/lda").fit(corpus)

    val scoreOf = scores.select("numtopics", "score").as[(Long, Double)].collect().toMap
    // The range (2, 4) with skip 1 yields scores for 2 and 3 only, so the upper bound itself is
    // not tried.
    assert(scoreOf.keySet == Set(2L, 3L))
    assert(model.isInstanceOf[LocalLDAModel] && model.getK == scoreOf.maxBy(_._2)._1)
    assert(topicWords.count() == model.getK && documentTopics.count() == 30)
    assert(vectorizer.vocabulary.toSet == words.flatten.toSet)
  }
}
