package ai.couture.obelisk.commons.ml.customtemplates

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object FilterInteractions {

  /**
    *Removes, in every brick, the given fraction of items with the most interactions and keeps the remaining items
    * @param fractionTopProducts fraction of the most-interacted products in each brick to drop, example: 0.5 means that
    *                            the top 50% of the products in each brick would be removed
    * @param brickid column name with brick, screen section id Ex: Home screen
    * @param itemid column name with item ids
    * @param data dataframe of interactions, one row per interaction, with brick and item columns
    */
  def FilterFairProductsPerBrick(fractionTopProducts : Double, brickid : String, itemid : String)
                                (data: DataFrame):DataFrame = {

    // row_number gives tied interaction counts distinct, arbitrary ranks, so which tied products
    // are dropped is not fixed.
    val productsWindow = Window.partitionBy(brickid).orderBy(desc("interactionscount"))
    // Keeps products ranked past count*fraction. Example: 10 products and 0.5 keeps ranks 6 to 10.
    // Fraction 0 keeps all; 1 keeps none.
    val validItems = data
      .groupBy(brickid,itemid)
      .agg(count(itemid).as("interactionscount"))
      .withColumn("rn",row_number().over(productsWindow))
      .withColumn("productscountperbrick",count(itemid).over(Window.partitionBy(brickid)))
      .filter(col("rn") > col("productscountperbrick")*fractionTopProducts)
      .select(brickid,itemid)

    // The join is on brick and item id, so an item is kept or dropped in each brick on its own.
    data.join(broadcast(validItems),Seq(brickid,itemid),"inner")
  }
}
