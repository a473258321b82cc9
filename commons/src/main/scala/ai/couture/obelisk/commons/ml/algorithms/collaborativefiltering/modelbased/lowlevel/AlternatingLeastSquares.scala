package ai.couture.obelisk.commons.ml.algorithms.collaborativefiltering.modelbased.lowlevel

import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.commons.ml.algorithms.collaborativefiltering.modelbased.highlevel.{CollabHyperParams, MatrixFactorization}
import org.apache.spark.ml.recommendation.ALSModel
import org.apache.spark.sql.DataFrame

/**
 * Fluent builder for one ALS model: set the columns, the interaction matrix, the paths and the
 * hyper parameters, call fitALS, then read the factors of the saved model. Settings left unset
 * keep Spark's ALS defaults.
 */
class AlternatingLeastSquares {

  private var implicitRating: Boolean = false
  private var ratingsColName: String = _
  private var itemColName: String = _
  private var userColumn: String = _
  private var userItemInteractionMatrix: DataFrame = _
  private var checkPointDirPath: String = _
  private var modelSavePath: String = _
  private var maxIterations: Int = 10
  private var checkPointInterval: Int = 10
  private var regularization: Double = 0.1
  private var rankLatentFactors: Int = 10
  private var alpha: Double = 1.0
  private var predictionColName: String = "prediction"

  def setImplicit(implicitRating: Boolean): this.type = {
    this.implicitRating = implicitRating
    this
  }

  def setRatingsColName(ratingsColName: String): this.type = {
    this.ratingsColName = ratingsColName
    this
  }

  def setItemColName(itemColName: String): this.type = {
    this.itemColName = itemColName
    this
  }

  def setUserColumn(userColumn: String): this.type = {
    this.userColumn = userColumn
    this
  }

  def setUserItemInteractionMatrix(userItemInteractionMatrix: DataFrame): this.type = {
    this.userItemInteractionMatrix = userItemInteractionMatrix
    this
  }

  def setCheckPointDirPath(checkPointDirPath: String): this.type = {
    this.checkPointDirPath = checkPointDirPath
    this
  }

  def setModelSavePath(modelSavePath: String): this.type = {
    this.modelSavePath = modelSavePath
    this
  }

  def setMaxIterations(maxIterations: Int): this.type = {
    this.maxIterations = maxIterations
    this
  }

  def setCheckPointInterval(checkPointInterval: Int): this.type = {
    this.checkPointInterval = checkPointInterval
    this
  }

  def setRegularization(regularization: Double): this.type = {
    this.regularization = regularization
    this
  }

  def setRankLatentFactors(rankLatentFactors: Int): this.type = {
    this.rankLatentFactors = rankLatentFactors
    this
  }

  def setAlpha(alpha: Double): this.type = {
    this.alpha = alpha
    this
  }

  def setPredictionColName(predictionColName: String): this.type = {
    this.predictionColName = predictionColName
    this
  }

  /**
   * Trains ALS on the interaction matrix and saves the model at the model path, replacing an
   * earlier one.
   */
  def fitALS(): Unit = {
    val trainedModel = new MatrixFactorization()
      .getALS(userColumn, itemColName, ratingsColName, implicitRating, checkPointDirPath,
        CollabHyperParams(maxIterations, regularization, rankLatentFactors, alpha))
      .setCheckpointInterval(checkPointInterval)
      .setPredictionCol(predictionColName)
      .fit(userItemInteractionMatrix)
    HdfsUtils.delete(modelSavePath)
    trainedModel.save(modelSavePath)
  }

  /**
   * The item factors of the saved model: id and features.
   */
  def getItemLatentFeatures(): DataFrame = ALSModel.load(modelSavePath).itemFactors
}
