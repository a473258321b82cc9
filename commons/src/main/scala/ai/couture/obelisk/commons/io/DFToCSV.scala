package ai.couture.obelisk.commons.io

import org.apache.spark.sql.{DataFrame, SaveMode}

object DFToCSV {

  /**
   * Writes df as CSV with a header row at path, replacing what is there.
   */
  def putDF(path: String, df: DataFrame): Unit =
    df.write.mode(SaveMode.Overwrite).option("header", "true").csv(path)
}
