package ai.couture.obelisk.commons.ml.algorithms.clustering.highlevel

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{DFToParquet, HdfsUtils, ParquetToDF, SparkConfig}
import org.apache.spark.ml.clustering.{BisectingKMeans, BisectingKMeansModel}
import org.apache.spark.ml.evaluation.ClusteringEvaluator
import org.apache.spark.ml.linalg.Vectors
import org.apache.spark.mllib.linalg.DenseVector
import org.apache.spark.sql.{DataFrame, SaveMode}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DoubleType, IntegerType}

/**
  * Bisecting K-means clustering.
  * It calculates the summary of the k-mean with different cluster values which are then saved and can be used
  * for visualizing for the best number of clusters.
  */
class BisectingKMeansCouture {

  private var minClusterCount: Int = _
  private var maxClusterCount: Int = _
  private var kSkip: Int = _
  private var maxIterations: Int = _
  private var initSteps: Int = _
  private var idFeatures: DataFrame = _
  private var idColumnName: String = _
  private var featureColumnName: String = _
  private var evaluationMetric: String = _
  private var clusterPredictColumnName: String = _
  private var summaryPath: String = _
  private var checkPointPath: String = _
  private var modelSavePath: String = _
  /**
   * String.hashCode is deterministic, so the default seed gives repeatable clusterings across
   * runs.
   */
  private var seed: Long = this.getClass.getName.hashCode.toLong
  private var tolerance: Double = 0.0001
  /**
   * 1.0 or more counts points; below 1.0 it is a proportion of all points.
   */
  private var minDivisibleClusterSize: Double = 1.0

  /**
    * sets the param minDivisibleClusterSize
    *
    * @param minDivisibleClusterSize the minimum number of points (if greater than or equal to 1.0) or the minimum
    *                                proportion of points (if less than 1.0) of a divisible cluster.
    * @return object with the defined param
    */
  def setMinDivisibleClusterSize(minDivisibleClusterSize: Double): this.type = {
    this.minDivisibleClusterSize = minDivisibleClusterSize

    this
  }

  /**
    * sets the param seed
    *
    * @param seed random seed default is the hash code of className
    * @return object with the defined param
    */
  def setSeed(seed: Int): this.type = {
    // The Int seed is widened to the Long field.
    this.seed = seed

    this
  }

  /**
    * sets the param tolerance
    *
    * @param tolerance param for distance threshold within which we've consider centers to have converged
    * @return object with the defined param
    */
  def setConvergenceTolarence(tolerance: Double): this.type = {
    this.tolerance = tolerance

    this
  }

  /**
    * @param evaluationMetric "silhouette", "none", or anything else for the model cost
    * @return object with the defined param
    */
  def setEvaluationMetric(evaluationMetric: String): this.type = {
    this.evaluationMetric = evaluationMetric

    this
  }

  /**
    * @param minClusterCount minimum cluster size to caluclate k-means
    * @return object with the defined param
    */
  def setMinClusterCount(minClusterCount: Int): this.type = {
    this.minClusterCount = minClusterCount

    this
  }

  /**
    * @param maxClusterCount maximum cluster size to caluclate k-means (exclusive)
    * @return object with the defined param
    */
  def setMaxClusterCount(maxClusterCount: Int): this.type = {
    this.maxClusterCount = maxClusterCount

    this
  }

  /**
    * @param kSkip k will be calculated between min and max with skip, for example,
    *              if min = 3 and max = 9 and skip =2 then k values calculated for 3, 5 and 7
    * @return object with the defined param
    */
  def setKSkip(kSkip: Int): this.type = {
    this.kSkip = kSkip

    this
  }

  /**
    * @param maxIterations maximum limit on number of iteration for each k-mean
    * @return object with the defined param
    */
  def setMaxIterations(maxIterations: Int): this.type = {
    this.maxIterations = maxIterations

    this
  }

  /**
    * @param initSteps number of steps to calculate each k-mean
    * @return object with the defined param
    */
  def setInitSteps(initSteps: Int): this.type = {
    this.initSteps = initSteps

    this
  }

  /**
    * @param idFeatures dataframe with the ID and Feature column to be used for calculating k-mean
    * @return object with the defined param
    */
  def setIDFeaturesDF(idFeatures: DataFrame): this.type = {
    this.idFeatures = idFeatures

    this
  }

  /**
    * @param idColumnName name if the IDcolumn
    * @return object with the defined param
    */
  def setIDColumnName(idColumnName: String): this.type = {
    this.idColumnName = idColumnName

    this
  }

  /**
    * @param featureColumnName name if the featureColumn
    * @return object with the defined param
    */
  def setFeatureColumnName(featureColumnName: String): this.type = {
    this.featureColumnName = featureColumnName

    this
  }

  /**
    * @param checkPointPath path where checkpoint will be save like distance from center to assign cluster
    * @return object with the defined param
    */
  def setCheckPointPath(checkPointPath: String): this.type = {
    this.checkPointPath = checkPointPath

    this
  }

  /**
    * @param modelSavePath path where models will be saved
    * @return object with the defined param
    */
  def setModelSavePath(modelSavePath: String): this.type = {
    this.modelSavePath = modelSavePath

    this
  }

  /**
    * @param clusterPredictColumnName name of the prediction column
    * @return object with the defined param
    */
  def setClusterPredictColumnName(clusterPredictColumnName: String): this.type = {
    this.clusterPredictColumnName = clusterPredictColumnName

    this
  }

  /**
    * @param summaryPath path to save summary with cluster size and cost
    * @return object with the defined param
    */
  def setSummaryPath(summaryPath: String): this.type = {
    this.summaryPath = summaryPath

    this
  }

