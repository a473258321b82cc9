package ai.couture.obelisk.commons.io

import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession

object SparkConfig {

  /**
   * The shared session. It runs on the master that spark-submit sets, and on local[*] where none
   * is set.
   */
  def getSparkSession(): SparkSession = {
    val builder = SparkSession.builder()
    if (!new SparkConf().contains("spark.master")) builder.master("local[*]")
    builder.getOrCreate()
  }
}
