package ai.couture.obelisk.commons.io

import org.apache.spark.sql.DataFrame

object CSVToDF {

  /**
   * Reads the CSV data at path; its first row names the columns and every column is a string.
   */
  def getDF(path: String): DataFrame = SparkConfig.getSparkSession().read.option("header", "true").csv(path)
}