  /**
    * It calculate the k-mean with diffent number of clusters and save cost and centers along as saving models and
    * checkpoints and finally it returns the checkpoint with the optimal number of clustes.
    *
    * @return optimal checkpoint and the cluster center
    */
  def getOptimalCluster(): (DataFrame, DataFrame) = {

    val spark = SparkConfig.getSparkSession()

    import spark.implicits._

    // The feature column is expected as an array of floats; BisectingKMeans needs an ml dense
    // vector of doubles.
    val convertUDF = udf { array: Seq[Float] =>
      Vectors.dense(array.toArray.map(_.toDouble))
    }

    // Array.range excludes maxClusterCount, so min 3, max 9, skip 2 gives k = 3, 5, 7; a kSkip of
    // 0 makes Array.range throw.
    var clusterSizes = Array.range(minClusterCount, maxClusterCount, kSkip)

    // A local copy holds the vector column that every fit, transform and checkpoint below sees;
    // the stored DataFrame keeps its float arrays for the next call.
    val idFeatures = this.idFeatures
      .withColumn(featureColumnName, convertUDF(col(featureColumnName)))

    // When minClusterCount >= maxClusterCount the range is empty, so only minClusterCount is
    // trained.
    if (clusterSizes.isEmpty) {
      clusterSizes = Array(minClusterCount)
    }

    // Summaries are appended and models are saved without overwrite, so leftovers from an earlier
    // run would either mix stale rows into the best-k choice or make model.save fail on an
    // existing path.
    HdfsUtils.delete(modelSavePath)
    HdfsUtils.delete(checkPointPath)
    HdfsUtils.delete(summaryPath)

    for (clusterSize <- clusterSizes) {
      val bisectingKMeans = new BisectingKMeans()
        .setK(clusterSize)
        .setSeed(seed)
        .setFeaturesCol(featureColumnName)
        .setMinDivisibleClusterSize(minDivisibleClusterSize)
        .setMaxIter(maxIterations)
        .setPredictionCol(clusterPredictColumnName)

      val model: BisectingKMeansModel = bisectingKMeans.fit(idFeatures)

      // One folder per k; the cluster centers of the chosen k are later read back from its
      // data/data subfolder.
      model
        .save(modelSavePath + s"/$clusterSize")

      val predictions: DataFrame = model
        .transform(idFeatures)

      var cost = 1.0

      // Every k keeps its own prediction checkpoint; only the one for the chosen k is returned.
      DFToParquet
        .putDF(
          checkPointPath + s"/$clusterSize",
          predictions
        )

      // With "none" nothing is written to the summary for this k.
      if (evaluationMetric != "none") {

        if (evaluationMetric == "silhouette") {
          val evaluator = new ClusteringEvaluator()
            .setFeaturesCol(featureColumnName)
            .setPredictionCol(clusterPredictColumnName)
            .setMetricName(evaluationMetric)

          cost = evaluator.evaluate(predictions)

        } else {
          // Model cost is written to the summary but never used to pick k below.
          cost = model
            .computeCost(idFeatures)

        }

        // A single row for the current k; earlier k values are already in the summary through
        // Append.
        var summaryDict: Seq[Seq[String]] = Seq()

        summaryDict = summaryDict ++ Seq(Seq(clusterSize.toString, cost.toString))

        val summaryDF = summaryDict
          .map(x => (x(0), x(1)))
          .toDF(STANDARD_COL_NAMES.CLUSTER_SIZE, STANDARD_COL_NAMES.CLUSTER_COST)

        DFToParquet
          .putDF(
            summaryPath,
            summaryDF,
            SaveMode.Append
          )
      }

    }

    // Only the silhouette metric picks k from the summary; "none" or the model-cost metric leaves
    // the result at minClusterCount.
    var getBestK: Int = minClusterCount

    if (evaluationMetric == "silhouette") {

      // Holds exactly one row per k from this run, because the summary path was deleted before the
      // loop.
      val summaryDF = ParquetToDF.getDF(summaryPath)

      // highest silhouette wins, ties go to the smaller cluster count
      getBestK = summaryDF
        .select(col(STANDARD_COL_NAMES.CLUSTER_COST).cast(DoubleType),
          col(STANDARD_COL_NAMES.CLUSTER_SIZE).cast(IntegerType)
        )
        .withColumn("rank",
          row_number()
            .over(
              Window
                .partitionBy()
                .orderBy(
                  desc(STANDARD_COL_NAMES.CLUSTER_COST),
                  asc(STANDARD_COL_NAMES.CLUSTER_SIZE)
                )
            )
        )
        .where(col("rank") === 1)
        .select(STANDARD_COL_NAMES.CLUSTER_SIZE)
        .collect()
        .map(_.getInt(0))
        .head
    }

    // Turns the stored center vectors back into float arrays, matching the format of the input
    // features.
    val toArrUdf = udf((x: Any) => {
      x.asInstanceOf[DenseVector].toArray.map(_.toFloat)
    })

    // leaf nodes of the saved cluster tree hold the final cluster centers
    val clusterCenters = ParquetToDF
      .getDF(s"$modelSavePath/$getBestK/data/data")
      .where(size(col("children")) === 0)
      .withColumnRenamed("index", clusterPredictColumnName)
      .withColumnRenamed("center", "clustercenters")
      .withColumn("clustercenters", toArrUdf(col("clustercenters")))
      .select(clusterPredictColumnName, "clustercenters")

    (
      ParquetToDF.getDF(s"$checkPointPath/$getBestK"),
      clusterCenters
    )

  }

}
