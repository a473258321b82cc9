package ai.couture.obelisk.commons.maths.evaluationmetrics.topicmodeling

import ai.couture.obelisk.commons.io.SparkConfig
import org.apache.spark.sql.DataFrame

object CoherenceMetrics {

  /**
   * Scores each topic model by the mean coherence of its topics, counted over the documents of
   * the corpus: D(w) documents hold the word w, D(wi, wj) hold both words, N documents in all.
   *  - "intrinsic" (UMass): a topic's coherence is the sum, over its word pairs with wj ranked
   *    before wi, of log((D(wi, wj) + 1) / D(wj)).
   *  - "extrinsic" (UCI): a topic's coherence is the mean, over its word pairs, of
   *    log((D(wi, wj) / N + 1e-12) / ((D(wi) / N) * (D(wj) / N))).
   *
   * @param corpus                    documents, with their tokens as array<string>
   * @param documentDescriptionColumn the tokens column of corpus
   * @param topicWordDFList           one model's topics per DataFrame, one row per topic, with
   *                                  topicWords (array<string>, heaviest first)
   * @param coherenceEvaluationMetric "intrinsic" or "extrinsic"
   * @return one row per model: numtopics (long) and score (double)
   */
  def coherenceMetrics(corpus: DataFrame, documentDescriptionColumn: String, topicWordDFList: List[DataFrame],
                       coherenceEvaluationMetric: String): DataFrame = {
    if (coherenceEvaluationMetric != "intrinsic" && coherenceEvaluationMetric != "extrinsic")
      throw new IllegalArgumentException(s"Unknown coherence evaluation metric: $coherenceEvaluationMetric")
    val spark = SparkConfig.getSparkSession()
    import spark.implicits._

    val models = topicWordDFList.map(_.select("topicWords").collect().map(_.getSeq[String](0).toArray))
    // Each topic's word pairs, (wi, wj) with wj ranked before wi
    def topicPairs(words: Array[String]): Seq[(String, String)] =
      for (i <- words.indices; j <- 0 until i) yield (words(i), words(j))
    val words = spark.sparkContext.broadcast(models.flatten.flatten.toSet)
    val pairs = spark.sparkContext.broadcast(models.flatten.flatMap(topicPairs).map(p => Set(p._1, p._2)).toSet)

    val documents = corpus.select(documentDescriptionColumn).as[Seq[String]].rdd
    val numDocuments = documents.count().toDouble
    val documentCounts = documents.flatMap(document => {
      val topicWords = Option(document).getOrElse(Seq()).toSet.intersect(words.value)
      topicWords.map(Set(_)) ++ topicWords.subsets(2).filter(pairs.value.contains)
    }).countByValue()
    def d(wordSet: Set[String]): Double = documentCounts.getOrElse(wordSet, 0L).toDouble

    val scores = models.map(topics => {
      val topicScores = topics.map(topicWords => {
        val pairScores = topicPairs(topicWords).map { case (wi, wj) =>
          if (coherenceEvaluationMetric == "intrinsic") math.log((d(Set(wi, wj)) + 1) / d(Set(wj)))
          else math.log((d(Set(wi, wj)) / numDocuments + 1e-12) /
            ((d(Set(wi)) / numDocuments) * (d(Set(wj)) / numDocuments)))
        }
        if (coherenceEvaluationMetric == "intrinsic") pairScores.sum else pairScores.sum / pairScores.size
      })
      (topics.length.toLong, topicScores.sum / topicScores.length)
    })
    scores.toDF("numtopics", "score")
  }
}
