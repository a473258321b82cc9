/*
 * Reads task arguments from the first command-line argument and dispatches to the ETL job named by
 * their method ID.
 */
package ai.couture.retail.insights

import ai.couture.obelisk.commons.io.ArgumentParserUtils
import ai.couture.retail.insights.etl.{GenerateBrickRank, GenerateYearData, ProcessedBqResult}
import org.apache.log4j.LogManager

object MainClass {

  def main(args: Array[String]): Unit = {

    LogManager.getRootLogger
    val parser = new ArgumentParserUtils
    val taskArgs = parser.getArgs(args(0))
    // A method ID other than these three throws a MatchError, since the match has no default case.
    taskArgs.methodID match {

      case "GenerateYearData" => GenerateYearData.execute(taskArgs)
      case "GenerateBrickRank" => GenerateBrickRank.execute(taskArgs)
      case "ProcessedBqResult" => ProcessedBqResult.execute(taskArgs)
    }

  }
}
