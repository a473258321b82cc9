/*
 * Builds monthly and quarterly sales and engagement totals per product attribute, brick and
 * pincode from checkout interactions, web-analytics counts and product attributes. setArguments
 * must run before load, because the date window it reads filters every input, and
 * doTransformations then fills the two frames that save writes. Each checkout row is joined to its
 * product's attributes and fanned out into one row per attribute. The rows are summed per day,
 * kept only for the listed Men and Women bricks, rolled up to month and quarter, and tagged with
 * city, state and zone.
 */
package ai.couture.retail.insights.etl

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import scala.reflect.runtime.universe.typeTag

object GenerateYearData extends ArgumentsSetterUtils with BaseBlocks {

  //args
  var startDate: String = _
  var endDate: String = _

  var interaction: DataFrame = _
  var productAttributes: DataFrame = _
  var brickDetail: DataFrame = _
  var stateZone: DataFrame = _
  var pincodeCity: DataFrame = _
  var completeDF: DataFrame = _
  var explodedDF: DataFrame = _
  var finalDF: DataFrame = _
  var bqResult: DataFrame = _
  var onlyBq: DataFrame = _
  var onlyInteraction: DataFrame = _
  var brickRank: DataFrame = _
  var brickDetailRank: DataFrame = _
  var ga: DataFrame = _
  var url: String = "jdbc:postgresql://203.0.113.10:5432/fastfashiondb?user=<DB_USER>&password=<DB_PASSWORD>"
  var saveMode: String = "overwrite"
  /**
   * Both bounds come from taskConfigs with an empty default and set the inclusive date window that
   * load applies to interaction, bqResult and ga.
   */
  override def setArguments(): Unit = {
    /*
    Set the extra arguments required
     */
    startDate = setArgument("startDate", "")(typeTag[String], taskConfigs)
    endDate = setArgument("endDate", "")(typeTag[String], taskConfigs)
  }

  override def load(): Unit = {
    
    /*
        Read all the required data
    */
    interaction = ParquetToDF.getDF(setInputPath("interactionDBPath", taskConfigs)).select("DateTime", STANDARD_COL_NAMES.PRODUCTID, "quantity", "price","pincode", "date","size")
      .withColumn("date",to_date(col("DateTime"), "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"))
      .withColumn("price", col("price").cast("string"))
      .filter(col("date") >= startDate && col("date") <= endDate)
      .filter(col("event") === "Checkout")

    // itemid is renamed to productid so the join in doTransformations can use a single shared key.
    productAttributes = ParquetToDF.getDF(setInputPath("productAttributePath", taskConfigs)).select("itemid","similargrouplevel","colorfamily","fabrictype","materialtype","pattern", "sleevelength", "brandname","occasion","bodytype","fit","distress","traditionalweave","neckline","hemline","styletype").withColumnRenamed("itemid","productid")
    brickDetail = ParquetToDF.getDF(setInputPath("brickDetailPath", taskConfigs)).select("l1code", "l1name", "brickname","similargrouplevel")
    stateZone = CSVToDF.getDF(setInputPath("stateZoneMappingPath", taskConfigs)).withColumn("state", lower(col("state")))
    // State is lower-cased here and in stateZone so the join on state does not miss rows that
    // differ only in case.
    pincodeCity = CSVToDF.getDF(setInputPath("pincodeCityMappingPath", taskConfigs)).withColumnRenamed("City","city").withColumnRenamed("DistrictsName","districtsName").withColumnRenamed("State","state").withColumn("state", lower(col("state"))).join(stateZone, "state")

    // brickid and count are renamed to similargrouplevel and quantity, giving this frame the same
    // column names as the outputs built in doTransformations.
    bqResult = ParquetToDF.getDF(setInputPath("bqResultPath", taskConfigs)).withColumnRenamed("brickid","similargrouplevel").withColumnRenamed("count","quantity").filter(col("date") >= startDate && col("date") <= endDate).select("date", "similargrouplevel", "l1code","l1name","brickname","attributename", "attributevalue","quantity","pincode")
    ga = ParquetToDF.getDF(setInputPath("gaPath", taskConfigs)).filter(col("date") >= startDate && col("date") <= endDate).drop("clusterid")

  }

