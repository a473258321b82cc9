/*
 * Trains Spark LDA topic models for a range of topic counts over a text corpus, then picks one
 * count and returns its results. Chained setters store settings on the instance, and `fit` reads
 * them all, so every setter call must come before `fit`. `fit` vectorizes the corpus once and
 * trains one model per count in parallel. Each model, its top words per topic and its per-document
 * topic distributions go to disk under the output path, and the topic-word frames are also
 * collected in a shared list. When coherence is selected, the best-scoring count is chosen and its
 * saved artifacts are read back.
 */
package ai.couture.obelisk.commons.ml.algorithms.topicmodeling.lowlevel

import ai.couture.obelisk.commons.io.{DFToParquet, HdfsUtils, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.maths.evaluationmetrics.topicmodeling.CoherenceMetrics
import ai.couture.obelisk.commons.ml.algorithms.topicmodeling.highlevel.evaluationParams
import org.apache.spark.ml.clustering.{DistributedLDAModel, LDA, LDAModel, LocalLDAModel}
import org.apache.spark.ml.feature.{CountVectorizer, CountVectorizerModel}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, max, udf}
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.collection.mutable.WrappedArray

class LatentDirichletAllocation() extends Serializable {

  protected var evaluationParam: evaluationParams = evaluationParams()
  private var documentIDColumn: String = _
  private var documentDescriptionColumn: String = _
  /**
   * Has no default and must be set. The start is inclusive and the end exclusive, as in
   * `List.range`.
   */
  private var topicsRange: (Int, Int) = _
  private var outputPath: String = _
  /**
   * Step between topic counts. For example, range (5, 20) with step 5 trains 5, 10 and 15 topics.
   * A step of zero makes `List.range` throw.
   */
  private var topicsSkip: Int = 5
  private var wordsPerTopic: Int = 10
  private var maxIterations: Int = 20
  /**
   * A single -1 is a sentinel meaning "leave Spark's default". Any other array is passed to LDA.
   */
  private var docConcentration: Array[Double] = Array(-1.0)
  /**
   * Applied only when greater than zero, so the default -1 keeps Spark's own value.
   */
  private var topicConcentration: Double = -1
  /**
   * Besides configuring LDA, this decides which model class is loaded at the end of `fit`.
   * "online" loads a `LocalLDAModel`, and any other value loads a `DistributedLDAModel`.
   */
  private var optimizer: String = "online"
  private var learningOffset: Double = 1024
  private var learningDecay: Double = 0.51
  private var subsamplingRate: Double = 0.05
  private var optimizeDocConcentration: Boolean = true
  private var keepLastCheckpoint: Boolean = true
  /**
   * Only "coherence" triggers scoring. With any other value, the start of the range is used as the
   * topic count.
   */
  private var evaluationMetric: String = "coherence"
  private var checkpointInterval: Int = 10

  def setCheckpointInterval(checkpointInterval: Int): this.type = {
    this.checkpointInterval = checkpointInterval
    this
  }

  def setDocumentIDColumn(documentIDColumn: String): this.type = {
    this.documentIDColumn = documentIDColumn
    this
  }

  def setEvaluationMetric(evaluationMetric: String): this.type = {
    this.evaluationMetric = evaluationMetric
    this
  }

  def setDocumentDescriptionColumn(documentDescriptionColumn: String): this.type = {
    this.documentDescriptionColumn = documentDescriptionColumn
    this
  }

  def setEvaluationParam(evaluationParam: evaluationParams): this.type = {
    this.evaluationParam = evaluationParam
    this
  }

  def setTopicsRange(topicsRange: (Int, Int)): this.type = {
    this.topicsRange = topicsRange
    this
  }

  def setOutputPath(outputPath: String): this.type = {
    this.outputPath = outputPath
    this
  }

  def setTopicSkips(skips: Int): this.type = {
    this.topicsSkip = skips
    this
  }

  def setWordsPerTopic(wordsPerTopic: Int): this.type = {
    this.wordsPerTopic = wordsPerTopic
    this
  }

  def setMaxIterations(maxIterations: Int): this.type = {
    this.maxIterations = maxIterations
    this
  }

  def setDocConcentration(docConcentration: Array[Double]): this.type = {
    this.docConcentration = docConcentration
    this
  }

  /**
   * Wraps the value in a one-element array. Passing -1 therefore restores the default sentinel.
   */
  def setDocConcentration(docConcentration: Double): this.type = {
    this.docConcentration = Array(docConcentration)
    this
  }

  def setTopicConcentration(topicConcentration: Double): this.type = {
    this.topicConcentration = topicConcentration
    this
  }

  def setOptimizer(optimizer: String): this.type = {
    this.optimizer = optimizer
    this
  }

  def setLearningOffset(learningOffset: Double): this.type = {
    this.learningOffset = learningOffset
    this
  }

  def setLearningDecay(learningDecay: Double): this.type = {
    this.learningDecay = learningDecay
    this
  }

  def setSubSamplingRate(subsamplingRate: Double): this.type = {
    this.subsamplingRate = subsamplingRate
    this
  }

  def setOptimizeDocConcentration(optimizeDocConcentration: Boolean): this.type = {
    this.optimizeDocConcentration = optimizeDocConcentration
    this
  }

  def setKeepLastCheckpoint(keepLastCheckpoint: Boolean): this.type = {
    this.keepLastCheckpoint = keepLastCheckpoint
    this
  }

