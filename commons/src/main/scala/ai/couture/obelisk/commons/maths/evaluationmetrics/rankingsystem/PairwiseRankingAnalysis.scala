package ai.couture.obelisk.commons.maths.evaluationmetrics.rankingsystem

import ai.couture.obelisk.commons.io.{HdfsUtils, ParquetToDF}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DoubleType, IntegerType}

import scala.annotation.tailrec
import scala.util.Random

/**
 * Every setter must be called before calculate. The state is mutable and tempDir is replaced on
 * each run, so one instance should run one calculate at a time.
 */
class PairwiseRankingAnalysis extends Serializable {

  /*
   * Calculates the number of inversions needed to transform collection to a sorted ascending order collection
   * does not consider tied ranks as inversions
   * */
  private val calculateInversions = udf[BigDecimal, String]{collection =>

    var numInversions: BigDecimal = 0

    def merge(left: List[Int], right: List[Int]): Stream[Int] = (left, right) match {
      // Using <= takes the left element first on ties, so equal ranks are never counted as
      // inversions.
      case (x :: _, y :: ys) if x <= y => Stream.cons(x, merge(left.tail, right))
      case (x :: _, y :: ys) => {
        // Both halves are already sorted, so when y is smaller than x it is also smaller than
        // every element left in left. That adds left.length inversions at once. Example: left
        // [5,7], right [4] adds 2.
        numInversions = numInversions + left.length
        Stream.cons(y, merge(left, right.tail))
      }
      case _ => if (left.isEmpty) right.toStream else left.toStream
    }

    def calculateInversionsInnerFunc(innerIntList: List[Int]): List[Int] = {
      val n = innerIntList.length / 2
      if(n == 0) innerIntList
      else {
        val (lowerHalf, upperHalf) = innerIntList.splitAt(n)
        // merge builds a lazy Stream, and numInversions only grows as it is forced. toList forces
        // every element, so the count is complete when it returns.
        merge(calculateInversionsInnerFunc(lowerHalf), calculateInversionsInnerFunc(upperHalf)).toList
      }
    }

    @tailrec
    def isSortedAscending(l: List[Int]) : Boolean = {
      l match {
        case Nil | _ :: Nil => true
        case head :: tail =>
          if (head > tail.head) false else isSortedAscending(tail)
      }
    }

    // check if the list is sorted in descending order of elements
    @tailrec
    def isSortedDescending(l: List[Int]) : Boolean = {
      l match {
        case Nil | _ :: Nil => true
        case head :: tail =>
          if (head < tail.head) false else isSortedDescending(tail)
      }
    }

    def simpleInversions(l: List[Int]): BigDecimal = {
      val n = l.size
      var inversions: BigDecimal = 0
      for{ i <- 0 to n-2
           j <- i to n-1 } {
        if (l(i) > l(j)) inversions = inversions + 1
      }
      inversions
    }

    // Tokens that do not parse as Int are dropped, so they do not affect the count.
    val intList = collection.split(",").toList.flatMap(i => scala.util.Try(i.toInt).toOption)  // convert string List to int List, filtering non integers out

    // BigDecimal keeps n*(n-1)/2 from overflowing. For 100000 elements the result is about 5e9,
    // which is beyond Int range.
    val numElements =  BigDecimal(intList.size)
    val numDistinctElements = BigDecimal(intList.distinct.size)
    if (numElements < 2) { // if list is empty or has only one element, it is already sorted
      numInversions = 0
    } else if (isSortedAscending(intList)) {
      // list is already sorted in ascending order of elements
      numInversions = 0
    } else if ((numElements == numDistinctElements) && (isSortedDescending(intList))) {
      // A strictly descending list with no duplicates has every pair inverted. For example, 5
      // elements give 5*4/2 = 10. Ties would not count, which is why distinctness is checked.
      numInversions = (numElements*(numElements-1))/2  // Arithmetic progression sum formula
    } else {
      // The sorted result is thrown away; only the side effect on numInversions matters.
      calculateInversionsInnerFunc(intList)
    }

    numInversions
  }

