package ai.couture.obelisk.commons.utils

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, TaskArgs}

/**
 * The steps of a job: execute stores the task and runs them in order.
 */
trait BaseBlocks {
  this: ArgumentsSetterUtils =>

  def setArguments(): Unit

  def load(): Unit

  def doTransformations(): Unit

  def save(): Unit

  def execute(taskArgs: TaskArgs): Unit = {
    taskConfigs = taskArgs
    setArguments()
    load()
    doTransformations()
    save()
  }
}
