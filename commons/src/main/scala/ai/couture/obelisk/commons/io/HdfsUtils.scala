package ai.couture.obelisk.commons.io

import org.apache.hadoop.fs.Path

object HdfsUtils {

  /**
   * Deletes path and everything below it through the file system the path names. A missing path
   * is no error: the result is then false.
   */
  def delete(path: String): Boolean = {
    val hadoopPath = new Path(path)
    hadoopPath.getFileSystem(SparkConfig.getSparkSession().sparkContext.hadoopConfiguration).delete(hadoopPath, true)
  }
}