  /**
   * The comma separator must match the split in calculateInversions.
   */
  private val convertToString = udf[String, Seq[String]]{_.mkString(",")}

  private var groupColumnsAsSeq: Seq[String] = _
  private var groupColumns: Array[String] = _
  private var relevanceColumn: String = _
  private var predictedRankColumn: String = _
  private var idealRankColumn: String = _
  private var worstRankColumn: String = _
  private var tempDir: String = _
  private var saveIntermediateOutput: Boolean = false

  def setGroups(group: String, groups: String*): this.type = {
    groupColumns = (group +: groups).toArray
    groupColumnsAsSeq = group +: groups
    this
  }

  def setRelevanceColumn(relevanceColumn: String): this.type = {
    this.relevanceColumn = relevanceColumn
    this
  }

  def setPredictedRankColumn(rankColumn: String): this.type = {
    this.predictedRankColumn = rankColumn
    this
  }

  def setIdealRankColumn(rankColumn: String): this.type = {
    this.idealRankColumn = rankColumn
    this
  }

  def setWorstRankColumn(rankColumn: String): this.type = {
    this.worstRankColumn = rankColumn
    this
  }

  def cleanup(): this.type = {
    HdfsUtils.delete(s"$tempDir")
    this
  }

  def calculate(data: DataFrame): DataFrame = {
    // cleanup deletes only the directory from the most recent calculate call.
    tempDir = "/tmp/plp/" + Random.alphanumeric.take(10).mkString
    HdfsUtils.delete(s"$tempDir/processedData1")
    HdfsUtils.delete(s"$tempDir/processedData2")
    HdfsUtils.delete(s"$tempDir/processedData")
    require(groupColumns != null, "GroupBy columns are not set")
    require(relevanceColumn != null, "relevance column is not set")
    require(predictedRankColumn != null, "predicted rank column is not set")
    require(idealRankColumn != null, "ideal rank column is not set")
    require(worstRankColumn != null, "worst rank column is not set")
    require(data.schema(predictedRankColumn).dataType == IntegerType, s"$predictedRankColumn has to be Integer type")
    require(data.schema(idealRankColumn).dataType == IntegerType, s"$idealRankColumn has to be Integer type")
    require(data.schema(worstRankColumn).dataType == IntegerType, s"$worstRankColumn has to be Integer type")
    require(data.schema(relevanceColumn).dataType == DoubleType, s"$relevanceColumn has to be Double type")

    // When at least one positive row exists, groups without positive relevance do not appear in
    // the result at all.
    var processedData = data.where(col(relevanceColumn) > 0)  // keep only positive relevance score items

    if (processedData.rdd.isEmpty()) {
      // if no records with positive relevance is present, set the inversion count as 0 for all groups
      return data.select(groupColumns.head, groupColumns.tail: _*)
        .distinct()
        .withColumn("fractionOfInversions", lit(0))
        .withColumn("numberOfInversions", lit(0))
        .withColumn("totalPossibleInversions", lit(0))
    }

    // The collect_list window frame runs from the start of the partition to the current row, so
    // each row holds a prefix. All prefixes come from the same list, so the full list is the array
    // maximum taken below. predictedRankColumn breaks ties in the ideal rank.
    val wIdeal = Window.partitionBy(groupColumns.head, groupColumns.tail: _*)
      .orderBy(col(idealRankColumn), col(predictedRankColumn))

    // Listing ideal ranks in worst-rank order gives the largest inversion count used as the
    // denominator.
    val wWorst = Window.partitionBy(groupColumns.head, groupColumns.tail: _*)
      .orderBy(col(worstRankColumn), col(idealRankColumn))

    val maxLength = processedData.groupBy(groupColumns.head, groupColumns.tail: _*)
      .agg(count(idealRankColumn).as("NumElements"))
      .agg(max("NumElements"))
      .head()
      .getLong(0)

    if (maxLength > 30000) {
      saveIntermediateOutput = true
    }

    var processedData1 = processedData
      .withColumn("predictedRanksOrderedByActualRanks", collect_list(predictedRankColumn).over(wIdeal) )   // Window function sorted  by actual and predicted rank
      .groupBy(groupColumns.head, groupColumns.tail: _*)
      .agg(
        max("predictedRanksOrderedByActualRanks").alias("predictedRanksOrderedByActualRanks"),  // Window function is applied at row level, so we have to extract the very last row of every query Id group which has the entire collected list
        sum(relevanceColumn).alias(relevanceColumn)
      )
      .withColumn("predictedRanksOrderedByActualRanksAsString",
        convertToString(col("predictedRanksOrderedByActualRanks")))   // convert the collected list to a string
      .drop("predictedRanksOrderedByActualRanks")

    // write out and read back the intermediate data
    if (saveIntermediateOutput) {
      processedData1.write.partitionBy(groupColumnsAsSeq: _*).mode("overwrite").save(s"$tempDir/processedData1/v1")
      processedData1 = ParquetToDF.getDF(s"$tempDir/processedData1/v1")
    }

    processedData1 = processedData1.withColumn("numberOfInversions",
      calculateInversions(col("predictedRanksOrderedByActualRanksAsString"))) // count inversions to measure difference between predicted and ideal rank orders
      .drop("predictedRanksOrderedByActualRanksAsString")

    if (saveIntermediateOutput) {
      processedData1.write.partitionBy(groupColumnsAsSeq: _*).mode("overwrite").save(s"$tempDir/processedData1/v2")
    }

    var processedData2 = processedData
      .withColumn("idealRanksOrderedByWorstRanks", collect_list(idealRankColumn).over(wWorst))  // Window function sorted by ideal rank and worst rank
      .groupBy(groupColumns.head, groupColumns.tail: _*)
      .agg(max("idealRanksOrderedByWorstRanks").alias("idealRanksOrderedByWorstRanks"))  // Window function is applied at row level, so we have to extract the very last row of every group which has the entire collected list
      .withColumn("idealRanksOrderedByWorstRanksAsString",
        convertToString(col("idealRanksOrderedByWorstRanks")))  // convert the collected list to a string
      .drop("idealRanksOrderedByWorstRanks")

    // write out and read back the intermediate data
    if (saveIntermediateOutput) {
      processedData2.write.partitionBy(groupColumnsAsSeq: _*).mode("overwrite").save(s"$tempDir/processedData2/v1")
      processedData2 = ParquetToDF.getDF(s"$tempDir/processedData2/v1")
    }

    processedData2 = processedData2.withColumn("totalPossibleInversions",
      calculateInversions(col("idealRanksOrderedByWorstRanksAsString")))  // count possible inversions with respect to the worst ranking order possible
      .drop("idealRanksOrderedByWorstRanksAsString")

    if (saveIntermediateOutput) {
      processedData2.write.partitionBy(groupColumnsAsSeq: _*).mode("overwrite").save(s"$tempDir/processedData2/v2")
      // processedData1 is only read back from v2 here, so both join inputs come from the written
      // files.
      processedData1 = ParquetToDF.getDF(s"$tempDir/processedData1/v2")
      processedData2 = ParquetToDF.getDF(s"$tempDir/processedData2/v2")
    }

    // Both sides come from the same rows grouped the same way, so the inner join keeps every
    // group. Fractions are capped at 1 and set to 0 when nothing can be inverted. Example: 3 of 10
    // gives 0.3.
    processedData = processedData1.join(processedData2, groupColumnsAsSeq, "inner")
      .withColumn("fractionOfInversions",
        when(col("totalPossibleInversions") < 1, 0)
        .when(col("numberOfInversions") > col("totalPossibleInversions"), 1)
        .otherwise(col("numberOfInversions") / col("totalPossibleInversions")))

    if (saveIntermediateOutput) {
      processedData.write.partitionBy(groupColumnsAsSeq: _*).mode("overwrite").save(s"$tempDir/processedData")
      processedData = ParquetToDF.getDF(s"$tempDir/processedData")
    }

    processedData  // return the PLP intermediate data frame
  }

}
