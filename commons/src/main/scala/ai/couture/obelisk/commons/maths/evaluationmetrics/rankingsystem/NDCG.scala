package ai.couture.obelisk.commons.maths.evaluationmetrics.rankingsystem

import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DoubleType, IntegerType}
import org.apache.spark.sql.{Column, DataFrame}

/**
  * Ranking System
  * Normalised Discounted Cumulative Gain
  */
class NDCG extends Serializable {
  private val scaleRelevanceColumn = "scaledrelevance"
  private var groupColumns: Array[String] = _
  private var relevanceColumn: String = _
  private var rankingColumn: String = _
  private var outputColumn: String = "NDCG"

  /**
    * Name of the columns which has to be considered as group
    *
    * @param group  First column name
    * @param groups Rest of the column names
    * @return NDCG instance with passed value set
    */
  def setGroups(group: String, groups: String*): this.type = {
    this.groupColumns = (group +: groups).toArray
    this
  }

  /**
    * To Set the relevance column
    *
    * @param relevanceColumn Column name of relevance of a record within group
    * @return NDCG instance with passed value set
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
    * @return NDCG instance with passed value set
    */
  def setPredictedRankColumn(rankColumn: String): this.type = {
    this.rankingColumn = rankColumn
    this
  }

  /** Sets the column name of calculated NDCG value.
    *
    * @param outputColumn Default is NDCG
    * @return NDCG instance with passed value set
    */
  def setOutputNDCGColumn(outputColumn: String): this.type = {
    this.outputColumn = outputColumn
    this
  }

  /**
    * Calculates Normalized Discounted Cumulative Gain
    *
    * </br>
    * Discounted Cumulative Gain = sum of (relevance / log2 (predicted rank+1))
    * taken as a running sum in order of rank within each group
    *
    * Normalized Discounted Cumulative Gain = Discounted Cumulative Gain / Ideal Discounted Cumulative Gain
    * </br>
    *
    * Ideal ranks are assigned in descending order of relevance within each group,
    * and each predicted rank is compared with the same ideal rank.
    *
    * @param data Input data on which NDCG has to be applied
    * @return Data frame with the NDCG column
    */
  def calculate(data: DataFrame): DataFrame = {

    // setGroups is not checked here; it must be called first, or building the group windows fails
    // on the unset array.
    require(relevanceColumn != null, "relevance column is not set")
    require(rankingColumn != null, "predicted rank column is not set")
    require(data.schema(rankingColumn).dataType == IntegerType, s"$rankingColumn has to be Integer type")
    require(data.schema(relevanceColumn).dataType == DoubleType, s"$relevanceColumn has to be Double type")

    // An input column already named scaledrelevance is replaced by this copy and dropped again
    // before returning.
    val scaledRelevance = data.withColumn(scaleRelevanceColumn, col(relevanceColumn))

    // row_number gives each row of a group a distinct ideal rank 1..n by descending relevance.
    // Tied relevances may swap positions, but the gain at each rank stays the same.
    val w = Window.partitionBy(groupColumns.head, groupColumns.tail: _*)
      .orderBy(col(scaleRelevanceColumn).desc)

    //Calculating Ideal rank and ideal Discounted Cumulative Gain
    val idealDiscountedGain = scaledRelevance.select((groupColumns ++ Array(scaleRelevanceColumn))
      .map(col): _*)
      .withColumn("idealrank", row_number().over(w))
      .withColumn("idealdiscountedcumulativegain",
        getDiscountedCumulativeGain("idealrank", scaleRelevanceColumn))
      .withColumnRenamed("idealrank", rankingColumn)
    val discountedGain = scaledRelevance.withColumn("discountedcumgain",
      getDiscountedCumulativeGain(rankingColumn, scaleRelevanceColumn))

    // Renaming idealrank to the predicted rank column makes this inner join pair predicted rank k
    // with ideal rank k in the same group. A predicted rank outside 1..group size finds no
    // partner, and its row is lost. Example: relevance 1 at rank 1 and 3 at rank 2 give DCG 1.0
    // then 2.89, and ideal 3.0 then 3.63, so NDCG is 0.33 then 0.80. A group whose relevances sum
    // to zero gives a zero divisor.
    val normalizedDiscountGain = discountedGain.join(idealDiscountedGain, groupColumns ++ Array(rankingColumn))
      .withColumn(outputColumn, col("discountedcumgain") / col("idealdiscountedcumulativegain"))
      .drop("discountedcumgain", scaleRelevanceColumn, "idealdiscountedcumulativegain")

    normalizedDiscountGain
  }

  /** Calculates the cumulative sum of the scores with in each group */
  private def getDiscountedCumulativeGain(rankColumn: String, scoreColumn: String): Column = {
    // Ordering by rank with the default frame makes this a running sum; rows tied on rank share
    // one total. Rank 1 divides by log2(2) = 1.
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
