/*
 * Turns a category-count export into a per-brick table with L1 codes and brick rank, reading three
 * parquet inputs and writing one. The export's category is split into L1 and brick names, the L1
 * code is looked up by name, then brick detail and rank are joined in by brick name and L1 code.
 * The object's vars carry data across steps, so load must run before doTransformations, and
 * doTransformations before save.
 */
package ai.couture.retail.insights.etl

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame

object ProcessedBqResult extends ArgumentsSetterUtils with BaseBlocks {

  var startDate , endDate: String = _
  var interaction, productAttributes, brickDetail, stateZone, pincodeCity,completeDF,explodedDF,finalDF : DataFrame = _

  var bqResult, onlyBq, onlyInteraction, brickRank, brickDetailRank : DataFrame = _
  override def setArguments(): Unit = {
  }

  override def load(): Unit = {
    brickDetail = ParquetToDF.getDF(setInputPath("brickDetailPath", taskConfigs)).select("l1code", "l1name", "brickname",
      "similargrouplevel")
    brickRank = ParquetToDF.getDF(setInputPath("brickRankPath", taskConfigs)).withColumnRenamed("brickid","similargrouplevel").select("similargrouplevel", "brick_rank")
    bqResult = ParquetToDF.getDF(setInputPath("bqResultPath", taskConfigs)).withColumnRenamed("brickid","similargrouplevel").withColumnRenamed("count","quantity")

  }

  override def doTransformations(): Unit = {
    // Inner join: bricks missing from either table drop out here.
    brickDetailRank = brickDetail.join(brickRank, Seq(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL))
    // category is "<l1name>-<brickname>"
    val splitCol = split(bqResult("category"), "-")
    bqResult = bqResult
      .withColumn("l1name", trim(splitCol.getItem(0)))
      .withColumn("brickname", trim(splitCol.getItem(1)))
      .join(brickDetailRank.select("l1code", "l1name").distinct(), Seq("l1name"), "left")
    // Bricks named "ALL" are removed, so export rows for brick "ALL" vanish in the final inner
    // join. The detail table's l1name is dropped so it does not clash with the export's own
    // l1name.
    brickDetailRank = brickDetailRank.filter(
      not(col("brickname") === "ALL")).drop("l1name")
    // The brick comes from the detail table; an export's own brick id column would repeat it.
    bqResult = bqResult.drop(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).join(brickDetailRank, Seq("brickname", "l1code"))
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("resultPath", "", taskConfigs), bqResult)
  }
}
