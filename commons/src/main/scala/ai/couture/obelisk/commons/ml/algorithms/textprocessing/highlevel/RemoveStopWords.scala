/*
 * Wraps Spark's StopWordsRemover behind chainable setters. removeStopWords checks that both
 * columns are set, loads the default stop-word list for the stored language, and transforms the
 * DataFrame.
 */
package ai.couture.obelisk.commons.ml.algorithms.textprocessing.highlevel

import org.apache.spark.ml.feature.StopWordsRemover
import org.apache.spark.sql.DataFrame

class RemoveStopWords extends Serializable {

  private var inputCol: String = _
  private var outputCol: String = _
  /**
   * Stays "english" unless setLanguage is called. It is read only when removeStopWords builds the
   * remover.
   */
  private var languageType: String = "english"

  def setInputColumn(input: String): this.type = {
    inputCol = input
    this
  }

  def setOutputColumn(output: String): this.type = {
    outputCol = output
    this
  }

  def setLanguage(lang: String = "english"): this.type = {
    languageType = lang
    this
  }

  def removeStopWords(df: DataFrame): DataFrame = {

    // If a setter was skipped, this throws IllegalArgumentException before any Spark work is done.
    require(inputCol != null, "CTR104: Input Column is not set")
    require(outputCol != null, "CTR104: Output Column is not set")

    val stopWordsRemover =
      new StopWordsRemover()
        .setStopWords(StopWordsRemover.loadDefaultStopWords(languageType))
        .setInputCol(inputCol)
        .setOutputCol(outputCol)

    stopWordsRemover.transform(df)
  }
}
