package ai.couture.obelisk.commons.testing

import ai.couture.obelisk.commons.Constants
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, SparkSession}
import ai.couture.obelisk.commons.io.SparkConfig
import org.apache.spark.sql.functions._
import ai.couture.obelisk.commons.io.DFToParquet
import org.scalatest.funsuite.AnyFunSuite

import scala.util.{Failure, Success}

/**
 * These are the utility functions which includes assert functions for
 * unit testing a dataframe.
 * When we are running in production mode assert statements are used.
 * When we are running in dev mode assert statements are not used .
 * Instead Error messages are written to a parquet file.
 *
 */

class CoutureTestUtils(val runType: String, val className: String) extends AnyFunSuite with BaseTest{

  val spark: SparkSession = SparkConfig.getSparkSession

  /**
   * This function check for the consistency of date format in a date column
   * @param df
   */
  def checkdateFormatUniformity(df: DataFrame):Unit  = {

    // Every digit becomes 'f', so "2021-03-04" turns into "ffff-ff-ff". Each distinct shape of the
    // date string is one element of the array.
    val dateFormatCheck = df.select(Constants.STANDARD_COL_NAMES.DATE).withColumn("format", regexp_replace(col(Constants.STANDARD_COL_NAMES.DATE), "[0-9]", "f")).select("format").distinct().collect().map(_.getString(0))
    assertError(dateFormatCheck.length === 1, "date column can't have more than one date format")
    // On an empty DataFrame the array is empty, so indexing it throws instead of going through
    // assertError.
    assertError(dateFormatCheck(0) === "ffff-ff-ff", "expected date format is yyyy-MM-dd")
  }

  /**
   * This function checks for any null values in the columns of a dataframe
   * @param df
   */
  def checkColumnsWithNullValues(df: DataFrame):Unit  = {
    //Getting all the columns in the dataframe to check for null values
    val columns = df.columns
    //For each column, map the rows to whether the value is null or not.
    //This is accumulated over a fold left operation to get a new dataframe
    val nullCheck = columns.foldLeft(df)((memoDF, column) => memoDF.withColumn(column, col(column).isNull))
    // After the fold each column holds only a true/false null flag. Distinct rows keep only the
    // flag combinations, and the result is persisted because it is scanned once per column.
    val distinctValues = nullCheck.distinct().persist()
    columns.foreach(column => {
      val distinctValuesInColumn = distinctValues.select(column).distinct().persist()
      // Two distinct flags (true and false) mean the column mixes nulls and values. An empty
      // DataFrame gives 0 and also fails here.
      assertError(distinctValuesInColumn.count() === 1, s"${column} has null value")
      //a single distinct flag means the column is either fully null or free of nulls
      if (distinctValuesInColumn.count() == 1) {
        // The single flag being true means every row of the column is null.
        assertError(distinctValuesInColumn.collect().map(_.getBoolean(0)).head === false, s"${column} has all values null")
      }
      distinctValuesInColumn.unpersist()
    })
    distinctValues.unpersist()
  }

  /**
   * This funciton checks the number of null values in a df column is same as the expected value
   * @param df Dataframe to check
   * @param column column in the Dataframe to check
   * @param expectedCount count that needs to be matched
   */

  def checkExpectedNullCount(df: DataFrame)(column:String, expectedCount:Int):Unit=
    assertError(df.select(column).filter(col(column).isNull).count===expectedCount,s"${column} should have ${expectedCount} null rows")


  /**
   * This function checks the number of NaN values in a df column is same as the expected value
   * @param df Dataframe to check
   * @param column column in the Dataframe to check
   * @param expectedCount count that needs to be matched
   */

  def checkExpectedNaNCount(df: DataFrame)(column:String, expectedCount:Int):Unit= {

    assertError(df.select(column).filter(col(column).isNaN).count===expectedCount,s"${column} should have ${expectedCount} NaN values")
  }

