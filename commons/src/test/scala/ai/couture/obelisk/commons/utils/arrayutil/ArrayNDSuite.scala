/*
 * Checks that ArrayND.flattenArray, applied to a column of nested arrays, concatenates the inner
 * arrays in order into one array.
 */
package ai.couture.obelisk.commons.utils.arrayutil

import ai.couture.obelisk.commons.io.SparkConfig
import org.apache.spark.sql.functions.col
import org.scalatest.funsuite.AnyFunSuite

class ArrayNDSuite extends AnyFunSuite {

  private val spark = SparkConfig.getSparkSession()
  import spark.implicits._

  test("flattenArray flattens nested arrays into one") {
    val nested = Seq(Tuple1(Seq(Seq(1, 2), Seq(3)))).toDF("nested")
    val flat = nested.select(ArrayND.flattenArray[Int].apply(col("nested"))).as[Seq[Int]].head()
    assert(flat == Seq(1, 2, 3))
  }
}
