package ai.couture.obelisk.commons.utils

import ai.couture.obelisk.commons.io.SparkConfig

/**
 * Sizes read from the running session's configuration.
 */
object ClusterUtil {

  /**
   * spark.executor.instances, or 1 where it is unset (local mode).
   */
  def getMaxNumberOfExecutors: Int =
    SparkConfig.getSparkSession().conf.getOption("spark.executor.instances").map(_.toInt).getOrElse(1)

  def getShufflePartitions: Int = SparkConfig.getSparkSession().conf.get("spark.sql.shuffle.partitions").toInt
}
