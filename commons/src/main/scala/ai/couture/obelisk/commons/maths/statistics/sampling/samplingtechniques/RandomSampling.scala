/*
 * Draws a row sample from a DataFrame by position. generateSample counts the rows and draws
 * sampleSize random indices below that count. It then tags each row with a zero-based rowid from
 * zipWithIndex, keeps the rows whose rowid is among the drawn indices, and drops rowid. Indices
 * are drawn with replacement, so repeats collapse under the isin filter and the result can hold
 * fewer than sampleSize rows.
 */
package ai.couture.obelisk.commons.maths.statistics.sampling.samplingtechniques

import org.apache.spark.sql._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{LongType, StructField, StructType}

import scala.util.Random

class RandomSampling {

  val spark = SparkSession.builder().getOrCreate()

  def generateKRandNum(N: Long, K: Long): Array[Int] = {
    var randNumArray = Array.empty[Int]
    // This keeps drawing until it has K distinct values, so K must not exceed N or the loop never
    // ends.
    while (randNumArray.length < K) {
      val r = scala.util.Random.nextInt(N.toInt)
      if (!randNumArray.contains(r)) {
        randNumArray ++= Array(r)
      }
    }
    randNumArray
  }

  def addIdCol(data: DataFrame): DataFrame = {

    val colNames = data.columns
    val newSchema = StructType(data.schema.fields ++ Array(StructField("rowid", LongType, false)))
    val rddWithId = data.rdd.zipWithIndex

    val dfZippedWithId =  spark.createDataFrame(rddWithId.map{ case (row, index) => Row.fromSeq(row.toSeq ++ Array(index))}, newSchema)

    dfZippedWithId

  }

  def filterId(data: DataFrame, allRandIndices: Array[Int]): DataFrame = {
    val filteredData = data.filter(col("rowid").isin(allRandIndices: _*))
    filteredData
  }

  def removeId(data: DataFrame): DataFrame = {
    data.drop(col("rowid"))
  }

  def generateSample(data: DataFrame, sampleSize: Int): DataFrame = {

    println("Stuck at 1")
    val N = data.count()

    println("Stuck at 2")

    val allRandIndices = Array.fill(sampleSize)(Random.nextInt(N.toInt))

    println("Stuck at 3")
    val dataWithId = addIdCol(data)

    println("Stuck at 4")
    val dataWithFilteredIds = filterId(dataWithId, allRandIndices)

    println("Stuck at 5")
    val sampleData = removeId(dataWithFilteredIds)

    println("Stuck at 6")
    sampleData

  }

}
