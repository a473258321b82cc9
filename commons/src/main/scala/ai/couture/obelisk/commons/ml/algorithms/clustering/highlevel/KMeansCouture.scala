/*
 * Fits Spark KMeans on a configured feature DataFrame once per cluster count. For each count it
 * saves the model and its predictions, and can also append a summary row with training cost and
 * silhouette score. The chained setters fill mutable fields that getOptimalCluster reads, so every
 * field it uses must be set before that call. The method clears its three output paths, fits each
 * size, and picks the best size. It then reloads that size's predictions and cluster centers from
 * storage instead of keeping them in memory.
 */
package ai.couture.obelisk.commons.ml.algorithms.clustering.highlevel

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{DFToParquet, HdfsUtils, ParquetToDF, SparkConfig}
import org.apache.spark.ml.clustering.KMeans
import org.apache.spark.ml.evaluation.ClusteringEvaluator
import org.apache.spark.ml.linalg.DenseVector
import org.apache.spark.sql.{DataFrame, SaveMode}
import org.apache.spark.sql.functions.{asc, col, desc, row_number, udf}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.types.{DoubleType, IntegerType}

class KMeansCouture {
  private var minClusterCount: Int = _
  private var maxClusterCount: Int = _
  private var kSkip: Int = _
  private var maxIterations: Int = _
  private var initSteps: Int = _
  private var idFeatures: DataFrame = _
  private var idColumnName: String = _
  private var featureColumnName: String = _
  private var clusterInit: String = _
  private var evaluationMetric: String = _
  private var clusterPredictColumnName: String = _
  private var summaryPath: String = _
  private var checkPointPath: String = _
  private var modelSavePath: String = _
  private var seed: Int = _
  private var tolerance:Double = 0.0001
  /**
   * Left empty, getOptimalCluster fits only minClusterCount.
   */
  private var sizes : Array[Int] = Array.empty[Int]

  def setConvergenceTolarence(tolerance: Double):this.type = {
    this.tolerance = tolerance
    this
  }

  def setSeed(seed: Int):this.type = {
    this.seed = seed
    this
  }

  def setEvaluationMetric(evaluationMetric: String):this.type = {
    this.evaluationMetric = evaluationMetric
    this
  }

  def setMinClusterCount(minClusterCount: Int):this.type = {
    this.minClusterCount = minClusterCount
    this
  }

  def setMaxClusterCount(maxClusterCount: Int):this.type = {
    this.maxClusterCount = maxClusterCount
    this
  }

  def setKSkip(kSkip: Int):this.type = {
    this.kSkip = kSkip
    this
  }

  def setMaxIterations(maxIterations: Int):this.type = {
    this.maxIterations = maxIterations
    this
  }

  def setInitSteps(initSteps: Int):this.type = {
    this.initSteps = initSteps
    this
  }

  def setIDFeaturesDF(idFeatures: DataFrame):this.type = {
    this.idFeatures = idFeatures
    this
  }

  def setIDColumnName(idColumnName: String):this.type = {
    this.idColumnName = idColumnName
    this
  }

  def setFeatureColumnName(featureColumnName: String):this.type = {
    this.featureColumnName = featureColumnName
    this
  }

  def setClusterInit(clusterInit: String):this.type = {
    this.clusterInit = clusterInit
    this
  }

  def setCheckPointPath(checkPointPath: String):this.type = {
    this.checkPointPath = checkPointPath
    this
  }

  def setModelSavePath(modelSavePath: String):this.type = {
    this.modelSavePath = modelSavePath
    this
  }

  def setClusterPredictColumnName(clusterPredictColumnName: String):this.type = {
    this.clusterPredictColumnName = clusterPredictColumnName
    this
  }

  def setSummaryPath(summaryPath: String):this.type = {
    this.summaryPath = summaryPath
    this
  }

  def setClusterSizes(sizes : Array[Int]):this.type = {
    this.sizes=sizes
    this
  }

