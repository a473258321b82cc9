package ai.couture.obelisk.commons.maths.statistics.descriptive.exploratorydataanalysis.multivariate

import ai.couture.obelisk.commons.io.SparkConfig
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.{DataFrame, SparkSession}

class MultivariateAnalysis {

  val spark: SparkSession = SparkConfig.getSparkSession()

  /**
   * Names the categorical columns of a data summary.
   *
   * @param dataSummary one row per column of the data: columnName (string) and columnType (string),
   *                    the type as columnTypeIdentification.valArray names it
   * @return the columnName of every row whose columnType is "String" or "Boolean"
   */
  def filterCategoricalFeature(dataSummary: DataFrame): Array[String] =
    dataSummary.filter(col("columnType").isin("String", "Boolean"))
      .select("columnName").collect().map(_.getString(0))
}
