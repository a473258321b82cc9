/*
 * Checks the sampling code on small integer or synthetic tables. It covers the BLUE estimator
 * choice, random, systematic and mixed sampling, stratified sampling with its per-category
 * aggregates, and the stability of valArray's type naming. Expected counts are traced from the row
 * counts of the inputs.
 */
package ai.couture.obelisk.commons.maths.statistics.sampling

import ai.couture.obelisk.commons.io.SparkConfig
import ai.couture.obelisk.commons.maths.statistics.descriptive.exploratorydataanalysis.columnTypeIdentification
import ai.couture.obelisk.commons.maths.statistics.sampling.samplingtechniques.{MixedRandomSystematicSampling, RandomSampling, StratifiedSampling, SystematicRandomSampling}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.lit
import org.scalactic.Tolerance._
import org.scalatest.funsuite.AnyFunSuite

class SamplingSuite extends AnyFunSuite {

  private val spark = SparkConfig.getSparkSession()
  import spark.implicits._

  private def ids(n: Int): DataFrame = (0 until n).toDF("id")

  private def idsOf(df: DataFrame): Seq[Int] = df.as[Int].collect().sorted.toSeq

  test("testBLUE gives the smallest |variance - bias| over the candidate parameters") {
    // mean 2, population variance 2/3: bias 0 for 2.0 and 1 for 3.0
    val result = new BestPopulationParameterEstimators().testBLUE(Seq(1.0, 2.0, 3.0).toDF("v"), Array(2.0, 3.0))
    // The candidate 2.0 gives |2/3 − 0| = 2/3 and 3.0 gives |2/3 − 1| = 1/3, so the smaller value
    // 1/3 is returned.
    assert(result === 1.0 / 3 +- 1e-9)
  }

  test("RandomSampling returns at most the asked number of input rows") {
    val sample = idsOf(new RandomSampling().generateSample(ids(20), 5))
    assert(sample.nonEmpty && sample.size <= 5 && sample.forall(id => id >= 0 && id < 20))
  }

  test("SystematicRandomSampling takes every (N / n)th row from a random start") {
    val sample = idsOf(new SystematicRandomSampling().generateSample(ids(20), 5))
    // 20 rows over a sample of 5 give a step of 4, so the start must fall in 0 to 3 and the ids
    // must be spaced exactly 4 apart.
    assert(sample.size == 5 && sample.head < 4)
    assert(sample.sliding(2).forall(pair => pair(1) - pair(0) == 4))
  }

  test("MixedRandomSystematicSampling raises the size to the Taro Yamane size and weights it to the systematic part") {
    // N = 100 gives 80 rows, of which the random part gets 0 and the systematic part 79, one step apart.
    assert(idsOf(new MixedRandomSystematicSampling().generateSample(ids(100), 10)) == (0 until 79))
  }

  /**
   * Builds 250 rows. "c 1" alternates a and b, c2 cycles x, y, z, and c3 is p for the first 125
   * rows and q for the rest. n1 is the row index, and n2 and n3 are the index modulo 7 and 11.
   */
  private val stratifiedData = (0 until 250).map(i => (Seq("a", "b")(i % 2), Seq("x", "y", "z")(i % 3), Seq("p", "q")(i / 125),
    i.toDouble, (i % 7).toDouble, (i % 11).toDouble)).toDF("c 1", "c2", "c3", "n1", "n2", "n3")

  private def names(values: String*) = values.toDF("name")

  test("StratifiedSampling.sample stratifies with three features of each kind, and takes the first rows otherwise") {
    val sampler = new StratifiedSampling()
    val stratified = sampler.sample(stratifiedData, null, names("n1", "n2", "n3").toDF("significantContinuousVariable"),
      names("c1", "c2", "c3").toDF("significantDiscreteVariable"))
    // The output names the first column c1, without the space in "c 1", so the input is renamed to
    // the same columns before the rows are compared.
    assert(stratified.columns.toSeq == Seq("c1", "c2", "c3", "n1", "n2", "n3"))
    assert(stratified.count() > 0)
    assert(stratified.except(stratifiedData.toDF(stratified.columns: _*)).count() == 0)
    // the pairs (n1, n2), (n1, n3), (n2, n3) sample once by n1 and once by n2
    val data = stratifiedData.toDF(stratified.columns: _*)
    assert(stratified.count() == Seq("n1", "n2")
      .map(feature => sampler.stratifiedSampling(data, 200, Array("c1", "c2", "c3"), feature).count()).sum)
    // a constant column puts every row in one class: 84, 83 and 83 rows share 200 as 67, 66 and 66
    assert(sampler.kLevelStratifiedSampling(Array("c2"), data.withColumn("n2", lit(1.0)), "n2", 200).count() == 199)

    val firstRows = sampler.sample(stratifiedData, null, names("n1", "n2").toDF("significantContinuousVariable"),
      names("c1", "c2", "c3").toDF("significantDiscreteVariable"))
    // With only two continuous features there is no stratification, and the first 200 rows come
    // back in order.
    assert(firstRows.select("n1").as[Double].collect().toSeq == (0 until 200).map(_.toDouble))
  }

  test("categoricalToNumericalAgg aggregates the numbers per pair and triple of the summary's categorical columns") {
    val summary = Seq(("c1", "String"), ("c2", "String"), ("c3", "Boolean"), ("n1", "Float"), ("n2", "Int"))
      .toDF("columnName", "columnType")
    val data = stratifiedData.withColumnRenamed("c 1", "c1")
    val aggregates = new StratifiedSampling().categoricalToNumericalAgg(data, Array(), Array("n1", "n2"), summary)
    // The summary's categorical columns are c1, c2 and c3 (String, String and Boolean), which give
    // three pairs and one triple.
    assert(aggregates.length == 4)
    for (aggregate <- aggregates; function <- Seq("sum", "max", "min", "avg", "count"); feature <- Seq("n1", "n2"))
      assert(aggregate.columns.contains(s"$function($feature)"))
    // The level joins a row's category values with "+", so "a+x" holds the rows whose index is
    // divisible by both 2 and 3.
    val ax = aggregates.head.where($"level" === "a+x").select("`sum(n1)`", "`count(n1)`").as[(Double, Long)].head()
    val expected = (0 until 250).filter(i => i % 2 == 0 && i % 3 == 0)
    assert(ax == ((expected.sum.toDouble, expected.size.toLong)))
    // "a" with "bc" and "ab" with "c" stay two groups
    val joined = Seq(("a", "bc", 1.0), ("ab", "c", 2.0)).toDF("c1", "c2", "n1")
    // Only the first two summary rows, c1 and c2, are passed, so this call forms a single pair.
    assert(new StratifiedSampling().categoricalToNumericalAgg(joined, Array(), Array("n1"), summary.limit(2)).head.count() == 2)
  }

  test("valArray names a column's type the same way on every call") {
    val typer = new columnTypeIdentification()
    // Thirty calls on the same 150 values of "12" must all give "Int".
    assert((1 to 30).map(_ => typer.valArray(Array.fill(150)("12"))).distinct == Seq("Int"))
  }
}
