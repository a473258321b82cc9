package ai.couture.obelisk.commons.ml.preprocessing

import ai.couture.obelisk.commons.io.SparkConfig
import ai.couture.obelisk.commons.sql.UnionFunctions
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{asc, col, lit}

/**
 * Helper object to balance dataset with Smote algorithm
 *
 * @example {{{
 *                    SmoteHelper.data = data
 *                    SmoteHelper
 *      .setDiscreteStringAttributes(Seq("cat_0", "cat_1", "cat_2","cat_3", "cat_4", "cat_5", "cat_6", "cat_7", "cat_8", "cat_9"))
 *      .setContinuousAttributes(Seq("cont_0", "cont_1", "cont_2", "cont_3", "cont_4", "cont_5", "cont_6", "cont_7", "cont_8", "cont_9", "cont_10", "cont_11", "cont_12", "cont_13"))
 *      .setLabelColumn("label")
 *      .modify()
 * }}}
 */
object SmoteHelper {
  /**
   * DataFrame to oversample
   */
  var data: DataFrame = _

  /**
   * Sequence of column names corresponding to discrete string attributes for Smote algorithm
   */
  var discreteStringAttributes: Seq[String] = _

  /**
   * Sequence of column names corresponding to discrete long attributes for Smote algorithm
   */
  var discreteLongAttributes: Seq[String] = _

  /**
   * Sequence of column names corresponding to continuous attributes for Smote algorithm
   */
  var continuousAttributes: Seq[String] = _

  /**
   * Bucket length for Bucketed Random Projection LSH
   */
  var bucketLength: Option[Double] = None

  /**
   * The number of hash tables used in LSH OR-amplification for Smote algorithm
   */
  var numHashTables: Int = 1

  /**
   * The size multiplier for Smote algorithm which correspond to the number of sample we want to create for each sample in the dataframe
   */
  var sizeMultiplier: Int = 2

  /**
   * Number of nearest neighbours to create synthetic samples
   */
  var numNearestNeighbours: Int = 4

  /**
   * Name of the label column
   */
  var labelColumn: String = _

  /**
   * setter for discrete string attributes
   */
  def setDiscreteStringAttributes(discreteStringAttributes: Seq[String]): SmoteHelper.type = {
    // Each setter returns the object so calls can be chained. The values live in a singleton, so
    // they persist for every later caller until set again.
    this.discreteStringAttributes = discreteStringAttributes
    this
  }

  /**
   * setter for discrete long attributes
   */
  def setDiscreteLongAttributes(discreteLongAttributes: Seq[String]): SmoteHelper.type = {
    this.discreteLongAttributes = discreteLongAttributes
    this
  }

  /**
   * setter for continuous attributes
   */
  def setContinuousAttributes(continuousAttributes: Seq[String]): SmoteHelper.type = {
    this.continuousAttributes = continuousAttributes
    this
  }

  /**
   * setter for bucket length
   */
  def setBucketLength(bucketLength: Option[Double]): SmoteHelper.type = {
    this.bucketLength = bucketLength
    this
  }

  /**
   * setter for number of hash tables
   */
  def setNumHashTables(numHashTables: Int): SmoteHelper.type = {
    this.numHashTables = numHashTables
    this
  }

  /**
   * setter for size multiplier
   */
  def setSizeMultiplier(sizeMultiplier: Int): SmoteHelper.type = {
    this.sizeMultiplier = sizeMultiplier
    this
  }

  /**
   * setter for number of nearest neighbours
   */
  def setNumNearestNeighbours(numNearestNeighbours: Int): SmoteHelper.type = {
    this.numNearestNeighbours = numNearestNeighbours
    this
  }

  /**
   * setter for label column
   */
  def setLabelColumn(labelColumn: String): SmoteHelper.type = {
    this.labelColumn = labelColumn
    this
  }

  /**
   * Method to oversample minority class of `data`
   * Generates synthetic samples of the minority class and unions them with the other classes
   */
  def modify(): Unit = {
    val spark = SparkConfig.getSparkSession()
    // The label is computed over the whole of data, so this runs a separate Spark aggregation
    // before sampling.
    val minorityClassLabel = getMinorityClassLabel(data)
    // The label is dropped so Smote sees only attribute columns. Attribute lists never set stay
    // null, because their defaults are uninitialised.
    var syntheticData = Smote(data.where(col(labelColumn) === minorityClassLabel).drop(labelColumn),
      discreteStringAttributes,
      discreteLongAttributes,
      continuousAttributes,
      bucketLength = bucketLength,
      numHashTables = numHashTables,
      sizeMultiplier = sizeMultiplier,
      numNearestNeighbours = numNearestNeighbours,
      spark = spark
    ).syntheticSample()

    // Synthetic rows get the minority label back as a literal, so they carry a label column like
    // the other rows in the union.
    data = UnionFunctions.union(data.where(col(labelColumn) =!= minorityClassLabel),
      syntheticData.withColumn(labelColumn, lit(minorityClassLabel)))
  }

  /**
   * Returns the label of the minority class
   *
   * @param data DataFrame with an imbalanced class distribution
   * @return label of the minority class
   */
  private def getMinorityClassLabel(data: DataFrame): String = {
    // The grouped frame puts the label first, so index 0 is the label, and it must be a string
    // column. Ascending count makes head() the rarest class; on ties either label may win. An
    // empty DataFrame makes head() throw.
    data.groupBy(labelColumn)
      .count()
      .orderBy(asc("count"))
      .head()
      .getString(0) // index of label column
  }
}
