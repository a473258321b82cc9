/*
 * Checks the two modes of CoutureTestUtils. In production a failing check throws
 * TestFailedException naming the fault, while a passing check returns quietly. In dev mode a
 * failing check instead writes a parquet record of its message and task name under /TestCases.
 */
package ai.couture.obelisk.commons.testing

import ai.couture.obelisk.commons.io.SparkConfig
import org.scalatest.exceptions.TestFailedException
import org.scalatest.funsuite.AnyFunSuite

import java.io.File

class CoutureTestUtilsSuite extends AnyFunSuite {

  private val spark = SparkConfig.getSparkSession()
  import spark.implicits._

  private val mixedDates = Seq("2024-01-01", "2024/01/02").toDF("date")

  test("a failing check throws in production mode and names the fault") {
    val error = intercept[TestFailedException](new CoutureTestUtils("production", "Job").checkdateFormatUniformity(mixedDates))
    assert(error.getMessage.contains("more than one date format"))
    new CoutureTestUtils("production", "Job").checkDuplicacy(Seq(1, 2, 3).toDF("id"))("id")
  }

  test("in dev mode a failing check writes its message and task as a record instead") {
    // File.list gives null when the directory doesn't exist, so that case counts as no records.
    // Comparing the listings before and after picks out only this run's record.
    def records: Set[String] = Option(new File("/TestCases").list()).map(_.toSet).getOrElse(Set())
    val before = records
    new CoutureTestUtils("dev", "Job").checkDuplicacy(Seq(1, 1, 2).toDF("id"))("id")
    val written = records -- before
    assert(written.size == 1)
    val record = spark.read.parquet(s"/TestCases/${written.head}").as[(String, String)].collect()
    assert(record.toSeq == Seq(("id  have 1 duplicate  values", "Job")))
    // Deletes the new record so that later runs start from the same directory contents.
    written.foreach(name => org.apache.commons.io.FileUtils.deleteDirectory(new File(s"/TestCases/$name")))
  }
}
