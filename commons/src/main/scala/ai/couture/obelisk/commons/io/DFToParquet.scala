package ai.couture.obelisk.commons.io

import org.apache.spark.sql.{DataFrame, SaveMode}

object DFToParquet {

  /**
   * Writes df as parquet at path, replacing what is there unless another saveMode is given.
   */
  def putDF(path: String, df: DataFrame, saveMode: SaveMode = SaveMode.Overwrite): Unit =
    df.write.mode(saveMode).parquet(path)
}
