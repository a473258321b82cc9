/*
 * Trains a Spark ALS matrix-factorization model on a user-item interaction DataFrame, saves it to
 * a path, and serves latent factors and top-N recommendations from that saved model. The chained
 * setters fill shared mutable fields for the data, column names, implicit flag and paths, and
 * these must be set before training or the recommendation calls. Each getter reloads the model
 * with ALSModel.load, so trainALSModel, or an earlier save, must already have written
 * saveModelPath. getALS builds the configured estimator and also sets the Spark checkpoint
 * directory.
 */
package ai.couture.obelisk.commons.ml.algorithms.collaborativefiltering.modelbased.highlevel

import ai.couture.obelisk.commons.io.{HdfsUtils, SparkConfig}
import org.apache.spark.SparkContext
import org.apache.spark.ml.recommendation.{ALS, ALSModel}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, desc, explode, row_number}
import org.apache.spark.sql.{DataFrame, SparkSession}


class MatrixFactorization() {

  val spark: SparkSession = SparkConfig.getSparkSession()
  var sc: SparkContext = spark.sparkContext
  var userItemInteractionDF: DataFrame = _
  var userColName: String = _
  var itemColName: String = _
  var ratingColName: String = _
  var saveModelPath: String = _
  var checkpointDirPath: String = _
  var implicitRating: Boolean = true

  def setImplicitRating(implicitRating: Boolean): this.type = {
    this.implicitRating = implicitRating
    this
  }

  def setUserItemInteractionDF(userItemInteractionDF: DataFrame): this.type = {
    this.userItemInteractionDF = userItemInteractionDF
    this
  }

  def setUserColName(userColName: String): this.type = {
    this.userColName = userColName
    this
  }

  def setItemColName(itemColName: String): this.type = {
    this.itemColName = itemColName
    this
  }

  def setRatingColName(ratingColName: String): this.type = {
    this.ratingColName = ratingColName
    this
  }

  def setCheckpointDirPath(checkpointDirPath: String): this.type = {
    this.checkpointDirPath = checkpointDirPath
    this
  }

  def setSaveModelPath(saveModelPath: String): this.type = {
    this.saveModelPath = saveModelPath
    // With no checkpoint path set beforehand, the argument becomes a base path: for example "/m"
    // gives checkpoint "/m/checkpoint" and model "/m/model". If setCheckpointDirPath ran first,
    // the argument is used unchanged as the model path.
    if (this.checkpointDirPath == null) {
      this.checkpointDirPath = saveModelPath + "/checkpoint"
      this.saveModelPath = saveModelPath + "/model"
    }
    this
  }

  def getItemLatentFeatures(): DataFrame = {
    val trainedModel = ALSModel.load(saveModelPath)
    trainedModel.itemFactors
  }

  def getUserLatentFeatures(): DataFrame = {
    val trainedModel = ALSModel.load(saveModelPath)
    trainedModel.userFactors
  }

  def getUserProductRecommendation(numberOfRecommendation: Integer): DataFrame = {
    val trainedModel = ALSModel.load(saveModelPath)
    trainedModel.recommendForAllUsers(numberOfRecommendation)
  }

  def getProductUserRecommendation(numberOfRecommendation: Integer): DataFrame = {
    val trainedModel = ALSModel.load(saveModelPath)
    trainedModel.recommendForAllItems(numberOfRecommendation)
  }

  def getUserProductDisjointRecommendation(numberOfRecommendation: Integer): DataFrame = {

    // This is the largest row count any single user has in the interaction data, and head throws
    // if that data is empty. Requesting this many extra recommendations leaves room for
    // numberOfRecommendation items per user after the anti join removes already-seen ones.
    val maxUserProductsInteraction = userItemInteractionDF.groupBy(userColName)
      .count().orderBy(desc("count")).select("count").head.getLong(0).toInt

    // One row per recommended (user, item) pair with its score.
    val userProductRecommendation = ALSModel.load(saveModelPath)
      .recommendForAllUsers(maxUserProductsInteraction + numberOfRecommendation)
      .select(col(userColName), explode(col("recommendations")).as("recommendation"))
      .select(col(userColName), col("recommendation").getItem(itemColName).as(itemColName), col("recommendation").getItem("rating").as("score"))

    // The anti join drops the items the user has interacted with; row_number per user by
    // descending score keeps at most numberOfRecommendation rows per user.
    val userDisjointRecommendation = userProductRecommendation
      .join(userItemInteractionDF, Seq(userColName, itemColName), "left_anti")
      .withColumn("rank", row_number().over(Window.partitionBy(userColName).orderBy(desc("score"))))
      .where(col("rank") <= numberOfRecommendation).drop("rank")

    userDisjointRecommendation
  }

  def trainALSModel(hyperParams: CollabHyperParams): Unit = {

    val trainedModel = getALS(userColName, itemColName, ratingColName, implicitRating, checkpointDirPath, hyperParams)
      .fit(userItemInteractionDF)
    // The old model is removed first because ALS model saving fails when the target path already
    // exists.
    HdfsUtils.delete(saveModelPath)
    trainedModel.save(saveModelPath)
  }

  def getALS(userColName: String, itemColName: String, ratingColName: String, isImplicit: Boolean,
             checkpointDirPath: String, hyperParams: CollabHyperParams): ALS = {

    val spark = SparkConfig.getSparkSession()
    // The directory is set on the session's shared SparkContext, so it applies to later
    // checkpointing in the whole session.
    spark.sparkContext.setCheckpointDir(checkpointDirPath)

    // The "drop" strategy discards rows whose prediction is NaN for users or items unseen in
    // training. Checkpointing every 15 iterations relies on the directory set above.
    new ALS().
      setUserCol(userColName).
      setItemCol(itemColName).
      setRatingCol(ratingColName).
      setImplicitPrefs(isImplicit).
      setColdStartStrategy("drop").
      setCheckpointInterval(15).
      setMaxIter(hyperParams.maxIterations).
      setRegParam(hyperParams.regularization).
      setRank(hyperParams.rankLatentFactors).
      setAlpha(hyperParams.alpha)
  }
}

/**
 * Iteration count, regularization, latent rank and implicit-feedback alpha, passed directly to
 * ALS.
 */
case class CollabHyperParams(maxIterations: Int, regularization: Double, rankLatentFactors: Int, alpha: Double)
