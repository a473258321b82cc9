/*
 * Computes a per-group area under a curve given by false and true positive rate columns, using
 * trapezoids between adjacent points. The setters store the group and rate column names in mutable
 * fields, and calculate requires all three to be set. calculate orders each group's points by
 * false rate, then true rate, and extends the curve to a false rate of 1.0. It then sums the
 * trapezoid areas into an AUC column, writes the result as partitioned files under a random
 * temporary folder and reads it back. cleanup deletes that folder, so call it only after the
 * returned DataFrame is no longer needed.
 */
package ai.couture.obelisk.commons.maths.evaluationmetrics.rankingsystem

import scala.util.Random

import ai.couture.obelisk.commons.io.{HdfsUtils, ParquetToDF}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType

  //TO DO: Save/PersistIntermediate

  class AUC extends Serializable{
    /**
     * Same group names as groupColumns, kept as a Seq so they can be passed to the partitioned
     * write.
     */
    private var groupColumnsAsSeq: Seq[String] = _
    private var groupColumns: Array[String] = _
    private var TruePositivityRateColumn: String = _
    private var FalsePositivityRateColumn: String = _
    /**
     * Set anew on every calculate call, so cleanup only deletes the folder from the most recent
     * call.
     */
    private var tempDir: String = _

    private var saveIntermediateOutput: Boolean = false

    def setGroups(group: String, groups: String*): this.type = {
      this.groupColumns = (group +: groups).toArray
      this.groupColumnsAsSeq = group +: groups
      this
    }

    def setTruePositivityRateColumn(TruePositivityRateColumn: String): this.type = {
      this.TruePositivityRateColumn = TruePositivityRateColumn
      this
    }

    def setFalsePositivityRateColumn(FalsePositivityRateColumn: String): this.type = {
      this.FalsePositivityRateColumn = FalsePositivityRateColumn
      this
    }

    def cleanup(): this.type = {
      HdfsUtils.delete(s"$tempDir")
      this
    }

    def calculate(data: DataFrame): DataFrame = {
      // A random ten-character suffix gives each call its own output folder.
      tempDir = "/tmp/plp/" + Random.alphanumeric.take(10).mkString
      HdfsUtils.delete(s"$tempDir")

      require(groupColumns != null, "GroupBy columns are not set")
      require(TruePositivityRateColumn != null, "TruePositivityRateColumn is not set")
      require(FalsePositivityRateColumn != null, "FalsePositivityRateColumn is not set")
      require(data.schema(TruePositivityRateColumn).dataType == DoubleType, s"$TruePositivityRateColumn has to be Double type")
      require(data.schema(FalsePositivityRateColumn).dataType == DoubleType, s"$FalsePositivityRateColumn has to be Double type")

      // For empty input the result is also empty, but it keeps the group columns and an AUC
      // column.
      if (data.rdd.isEmpty()) {
        return data.select(groupColumns.head, groupColumns.tail: _*).distinct().withColumn("AUC", lit(0))
      }

      import data.sparkSession.implicits._

      //calculating the area by considering two adjacent points in the curve (based on TPR and FPR) as parts of a trapezoid.
      //it also takes care of intersections in the adjacent points to make sure that the curve is strictly increasing (steps in the curve)

      val w = Window.partitionBy(groupColumns.head, groupColumns.tail: _*)
        .orderBy(col(FalsePositivityRateColumn),col(TruePositivityRateColumn))

      // Nulls in either rate column become 0 before the points are ranked.
      val processedData1 = data.na.fill(0L, Seq(FalsePositivityRateColumn, TruePositivityRateColumn))
        .withColumn("CurvePointNumber",row_number().over(w))

      val rowWithTheMaxTPR =
        processedData1.groupBy(groupColumns.head, groupColumns.tail: _*)
        .agg(max("CurvePointNumber").alias("MaxCurvePointNumber"))

      // Takes each group's highest-numbered point and, if its false rate is below 1.0, copies it
      // with the next point number and a false rate of 1.0. This adds a flat final step at the
      // same true rate.
      val LastPointToAppendDF = processedData1.withColumn("CurvePointNumberInDescendingOrder",
        row_number().over(Window.partitionBy(groupColumns.head, groupColumns.tail: _*).orderBy(desc("CurvePointNumber"))))
        .where(col("CurvePointNumberInDescendingOrder") === 1 && col(FalsePositivityRateColumn) < lit(1.0))
        .withColumn("CurvePointNumber", when(col("CurvePointNumber").isNull,1).otherwise(col("CurvePointNumber") + lit(1)))
        .withColumn(FalsePositivityRateColumn, lit(1.0))
        .drop("CurvePointNumberInDescendingOrder")

      var processedData = if (LastPointToAppendDF.rdd.isEmpty()) processedData1 else processedData1.union(LastPointToAppendDF)

      val w2 = Window.partitionBy(groupColumns.head, groupColumns.tail: _*).orderBy(col("CurvePointNumber"))

      // Each point makes a trapezoid with the point before it, and the first point pairs with
      // (0,0). For example, points (0.5,0.8) and an appended (1.0,0.8) give areas 0.5×0.8×0.5=0.2
      // and 0.5×1.6×0.5=0.4, so the AUC is 0.6.
      processedData = processedData.withColumn("SumSides",
        col(TruePositivityRateColumn) +
        when(lag(TruePositivityRateColumn, 1).over(w2).isNull, 0)
        .otherwise(lag(TruePositivityRateColumn, 1).over(w2)))
      .withColumn("Height",
        col(FalsePositivityRateColumn) -
        when(lag(FalsePositivityRateColumn, 1).over(w2).isNull, 0)
        .otherwise(lag(FalsePositivityRateColumn, 1).over(w2)))
      .withColumn("Area", abs(lit(0.5) * col("SumSides") * col("Height")))

      processedData = processedData.groupBy(groupColumns.head, groupColumns.tail: _*).agg(sum("Area").alias("AUC"))

      processedData.write.partitionBy(groupColumnsAsSeq: _*).mode("overwrite").save(s"$tempDir/AUCDF")

      ParquetToDF.getDF(s"$tempDir/AUCDF")

    }
  }
