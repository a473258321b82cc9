package ai.couture.obelisk.commons.ml.customtemplates

import ai.couture.obelisk.commons.io.{DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.DataTypes.GroupModel
import org.apache.spark.ml.{Estimator, Model}
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.DataFrame

import scala.collection.mutable
import scala.collection.parallel.ForkJoinTaskSupport
import scala.concurrent.forkjoin.ForkJoinPool

/**
  * Given a set of categorical columns, split the dataset into sub-datasets and train the given
  * model on the sub-datasets individually
  *
  */
class TrainModelPerGroup(private var model: Estimator[_ <: Model[_]]) extends Serializable {

  /**
   * This matches the typeName reported by Spark's ML vector column type.
   */
  private val featureColumnExpectedDataTypeName = "vector"
  private var groupCol: Array[String] = _
  private var parallelism: Int = Runtime.getRuntime.availableProcessors()
  private var labelCol: String = _
  private var featureCol: String = _
  private var predictionCol: String = "prediction"

  /**
    * Set the categorical columns
    *
    * @param groupColumn  single group column
    * @param groupColumns multiple group columns
    */
  def setGroupCol(groupColumn: String, groupColumns: String*): this.type = {
    // The first column is mandatory, so groupCol is never empty once set. The head/tail select and
    // the reduce over filter terms rely on that.
    this.groupCol = groupColumn +: groupColumns.toArray
    this
  }

  /**
    * Tune the parallelism
    *
    * @param parallelism number of parallel threads while training/predicting, default value
    *                    equals available processors
    */
  def setParallelism(parallelism: Int): this.type = {
    this.parallelism = parallelism
    this
  }

  /**
    * The name of the label column in the input dataset
    *
    * @param labelCol input dataset label column name
    */
  def setLabelCol(labelCol: String): this.type = {
    this.labelCol = labelCol
    this
  }

  /**
    * The name of the feature vector column in the input dataset
    *
    * @param featureCol input dataset feature column name
    */
  def setFeatureCol(featureCol: String): this.type = {
    this.featureCol = featureCol
    this
  }

  /**
    * The name of the desired prediction column in the output dataset
    *
    * @param predictionCol output dataset prediction column name
    */
  def setPredictionCo(predictionCol: String): this.type = {
    this.predictionCol = predictionCol
    this
  }

  /**
    * Train the model on the given dataset
    *
    * @param dataset dataframe to be trained on
    * @return trained model
    */
  def fit(dataset: DataFrame): GroupModel = {

    //StorageLevel
    if (!dataset.storageLevel.useMemory) {
      // Caching keeps each per-group filter from recomputing the source dataset.
      dataset.persist()
    }

    //DataType Check
    groupCol.foreach(groupEle => require(
      dataset.schema(groupEle).dataType == StringType,
      groupEle + " has to be of string type"
    ))

    //VectorCheck
    require(dataset.schema(featureCol).dataType.typeName == featureColumnExpectedDataTypeName, s"$featureCol has to be a vector")

    //For every set of possible discrete values in the groupColm, train a model
    val groups = dataset.select(groupCol.head, groupCol.tail: _*).distinct().collect().map(row => {
      // Values are read by position, which matches groupCol order because the select above used
      // the same order.
      groupCol.indices.map(row.getString).toArray
    })

    val trainingDataGroupSet = groups.toSet

    //Parallel collection
    val groupsPar = groups.par

    // The keys are the array instances taken from groups. Lookups therefore need those same
    // instances, not equal copies.
    var modelMap: GroupModel = mutable.Map[Array[String], Model[_]]()

    // The configured column names reach the estimator through the params it has; unset ones keep
    // its defaults.
    val columnParams = ParamMap()
    Seq("labelCol" -> labelCol, "featuresCol" -> featureCol, "predictionCol" -> predictionCol)
      .filter { case (name, value) => value != null && model.hasParam(name) }
      .foreach { case (name, value) => columnParams.put(model.getParam(name), value) }

    //Parallelism in threads
    groupsPar.tasksupport = new ForkJoinTaskSupport(new ForkJoinPool(parallelism))

    groupsPar.foreach(group => {

      //creating a filter condition
      val groupColumnArray = groupCol.map(col)
      // For groupCol ("a","b") and group ("x","y"), this builds a === "x" && b === "y".
      val expression = groupColumnArray.indices.map(cl => groupColumnArray(cl) === group(cl)).reduce(_ && _)
      val groupData = dataset.filter(expression)

      if (trainingDataGroupSet.contains(group)) {

        // The same estimator instance is fit concurrently from several pool threads.
        val trainedModel = model.fit(groupData, columnParams)
        //the map is shared between the training threads
        modelMap.synchronized {
          modelMap(group) = trainedModel
        }
      }
    })
    modelMap
  }

  /**
    * Predict with the given model on the dataset
    *
    * @param dataset            dataframe to be predicted on
    * @param trainedModel       model to predict with
    * @param temporaryDirectory tempDir for storing intermediate predictions to disk
    * @return predictions of all groups, read back from the temporary directory
    */
  def predict(dataset: DataFrame, trainedModel: GroupModel, temporaryDirectory: String): DataFrame = {

    //StorageLevel
    if (!dataset.storageLevel.useMemory) {
      dataset.persist()
    }

    //ColumnExist
    groupCol.foreach(groupEle => require(
      dataset.columns.contains(groupEle),
      "dataset doesn't have " + groupEle
    ))

    //DataType Check
    groupCol.foreach(groupEle => require(
      dataset.schema(groupEle).dataType == StringType,
      groupEle + " has to be of string type"
    ))

    //ColumnExist
    require(
      dataset.columns.contains(featureCol),
      "dataset doesn't have " + featureCol
    )

    //All trained combinations
    val groups = trainedModel.keys.toArray.par

    //threads
    groups.tasksupport = new ForkJoinTaskSupport(new ForkJoinPool(parallelism))

    //For each combination
    groups.foreach(group => {

      val groupColumnArray = groupCol.map(col)
      val expression = groupColumnArray.indices.map(cl => groupColumnArray(cl) === group(cl)).reduce(_ && _)
      val groupedDataset = dataset.filter(expression)
      // group comes from trainedModel.keys, so this lookup uses the stored key instance and always
      // finds it.
      val groupModel = trainedModel(group)

      val predictions = groupModel.transform(groupedDataset)

      //storing to disk
      DFToParquet.putDF(temporaryDirectory.stripSuffix("/") + "/" + s"${group.mkString("_")}", predictions)

    })

    //reading from disk
    val predictionsAllGroups = ParquetToDF.getDF(temporaryDirectory + "/*")
    predictionsAllGroups
  }
}
