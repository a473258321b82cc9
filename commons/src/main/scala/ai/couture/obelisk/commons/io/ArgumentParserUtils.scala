package ai.couture.obelisk.commons.io

import org.json4s.{DefaultFormats, Formats, JValue}
import org.json4s.jackson.JsonMethods.parse

/**
 * One task: methodID names the job, inputPaths and outputPaths map names to paths, and arguments
 * holds the job's other settings as JSON values.
 */
case class TaskArgs(methodID: String, inputPaths: Map[String, String], outputPaths: Map[String, String],
                    arguments: JValue)

class ArgumentParserUtils {

  private implicit val formats: Formats = DefaultFormats

  /**
   * Parses a task given as JSON:
   * {"methodID": "...", "inputPaths": {...}, "outputPaths": {...}, "arguments": {...}}.
   * Only methodID is required.
   */
  def getArgs(json: String): TaskArgs = {
    val task = parse(json)
    TaskArgs((task \ "methodID").extract[String],
      (task \ "inputPaths").extractOrElse[Map[String, String]](Map()),
      (task \ "outputPaths").extractOrElse[Map[String, String]](Map()),
      task \ "arguments")
  }
}
