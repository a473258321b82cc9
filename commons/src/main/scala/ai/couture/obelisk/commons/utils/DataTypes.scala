package ai.couture.obelisk.commons.utils

import org.apache.spark.ml.Model

import scala.collection.mutable

object DataTypes {

  /**
   * One trained model per group, keyed by the group's values.
   */
  type GroupModel = mutable.Map[Array[String], Model[_]]
}
