/*
 * Wraps Spark's NGram transformer behind chainable setters. getNGram builds a new NGram from the
 * stored n and column names on each call and applies it to the DataFrame.
 */
package ai.couture.obelisk.commons.ml.algorithms.textprocessing.highlevel

import org.apache.spark.ml.feature.NGram
import org.apache.spark.sql.DataFrame

class NGramGenerator extends Serializable{
  private var inputCol: String = _
  private var outputCol: String = _
  private var n: Int = _
  def setInputColumn(input: String): this.type = {
    inputCol = input
    this
  }

  def setOutputColumn(output: String): this.type = {
    outputCol = output
    this
  }

  /**
   * Calling setN() with no argument sets n to 2.
   */
  def setN(value: Int = 2): this.type = {
    n = value
    this
  }

  def getNGram(df: DataFrame): DataFrame = {

    val nGramGenerator =
      new NGram().setN(n).setInputCol(inputCol).setOutputCol(outputCol)
    nGramGenerator.transform(df)
  }

}
