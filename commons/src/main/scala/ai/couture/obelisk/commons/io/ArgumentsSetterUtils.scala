package ai.couture.obelisk.commons.io

import org.json4s.{DefaultFormats, JNothing, JNull}

import scala.reflect.ClassTag
import scala.reflect.runtime.universe.TypeTag

/**
 * Reads the named entries of a job's task.
 */
trait ArgumentsSetterUtils {

  var taskConfigs: TaskArgs = _

  /**
   * The input path of that name; a missing one fails with its name.
   */
  def setInputPath(name: String, configs: TaskArgs): String =
    configs.inputPaths.getOrElse(name, throw new IllegalArgumentException(s"Input path $name is not given"))

  def setOutputPath(name: String, default: String, configs: TaskArgs): String =
    configs.outputPaths.getOrElse(name, default)

  /**
   * The argument of that name as a T, or default where the task does not give it.
   */
  def setArgument[T](name: String, default: T)(tag: TypeTag[T], configs: TaskArgs): T =
    configs.arguments \ name match {
      case JNothing | JNull => default
      case value => value.extract[T](DefaultFormats,
        Manifest.classType[T](ClassTag(tag.mirror.runtimeClass(tag.tpe)).runtimeClass))
    }
}
