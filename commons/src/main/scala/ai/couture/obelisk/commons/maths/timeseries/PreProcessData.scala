/*
 * Turns per-day purchase rows into one purchase series per product, with missing days filled with
 * zero. The days used are those present anywhere in the input, limited to each product's own
 * first-to-last sale day. Each missing product-day gets 0, and the series column holds the
 * purchases as doubles in day order.
 */
package ai.couture.obelisk.commons.maths.timeseries

import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.{col, collect_list, max, min, struct, udf}
import org.apache.spark.sql.types.DoubleType

class PreProcessData {

  //Function to fill date where product is not sold by 0 between min/max
  def dataPreProcessing(data: DataFrame): DataFrame = {
    // Only days that appear in some row can be filled, so a calendar day absent from every row
    // stays absent.
    val dateData = data.select("day").distinct()
    val minMaxProdDateData = data.select("productid", "day").groupBy("productid")
      .agg(max("day").as("maxDate"), min("day").as("minDate"))
    val prodData = data.select("productid").distinct()
    val prodDateData = prodData.crossJoin(dateData)
    val productLiveDays = prodDateData.join(minMaxProdDateData, Seq("productid"), "inner")
      .filter(col("day").between(col("minDate"), col("maxDate")))

    //  Prepare sales data with prod/day level
    val prodSalesData = data.select("productid", "day", "TotalPurchasesPerDay")
      .join(productLiveDays, Seq("productid", "day"), "outer")
      .na.fill(0L)
      .withColumn("TotalPurchasesPerDay", col("TotalPurchasesPerDay").cast(DoubleType))
      .withColumn("dayPurchaseArr", struct(col("TotalPurchasesPerDay"), col("day")))
      .groupBy("productid")
      .agg(collect_list("dayPurchaseArr").as("dayPurchaseSeries"))
      .withColumn("series", sortOnDay()(col("dayPurchaseSeries")))
      .drop("dayPurchaseSeries")

    prodSalesData

  }

  // Orders the (purchase, day) pairs by day and keeps only the purchases
  def sortOnDay(): UserDefinedFunction = udf((purchaseDayArr: Seq[Row]) => purchaseDayArr.map {
    // Day is read as a string, so sorting is lexicographic, which matches date order only for
    // zero-padded formats such as yyyy-MM-dd.
    x => (x.getDouble(0), x.getString(1))
  }.sortBy(_._2)
    .map(_._1))

}