  override def doTransformations(): Unit = {

    /*
        Perform all the transformations here. Preferably break it into multiple methods
    */
    interaction = interaction.join(ga,Seq("date", "productid")).distinct()

    completeDF = interaction.join(productAttributes, "productid")

    // There are sixteen structs, so the explode below turns each product row into sixteen rows,
    // one per attribute name and value pair.
    val attributeStructs = array(
      struct(lit("price").alias("attributename"), col("price").alias("attributevalue")),
      struct(lit("size").alias("attributename"), col("size").alias("attributevalue")),
      struct(lit("colorfamily").alias("attributename"), col("colorfamily").alias("attributevalue")),
      struct(lit("fabrictype").alias("attributename"), col("fabrictype").alias("attributevalue")),
      struct(lit("materialtype").alias("attributename"), col("materialtype").alias("attributevalue")),
      struct(lit("pattern").alias("attributename"), col("pattern").alias("attributevalue")),
      struct(lit("sleevelength").alias("attributename"), col("sleevelength").alias("attributevalue")),
      struct(lit("brandname").alias("attributename"), col("brandname").alias("attributevalue")),
      struct(lit("occasion").alias("attributename"), col("occasion").alias("attributevalue")),
      struct(lit("fit").alias("attributename"), col("fit").alias("attributevalue")),
      struct(lit("bodytype").alias("attributename"), col("bodytype").alias("attributevalue")),
      struct(lit("distress").alias("attributename"), col("distress").alias("attributevalue")),
      struct(lit("traditionalweave").alias("attributename"), col("traditionalweave").alias("attributevalue")),
      struct(lit("hemline").alias("attributename"), col("hemline").alias("attributevalue")),
      struct(lit("neckline").alias("attributename"), col("neckline").alias("attributevalue")),
      struct(lit("styletype").alias("attributename"), col("styletype").alias("attributevalue"))
    )

    val explodedDF = completeDF.withColumn("attributes", explode(attributeStructs)).select(col("date"), col("productid"), col("similargrouplevel"), col("attributes.attributename"), col("attributes.attributevalue"),col("PDPCountPerDay"),col("PLPViewsPerDay"), col("PLPClicksPerDay"), col("TotalAddToCartPerDay"), col("CheckoutsPerDay"), col("pincode"), col("quantity"))
    explodedDF.printSchema()

    // The daily sum runs first, then brickDetail is joined and filtered to the nine listed bricks,
    // and only then is the data rolled up by month and quarter. A day in month 5, for example,
    // gets month_of_year 5 and quarter_of_year 2. Null pincodes become -1 before the left join.
    // na.drop then removes every row with a null in any column, so rows whose pincode has no city
    // mapping are dropped too. brickDetail and pincodeCity are broadcast so the grouped side is
    // not shuffled for these joins.
    onlyInteraction = explodedDF.groupBy("date","similargrouplevel","attributename","attributevalue", "pincode").agg(sum("quantity").as("quantity"),sum("PDPCountPerDay").as("PDPCountPerDay"),sum("PLPViewsPerDay").as("PLPViewsPerDay"),sum("PLPClicksPerDay").as("PLPClicksPerDay"),sum("TotalAddToCartPerDay").as("TotalAddToCartPerDay"),sum("CheckoutsPerDay").as("CheckoutsPerDay")).join(broadcast(brickDetail), "similargrouplevel").select("date", "similargrouplevel", "l1code","l1name","brickname","attributename", "attributevalue","quantity","PDPCountPerDay","PLPViewsPerDay","PLPClicksPerDay","TotalAddToCartPerDay","CheckoutsPerDay","pincode").filter(col("l1name") === "Men" || col("l1name") === "Women").filter(col("brickname") === "Dresses" || col("brickname") === "Jeans & Pants" || col("brickname") === "Shirts" || col("brickname") === "Tshirts" || col("brickname") === "Jeans" || col("brickname") === "Tops" || col("brickname") === "Kurta Suit Sets" || col("brickname") === "Trousers & Pants" || col("brickname") === "Kurtas").withColumn("date", to_date(col("date"), "yyyy-MM-dd")).withColumn("month_of_year", month(col("date"))).withColumn("quarter_of_year", quarter(col("date"))).drop("date").groupBy("month_of_year","quarter_of_year","l1code","l1name","brickname","similargrouplevel","attributename","attributevalue","pincode").agg(sum("quantity").as("quantity"),sum("PDPCountPerDay").as("PDPCountPerDay"),sum("PLPViewsPerDay").as("PLPViewsPerDay"),sum("PLPClicksPerDay").as("PLPClicksPerDay"),sum("TotalAddToCartPerDay").as("TotalAddToCartPerDay"),sum("CheckoutsPerDay").as("CheckoutsPerDay")).withColumn("pincode", when(col("pincode").isNull, -1).otherwise(col("pincode"))).join(broadcast(pincodeCity),Seq("pincode"),"left").na.drop()

    // The steps match onlyInteraction, except that only quantity is summed. The analytics counters
    // are left out of this output.
    finalDF = explodedDF.groupBy("date","similargrouplevel","attributename","attributevalue", "pincode").agg(sum("quantity").as("quantity")).join(broadcast(brickDetail), "similargrouplevel").select("date", "similargrouplevel", "l1code","l1name","brickname","attributename", "attributevalue","quantity","pincode").filter(col("l1name") === "Men" || col("l1name") === "Women").filter(col("brickname") === "Dresses" || col("brickname") === "Jeans & Pants" || col("brickname") === "Shirts" || col("brickname") === "Tshirts" || col("brickname") === "Jeans" || col("brickname") === "Tops" || col("brickname") === "Kurta Suit Sets" || col("brickname") === "Trousers & Pants" || col("brickname") === "Kurtas").withColumn("date", to_date(col("date"), "yyyy-MM-dd")).withColumn("month_of_year", month(col("date"))).withColumn("quarter_of_year", quarter(col("date"))).drop("date").groupBy("month_of_year","quarter_of_year","l1code","l1name","brickname","similargrouplevel","attributename","attributevalue","pincode").agg(sum("quantity").as("quantity")).withColumn("pincode", when(col("pincode").isNull, -1).otherwise(col("pincode"))).join(broadcast(pincodeCity),Seq("pincode"),"left").na.drop()

  }

  override def save(): Unit = {
    // finalDF goes to resultPathComb and onlyInteraction to resultPathOnlyInteraction. Both are
    // null unless doTransformations has run first.
    DFToParquet.putDF(setOutputPath("resultPathComb", "", taskConfigs), finalDF)
    DFToParquet.putDF(setOutputPath("resultPathOnlyInteraction", "", taskConfigs), onlyInteraction)

  }

}
