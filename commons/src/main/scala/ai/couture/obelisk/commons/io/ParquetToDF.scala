package ai.couture.obelisk.commons.io

import org.apache.spark.sql.DataFrame

object ParquetToDF {

  /**
   * Reads the parquet data at path, which may hold a glob.
   */
  def getDF(path: String): DataFrame = SparkConfig.getSparkSession().read.parquet(path)
}
