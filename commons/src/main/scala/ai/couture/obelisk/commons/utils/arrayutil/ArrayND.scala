/*
 * Builds a Spark UDF that flattens an array column nested to any depth into one flat sequence of
 * type T, dropping elements of other types.
 */
package ai.couture.obelisk.commons.utils.arrayutil

import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.udf

import scala.reflect.ClassTag
import scala.reflect.runtime.universe._

object ArrayND {

  def flattenArray[T](implicit classTag: ClassTag[T], tag: TypeTag[T]): UserDefinedFunction = {
    // Recursively flattens nested sequences, keeping only elements of type T
    def flatten(array: Seq[_]): Seq[T] = array.flatMap {
      case value: Seq[_] => flatten(value)
      // The implicit ClassTag makes this a runtime type check; for T = Int, Seq(Seq(1, "a"), 2)
      // yields Seq(1, 2).
      case value: T => Seq(value)
      case _ => Seq.empty[T]
    }

    udf[Seq[T], Seq[_]](flatten)
  }

}