  /**
   * Returns a pair: the stored predictions for the chosen size, and that size's centers with one
   * row per cluster index.
   */
  def getOptimalCluster():(DataFrame,DataFrame) = {

    val spark = SparkConfig.getSparkSession()

    var clusterSizes : Array[Int] = sizes

    // An empty size list falls back to one fit with k = minClusterCount.
    if(!clusterSizes.nonEmpty){
      clusterSizes = Array(minClusterCount)
    }

    // Old output is removed first because summary rows are appended below. Leftover rows from an
    // earlier run would otherwise enter the silhouette ranking.
    HdfsUtils.delete(modelSavePath)
    HdfsUtils.delete(checkPointPath)
    HdfsUtils.delete(summaryPath)

    for (clusterSize <- clusterSizes) {

        val kMeans = new KMeans()
          .setK(clusterSize)
          .setSeed(seed)
          .setFeaturesCol(featureColumnName)
          .setInitMode(clusterInit)
          .setMaxIter(maxIterations)
          .setPredictionCol(clusterPredictColumnName)
          .setInitSteps(initSteps)
          .setTol(tolerance)
        val model = kMeans.fit(idFeatures)

        // Each size gets its own subdirectory, so sizes 5 and 10 write to modelSavePath/5 and
        // modelSavePath/10. The chosen size is later read back by that same suffix.
        model.save(modelSavePath + s"/$clusterSize")

        val predictions = model.transform(idFeatures)

        var cost: Double = 1.0
        var silhouttecost: Double = 0.0

        // Predictions for every size are written, because the best size is only known after the
        // loop ends.
        DFToParquet.putDF(checkPointPath + s"/$clusterSize",predictions)

        // Any metric other than "none" writes a summary row, but only "silhouette" triggers the
        // ranking below.
        if (evaluationMetric != "none") {

          val evaluator = new ClusteringEvaluator().setFeaturesCol(featureColumnName).setPredictionCol(clusterPredictColumnName).setMetricName("silhouette")
          silhouttecost = evaluator.evaluate(predictions)

          cost = model.summary.trainingCost

          var summaryDict = Seq[Seq[String]]()
          summaryDict = summaryDict ++ Seq(Seq(clusterSize.toString, cost.toString, silhouttecost.toString))
          import spark.implicits._
          // All three values are stored as strings, so the ranking casts them back to numbers.
          val summaryDF = summaryDict.map(seq => (seq(0), seq(1), seq(2))).toDF(Constants.STANDARD_COL_NAMES.CLUSTER_SIZE, Constants.STANDARD_COL_NAMES.CLUSTER_COST, "SilhoutteScore")

          DFToParquet.putDF(summaryPath, summaryDF, SaveMode.Append)

        }

    }

    // Stays minClusterCount, or the first size when minClusterCount was not fitted, unless the
    // silhouette ranking below replaces it.
    var getBestK : Int = if (clusterSizes.contains(minClusterCount)) minClusterCount else clusterSizes.head

    // The window has no partition, so it ranks every summary row together. For scores of 5→0.41,
    // 10→0.47 and 15→0.47, the tie on score goes to the smaller size, so 10 wins.
    if (evaluationMetric == "silhouette") {
      val summaryDF = ParquetToDF.getDF(summaryPath)

      // take the cluster size with the highest silhouette
      getBestK = summaryDF
        .select(col("SilhoutteScore").cast(DoubleType), col(Constants.STANDARD_COL_NAMES.CLUSTER_SIZE).cast(IntegerType))
        .withColumn("rank",row_number().over(Window.partitionBy().orderBy(desc("SilhoutteScore"), asc(Constants.STANDARD_COL_NAMES.CLUSTER_SIZE))))
        .where(col("rank") === 1)
        .select(Constants.STANDARD_COL_NAMES.CLUSTER_SIZE)
        .head
        .getInt(0)
    }

    // Turns the stored DenseVector centers into float arrays.
    val toArrUdf = udf((x: Any) => x.asInstanceOf[DenseVector].toArray.map(_.toFloat))
    // Reads the chosen model's saved data folder and renames its index and center columns to the
    // prediction column name and "clustercenters".
    val clusterCenters = ParquetToDF
      .getDF(s"$modelSavePath/$getBestK/data")
      .withColumnRenamed("clusterIdx", clusterPredictColumnName)
      .withColumnRenamed("clusterCenter","clustercenters")
      .withColumn("clustercenters",toArrUdf(col("clustercenters")))

    (ParquetToDF.getDF(s"$checkPointPath/$getBestK"),clusterCenters)

  }
}
