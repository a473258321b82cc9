package ai.couture.obelisk.commons.maths.evaluationmetrics.rankingsystem

import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema
import org.apache.spark.sql.expressions.Aggregator
import org.apache.spark.sql.{Encoder, Encoders}

object SpearmanCorrelation{
  /**
   * Case class used as the aggregation buffer
   */
  case class spearmanCorrBuffer(var n: Double,    // count of the batch
                                var diffSum: Double)  // running sum of squared differences

  /**
   * Implements the spearman correlation as a UDAF
   */
  case class SpearmanCorr(attr1: String, attr2: String)  extends Aggregator[GenericRowWithSchema, spearmanCorrBuffer, Double]{
    def zero: spearmanCorrBuffer = spearmanCorrBuffer(0.0, 0.0)

    def reduce(buffer: spearmanCorrBuffer, data: GenericRowWithSchema): spearmanCorrBuffer = {
      val (x , y ) = (getRowVal(data, attr1), getRowVal(data, attr2))
      // rows with a missing value on either side are not counted
      val ( addDiffSum, addN) = (x, y) match {
        case (x, y) if x != null && y != null => (x.toString.toDouble -  y.toString.toDouble, 1.0)
        case _ => (0.0, 0.0)
      }
      buffer.diffSum += addDiffSum*addDiffSum
      buffer.n += addN
      buffer
    }

    def getRowVal(data: GenericRowWithSchema, column: String): Any = {
      data.get(data.fieldIndex(column))
    }

    def merge(b1: spearmanCorrBuffer, b2: spearmanCorrBuffer): spearmanCorrBuffer = {
      // b1 is updated in place and returned.
      b1.diffSum += b2.diffSum
      b1.n += b2.n
      b1
    }

    def finish(reduction: spearmanCorrBuffer): Double = {
      reduction.n match {
        // A single pair would make n*(n*n - 1) zero.
        case 1 => 0.0
        // The columns are used as ranks as they stand. Example: n=3, diffSum=2 gives 1 - 12/(3*8)
        // = 0.5. With no counted rows, n=0 gives 0/0, so the result is NaN.
        case n => 1.0 -  6 * reduction.diffSum / (reduction.n*( reduction.n*reduction.n - 1))
      }
    }

    def bufferEncoder: Encoder[spearmanCorrBuffer] = Encoders.product

    def outputEncoder: Encoder[Double] = Encoders.scalaDouble

  }

}
