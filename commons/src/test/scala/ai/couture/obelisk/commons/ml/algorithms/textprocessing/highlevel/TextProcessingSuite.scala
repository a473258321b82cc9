/*
 * Checks two token transformers on the one-row token list "the red dress". NGramGenerator must
 * join neighbours into bigrams, and RemoveStopWords must drop "the" and refuse to run when its
 * input column is unset.
 */
package ai.couture.obelisk.commons.ml.algorithms.textprocessing.highlevel

import ai.couture.obelisk.commons.io.SparkConfig
import org.scalatest.funsuite.AnyFunSuite

class TextProcessingSuite extends AnyFunSuite {

  private val spark = SparkConfig.getSparkSession()
  import spark.implicits._

  private val tokens = Seq(Tuple1(Seq("the", "red", "dress"))).toDF("tokens")

  test("NGramGenerator joins neighbouring tokens") {
    val bigrams = new NGramGenerator().setInputColumn("tokens").setOutputColumn("bigrams").setN()
      .getNGram(tokens).select("bigrams").as[Seq[String]].head()
    assert(bigrams == Seq("the red", "red dress"))
  }

  test("RemoveStopWords drops the language's stop words and needs its columns set") {
    val kept = new RemoveStopWords().setInputColumn("tokens").setOutputColumn("words")
      .removeStopWords(tokens).select("words").as[Seq[String]].head()
    assert(kept == Seq("red", "dress"))
    // Only the output column is set here, so the call must throw an IllegalArgumentException whose
    // message names the missing input column.
    val error = intercept[IllegalArgumentException](new RemoveStopWords().setOutputColumn("words").removeStopWords(tokens))
    assert(error.getMessage.contains("Input Column is not set"))
  }
}
