package ai.couture.obelisk.commons.maths.evaluationmetrics.rankingsystem

import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DoubleType, IntegerType}
import org.apache.spark.sql.{Column, DataFrame}

/**
  * Ranking System
  * Discounted Cumulative Gain
  */
class DCG extends Serializable {

  /**
    * Column which will hold the scaled relevance score.
    */
  private val scaleRelevanceColumn = "scaledrelevance"
  private var groupColumns: Array[String] = _
  private var relevanceColumn: String = _
  private var rankingColumn: String = _
  private var idealRankingColumn: String = _
  private var outputColumn: String = "DCG"

  /**
    * Name of the columns which has to be considered as group
    *
    * @param group  First column name
    * @param groups Rest of the column names
    * @return DCG instance with passed value set
    */
  def setGroups(group: String, groups: String*): this.type = {
    this.groupColumns = (group +: groups).toArray
    this
  }

  /**
    * To Set the relevance column
    *
    * @param relevanceColumn Column name of relevance of a record within group
    * @return DCG instance with passed value set
    */
  def setRelevanceColumn(relevanceColumn: String): this.type = {
    this.relevanceColumn = relevanceColumn
    this
  }

  /**
    * To set the ranking column
    *
    * @param rankColumn Column name of ranking based on the prediction score
    *                   (Higher the better).
    * @return DCG instance with passed value set
    */
  def setPredictedRankColumn(rankColumn: String): this.type = {
    this.rankingColumn = rankColumn
    this
  }

  /**
    * To set the ideal rank column
    *
    * @param rankColumn Column name of the ideal ranking based on actual relevance
    * @return DCG instance with passed value set
    */
  def setIdealRankColumn(rankColumn: String): this.type = {
    this.idealRankingColumn = rankColumn
    this
  }

  /**
    * Sets the column name of calculated DCG value.
    *
    * @param outputColumn Column name of calculated DCG value. Default is DCG.
    * @return DCG instance with passed value set
    */
  def setOutputDCGColumn(outputColumn: String): this.type = {
    this.outputColumn = outputColumn
    this
  }

  /**
    * Calculates Discounted Cumulative Gain
    *
    * </br>
    * Discounted Cumulative Gain = sum of (relevance / log2 (predicted rank+1))
    * taken as a running sum in order of rank within each group
    * </br>
    *
    * @param data Input data on which DCG has to be applied
    * @return Data frame with the DCG column, plus an iDCG column when the ideal rank column is set
    */
  def calculate(data: DataFrame): DataFrame = {

    // setGroups is not checked here; it must be called first, or building the group window fails
    // on the unset array.
    require(relevanceColumn != null, "relevance column is not set")
    require(rankingColumn != null, "predicted rank column is not set")
    // schema(name) throws for a column that does not exist, so a wrong name fails here before any
    // job runs.
    require(data.schema(rankingColumn).dataType == IntegerType, s"$rankingColumn has to be Integer type")
    require(data.schema(relevanceColumn).dataType == DoubleType, s"$relevanceColumn has to be Double type")

    // An input column already named scaledrelevance is replaced by this copy and dropped again
    // before returning.
    val scaledRelevance = data.withColumn(scaleRelevanceColumn, col(relevanceColumn))

    // iDCG is added only when an ideal rank column is set. It is the same running sum over the
    // same relevance, ordered by the ideal ranks instead.
    val discountedGain = if (idealRankingColumn == null) {
      scaledRelevance.withColumn("discountedcumgain",
        getDiscountedCumulativeGain(rankingColumn, scaleRelevanceColumn))
        .withColumn(outputColumn, col("discountedcumgain"))
        .drop("discountedcumgain", scaleRelevanceColumn)

    } else {
      scaledRelevance.withColumn("discountedcumgain",
        getDiscountedCumulativeGain(rankingColumn, scaleRelevanceColumn))
        .withColumn(outputColumn, col("discountedcumgain"))
        .withColumn("iDCG", getDiscountedCumulativeGain(idealRankingColumn, scaleRelevanceColumn))
        .drop("discountedcumgain", scaleRelevanceColumn)
    }

    discountedGain

  }

  /** Calculates the cumulative sum of the scores with in each group */
  private def getDiscountedCumulativeGain(rankColumn: String, scoreColumn: String): Column = {
    // Ranks should start at 1: rank 1 divides by log2(2) = 1, rank 3 by log2(4) = 2, and rank 0
    // would divide by zero. The ordered window's default frame runs from the group's first row to
    // the current rank, so rows tied on rank share one total. Example: relevance 3 at rank 1 and 2
    // at rank 2 give 3.0, then 3 + 2/1.585 = 4.26.
    sum(col(scoreColumn) / log(2.0, col(rankColumn) + lit(1.0))).over(Window.partitionBy(groupColumns.head, groupColumns.tail: _*)
      .orderBy(rankColumn))
  }

  /**
    * To scale the relevance column within each group
    * into the range 1 to 5
    */
  private def scaleRelevance(data: DataFrame): DataFrame = {
    val minValue = 1.0
    val maxValue = 5.0
    val groupWindow = Window.partitionBy(groupColumns.head, groupColumns.tail: _*)
    data.withColumn("maxrelevance", max(col(relevanceColumn)).over(groupWindow))
      .withColumn("minrelevance", min(col(relevanceColumn)).over(groupWindow))
      .withColumn(scaleRelevanceColumn, when(col("maxrelevance") === col("minrelevance"),
        lit(1.0))
        .otherwise((lit(maxValue) - lit(minValue)) * ((col(relevanceColumn) - col("minrelevance")) /
          (col("maxrelevance") - col("minrelevance"))) + lit(minValue)))
      .drop("maxrelevance", "minrelevance")
  }

}
