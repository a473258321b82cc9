/*
 * Ranks bricks by how many units of their live products were bought as new checkouts. load fills
 * the product and interaction frames, doTransformations reads interaction to build the ranking,
 * and save writes it, so they must run in that order.
 */
package ai.couture.retail.insights.etl

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.BRICKID
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, desc, row_number, sum}

object GenerateBrickRank extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * Each stays null until load or doTransformations assigns it.
   */
  var interaction, productAttributes, brick_rank_df: DataFrame = _

  override def setArguments(): Unit = {

  }

  override def load(): Unit = {

    // na.drop removes products lacking an ID or brick, so the inner join below keeps only
    // purchases of live products with a known brick.
    productAttributes = ParquetToDF.getDF(setInputPath("productAttributePath", taskConfigs))
      .filter(col("livestatus") === 1)
      .select("itemid", "similargrouplevel")
      .withColumnRenamed("itemid", "productid")
      .withColumnRenamed("similargrouplevel", BRICKID)
      .na.drop

    // Purchased quantity per product, ranked within its brick
    interaction = ParquetToDF.getDF(setInputPath("interactionDBPath", taskConfigs))
      .filter(col("event") === "Checkout" && col("purchase") === "New")
      .groupBy("productid")
      .agg(sum("quantity").as("quantity"))
      .join(productAttributes, Seq("productid"))
      .withColumn("rn", row_number().over(Window.orderBy(desc("quantity")).partitionBy("brickid")))

  }

  override def doTransformations(): Unit = {

    // row_number gives ties distinct ranks, so bricks with totals 10, 10 and 5 become 1, 2 and 3,
    // with the two tied bricks in arbitrary order.
    brick_rank_df = interaction
      .groupBy("brickid")
      .agg(sum("quantity").as("quantity"))
      .withColumn("brick_rank", row_number().over(Window.orderBy(desc("quantity"))))

  }

  override def save(): Unit = {

    DFToParquet.putDF(setOutputPath("resultPath", "", taskConfigs), brick_rank_df)
  }
}