  /**
   * This function checks that all rows of a column match
   * the expected pattern.
   *
   * This is can be used for
   *   1) Not Null and Not Empty check. Eg. checkPattern("col", ".+")
   *   2) Date Format check. Eg.checkPattern("dt", "\d\d\d\d\-\d\d\-\d\d")
   *   3) Positive integer check. Eg.checkPattern("units", "^[0-9]*$")
   *   4) Alpha numeric with underscore and hyphen. Eg.checkPattern("id", "^[a-zA-Z0-9_-]*$")
   *   5) No special char. Eg.checkPattern("word", "^[^!@#$%^&*]*$")
   *
   * @param df Input Dataframe
   * @param column column to used for check
   * @param expectedPattern Regex pattern for matching
   * @param message error message to be displayed
   * @return Unit
   */

  def matchPatternInAColumn(df: DataFrame)(column: String, expectedPattern: String)(message: String):Unit =
    // rlike matches anywhere in the string, so anchor the pattern with ^ and $ to test the whole
    // value.
    assertError(df.select(column).filter(!col(column).rlike(expectedPattern)).count === 0, message)

  /**
   * To compare the Row Count between input and transformed output
   *
   * @param input      - Input Dataframe
   * @param output     - transformed Dataframe
   * @param comparator -  comparator function of type (Long,Long) => boolean. eg ===, >= , <=
   * @param message    - message to print on console
   * @return Unit
   *
   */
  def matchInputOutputRowCount(input: DataFrame, output: DataFrame)(comparator: (Long, Long) => Boolean)(message: String):Unit =
    // The comparator always gets the input count first and the output count second.
    assertError(comparator(input.count, output.count), message)

  /**
   * This function checks that there are no non-unique values in the column/columns provided.
   *
   * For eg. checkDuplicacy(df)("id") counts how many values of id are there which are not unique.
   *   id     name
   *   1      aaa
   *   2      aaa
   *   2      aaa
   * In this case, the count is 1 as id=2 is duplicated, so the check fails.
   *
   * This can be also be used in combination. For df as shown below,
   *   id     name
   *   1      aaa
   *   1      aaa
   *   2      aaa
   * checkDuplicacy(df)("id","name") counts 1 as the combination of (1,aaa) is repeated twice
   *
   * @param df     Input Dataframe
   * @param column Column/Columns which needs to considered for getting duplicates.
   * @return Unit
   *
   */
  def checkDuplicacy(df: DataFrame)(column: String, columns: String*):Unit = {
    val columnsList = column +: columns
    // Only keys occurring more than once are counted, not rows. Three rows with id=2 still add 1.
    val duplicateValues = df.groupBy(columnsList.head, columnsList.tail: _*).count().filter(col("count") =!= 1).count()
    assertError(duplicateValues === 0, s"${columnsList.mkString(",")}  have ${duplicateValues} duplicate  values")
  }

  /**
   * This functions checks 1 to 1 mapping of two columns in a dataframe
   * @param df
   * @param column1
   * @param column2
   */
  def checkOneToOneMappingOfFirstToSecondColumn(df:DataFrame)(column1:String,column2:String):Unit ={

    val distinctPairs = df.select(column1,column2).distinct().persist()
    // Once pairs are distinct, a column1 value with more than one pair maps to several column2
    // values. The reverse direction is not checked.
    val invalidValues = distinctPairs.groupBy(column1).count().filter(col("count") =!= 1).count()
    distinctPairs.unpersist()
    assertError(invalidValues === 0, s"${invalidValues} values of Column ${column1} is mapping to more than one value in column ${column2}, ")
  }



  /**
   * This function helps to check whether the values in a column are in expected range
   * @param df Dataframe to be tested
   * @param column column to be considered for the range check
   * @param a lower limit of the values of the column
   * @param b upper limit of the values of the column
   */

  def checkRangeOfColumn(df: DataFrame)(column: String, a: Any, b: Any):Unit = {
    // This throws IllegalArgumentException in every runType, bypassing assertError's dev-mode
    // logging.
    require(df.schema(column).dataType === DoubleType || df.schema(column).dataType === FloatType || df.schema(column).dataType === LongType || df.schema(column).dataType === IntegerType, s"${column} has to be DoubleType,LongType,FloatType or IntType")
    val a1 = castToDouble(a)
    val b1 = castToDouble(b)
    // between is inclusive on both ends, so a value equal to a or b passes. Both bounds and the
    // column are compared as doubles.
    assertError(df.select(column).filter(!col(column).cast(DoubleType).between(a1,b1)).count === 0, s"${column} has values smaller than ${a} or larger than ${b}")
  }

