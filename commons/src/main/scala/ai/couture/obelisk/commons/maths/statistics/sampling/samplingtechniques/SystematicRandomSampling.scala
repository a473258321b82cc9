package ai.couture.obelisk.commons.maths.statistics.sampling.samplingtechniques

import org.apache.spark.sql.functions._
import org.apache.spark.sql._
import org.apache.spark.sql.types.{LongType, StructField, StructType}

class SystematicRandomSampling {

  val spark = SparkSession.builder().getOrCreate()

  def getInitRandomNum(N: Long, n: Long): Long = {
    // This is integer division: N = 100 and n = 8 give step 12 and a start in [0, 11]. If n is
    // above N the bound is 0 and nextLong throws. If n is 0 the division by zero throws.
    val r = N / n
    scala.util.Random.self.nextLong(r)
  }

  def generateAllIndices(N: Long, n: Long): Array[Long] = {
    val firstRandNum: Long = getInitRandomNum(N, n)
    // The last index is start + (n-1)*step, which stays below N. In the example above it is at
    // most 11 + 84 = 95.
    val allIndices = for (i <- 0 until n.toInt) yield (firstRandNum + i * (N / n))
    allIndices.toArray
  }

  def addIdCol(data: DataFrame): DataFrame = {

    val colNames = data.columns
    val newSchema = StructType(data.schema.fields ++ Array(StructField("rowid", LongType, false)))
    // The ids run from 0 to N-1, the same space as the generated indices.
    val rddWithId = data.rdd.zipWithIndex

    val dfZippedWithId =  spark.createDataFrame(rddWithId.map{ case (row, index) => Row.fromSeq(row.toSeq ++ Array(index))}, newSchema)

    dfZippedWithId

  }

  def filterId(data: DataFrame, allRandIndices: Array[Long]): DataFrame = {
    val filteredData = data.filter(col("rowid").isin(allRandIndices: _*))
    filteredData
  }

  def removeId(data: DataFrame): DataFrame = {
    data.drop(col("rowid"))
  }

  def generateSample(data: DataFrame, sampleSize: Long): DataFrame = {

    val N = data.count()

    // get sampleSize systematic indices overall
    val allIndices = generateAllIndices(N, sampleSize)

    // add a row id to the original data
    val dataWithId = addIdCol(data)

    // filter rows based on rowid
    val dataWithFilteredIds = filterId(dataWithId, allIndices)

    // remove the rowid column
    val sampleData = removeId(dataWithFilteredIds)

    sampleData

  }

}