  def fit(corpus: DataFrame):
  (CountVectorizerModel, LDAModel, DataFrame, DataFrame, DataFrame) = {

    // Clears earlier results, so files from a previous run cannot be read back as this run's
    // optimum.
    HdfsUtils.delete(outputPath)

    // Terms that occur in fewer than 10 documents are left out of the vocabulary.
    val vectorizer: CountVectorizer = new CountVectorizer()
      .setInputCol(documentDescriptionColumn)
      .setOutputCol("features")
      .setMinDF(10)

    val vectorizerModel: CountVectorizerModel = vectorizer.fit(corpus)
    val vectorizedData = vectorizerModel.transform(corpus)
    val spark = SparkConfig.getSparkSession()
    // The vocabulary is broadcast once so the UDF can turn term indices back into words. For
    // example, index 3 becomes `vocabulary(3)`.
    val vocab = spark.sparkContext.broadcast(vectorizerModel.vocabulary)
    val toWords = udf[WrappedArray[String], WrappedArray[Int]](_.map(vocab.value(_)))
    // Appended to by the parallel tasks below, which is why the union is done inside
    // `synchronized`.
    var topicWordDFList: List[DataFrame] = List()

    // One LDA model is trained per topic count, in parallel
    val topicsIteration = List.range(topicsRange._1, topicsRange._2, topicsSkip).par
    topicsIteration.foreach(numTopics => {
      spark.sparkContext.setCheckpointDir(outputPath + s"/checkPoints/$numTopics")
      // The first `setOptimizeDocConcentration(true)` is replaced by the configured value further
      // down the chain, because the later call wins.
      var ldaModel: LDA = new LDA()
        .setOptimizeDocConcentration(true)
        .setMaxIter(maxIterations)
        .setOptimizer(optimizer)
        .setLearningOffset(learningOffset)
        .setLearningDecay(learningDecay)
        .setSubsamplingRate(subsamplingRate)
        .setOptimizeDocConcentration(optimizeDocConcentration)
        .setKeepLastCheckpoint(keepLastCheckpoint)
        .setCheckpointInterval(checkpointInterval)
        .setK(numTopics)

      if (topicConcentration > 0) ldaModel = ldaModel.setTopicConcentration(topicConcentration)
      // Skipped only when the array is exactly the single sentinel -1.
      if (!(docConcentration.length == 1 && docConcentration.head == -1)) ldaModel = ldaModel.setDocConcentration(docConcentration)

      val trainedLDA = ldaModel.fit(vectorizedData)
      // Saved per count so that the chosen model can be reloaded after all training finishes.
      trainedLDA.save(outputPath + s"/ldaModel/$numTopics")

      val topics = trainedLDA.describeTopics(wordsPerTopic)
        .withColumn("topicWords", toWords(col("termIndices")))
      this.synchronized {
        topicWordDFList = topicWordDFList.union(List(topics))
      }
      // `coalesce(1)` writes one file per count. This path is read back once the optimum is known.
      DFToParquet.putDF(outputPath + s"/topicWords/$numTopics", topics.coalesce(1))

      // `documentIDColumn` must exist in the corpus; `transform` carries it through alongside the
      // distribution.
      val productTopicDistribution = trainedLDA.transform(vectorizedData).select(documentIDColumn, "topicDistribution")

      DFToParquet.putDF(outputPath + s"/productTopicDistribution/$numTopics", productTopicDistribution.coalesce(1))
    })

    var optimalNoOfTopics: Int = topicsRange._1
    var coherenceScores: DataFrame = SparkSession.builder().getOrCreate().emptyDataFrame

    if (evaluationMetric == "coherence") {
      coherenceScores = CoherenceMetrics.coherenceMetrics(corpus, documentDescriptionColumn, topicWordDFList, evaluationParam.coherenceEvaluationMetric)
      // A window with no partition gives every row the global maximum score. Rows equal to it are
      // kept, and `limit(1)` picks one if there is a tie. For example, scores 0.4 for 5 topics and
      // 0.6 for 10 topics yield 10.
      optimalNoOfTopics = coherenceScores
        .withColumn("max", max(col("score")).over(Window.partitionBy()))
        .where(col("score") === col("max"))
        .limit(1)
        .select("numtopics")
        .head()
        .getLong(0)
        .toInt
      println("Brick outputPath is: " + outputPath + " |#| " + "Optimal No. of Topics is: " + optimalNoOfTopics)
    }

    // Reads back what the training loop wrote for the chosen count, so this count must be one that
    // was trained.
    val optimalTopicWordDistribution: DataFrame = ParquetToDF
      .getDF(outputPath + s"/topicWords/$optimalNoOfTopics")
    val optimalTopicDocumentDistribution: DataFrame = ParquetToDF
      .getDF(outputPath + s"/productTopicDistribution/$optimalNoOfTopics")

    // The online optimizer produces a local model and the EM optimizer a distributed one, so the
    // loader must match the configured optimizer.
    if (optimizer == "online") {
      val optimalTopicLDAModel: LocalLDAModel = LocalLDAModel
        .load(outputPath + s"/ldaModel/$optimalNoOfTopics")

      (vectorizerModel, optimalTopicLDAModel, optimalTopicWordDistribution, optimalTopicDocumentDistribution, coherenceScores)
    } else {
      val optimalTopicLDAModel: DistributedLDAModel = DistributedLDAModel
        .load(outputPath + s"/ldaModel/$optimalNoOfTopics")

      (vectorizerModel, optimalTopicLDAModel, optimalTopicWordDistribution, optimalTopicDocumentDistribution, coherenceScores)
    }
  }
}