  /**
   * This function casts value to Double no matter what it's type is
   * @param a Input which has to be cast
   * @return
   */

  private def castToDouble(a: Any): Double = {

    a match {
      case n: String =>
        // Accepts forms like "12", "1.5", ".5" or "5.". A leading sign, an exponent or whitespace
        // is rejected.
        if(n.matches("([0-9]*)\\.([0-9]*)") || n.matches("[0-9]+")) n.toDouble
        else throw new NumberFormatException(s"$n is not numeric")
      case n: Double => n
      case n: Int => n.toDouble
      case n: Long => n.toDouble
      case n: Float => n.toDouble
      case n: Short => n.toDouble
      // Any other type, e.g. BigDecimal or Byte, is refused.
      case _ => throw new ClassCastException("Value cannot be cast be to Double")
    }
  }

  /**
   * This function checks that each column varies within every group formed by other column/columns.
   * For eg below shown df, checkVariabilityPerGroup(df)("id")("name") fails,
   * as name has only one distinct value for id = 2, while id = 1 has two distinct values.
   *
   *   id     name
   *   1      aaa
   *   1      bbb
   *   2      aaa
   *   2      aaa
   *
   *
   * @param df Input Dataframe
   * @param group column/columns name(s) to be used for grouping
   * @param column column/columns name(s) to be used for  getting variability count per group.
   * @return Unit
   *
   *
   */
  def checkVariabilityPerGroup(df: DataFrame)(group: String, groups: String*)(column: String, columns: String*):Unit = {

    val groupColumns = group +: groups
    val columnNames = column +: columns
    val countDistinctForColumns = columnNames.map(col(_)).map(countDistinct(_))
    val distinctValuesPerColumn = df.groupBy(groupColumns.head, groupColumns.tail: _*).agg(countDistinctForColumns.head, countDistinctForColumns.tail: _*).persist()

    // After dropping the grouping columns, only the countDistinct aggregates remain, one per
    // checked column.
    distinctValuesPerColumn.drop(groupColumns: _*).columns.foreach(colName => {
      // countDistinct ignores nulls, so a group whose column is entirely null counts 0 and is not
      // flagged.
      assertError(distinctValuesPerColumn.filter(col(colName) === 1).count() === 0, s"${colName} has same value for the grouping columns: ${groupColumns.mkString(",")}")

    })
    distinctValuesPerColumn.unpersist()
  }

  /**
   * These are passed as the comparator of matchInputOutputRowCount, e.g. (>=) checks input count
   * >= output count.
   */
  def ===(a:Long,b:Long):Boolean = a === b

  def <=(a:Long,b:Long):Boolean = a <= b

  def >=(a:Long,b:Long):Boolean = a >= b

  def >(a:Long,b:Long):Boolean = a > b

  def <(a:Long,b:Long):Boolean = a < b

  //in dev mode this will write to the error table
  def writeError(errorMessage:String,taskName:String): Any ={
    import spark.implicits._
    val uniqueId = java.util.UUID.randomUUID.toString
    // A fresh UUID per call gives every message its own parquet path, so earlier records are never
    // overwritten.
    val path = s"""/TestCases/$uniqueId"""
    val df = Seq((errorMessage,taskName)).toDF("error","task")
    DFToParquet.putDF(path,df)

  }

  /**
   * This function will assert in production and wil log the errors in dev
   * @param condition Boolean condition which will be asserted or logged based on the runType
   * @param message Error message to be asserted or logged
   */
  def assertError(condition:Boolean,message:String):Unit = {
    // Only the exact string "dev" logs. Any other runType asserts and throws on failure.
    if(runType=="dev") {
      scala.util.Try(assert(condition)) match {
        case Failure(exception) => writeError(message, className)
        // A passing check is recorded too, so every assertion call in dev writes one parquet
        // dataset.
        case Success(value) => writeError(s"Passed the test case", className)
      }
    }else{
      assert(condition, message)
    }

  }



}
