/*
 * Runs insights jobs end to end through MainClass.main, each from a JSON task naming its method,
 * input paths, output paths and arguments. The fixtures are small parquet and CSV files under
 * target/etl, written with overwrite, and a test that needs products or brick details writes them
 * again itself. Results are read back from the output paths and compared with values traced by
 * hand. The last two tests check argument handling: a missing input path makes the job fail, and a
 * missing argument takes its default.
 */
package ai.couture.retail.insights

import ai.couture.obelisk.commons.io.{ArgumentParserUtils, SparkConfig}
import ai.couture.retail.insights.etl.GenerateYearData
import org.apache.spark.sql.functions.col
import org.scalatest.funsuite.AnyFunSuite

class MainClassSuite extends AnyFunSuite {

  private val spark = SparkConfig.getSparkSession()
  import spark.implicits._

  private val dir = "target/etl"

  /**
   * Builds the task JSON, prefixing every path with the fixture folder. For example,
   * Map("resultPath" -> "rank") becomes {"resultPath": "target/etl/rank"}. Arguments are inserted
   * as raw JSON, an empty object by default.
   */
  private def task(methodID: String, inputs: Map[String, String], outputs: Map[String, String],
                   arguments: String = "{}"): String = {
    def obj(m: Map[String, String]) = m.map { case (k, v) => s""""$k": "$dir/$v"""" }.mkString("{", ", ", "}")
    s"""{"methodID": "$methodID", "inputPaths": ${obj(inputs)}, "outputPaths": ${obj(outputs)}, "arguments": $arguments}"""
  }

  private val attributes = Seq("colorfamily", "fabrictype", "materialtype", "pattern", "sleevelength", "brandname",
    "occasion", "bodytype", "fit", "distress", "traditionalweave", "neckline", "hemline", "styletype")

  /**
   * p4 is not live (livestatus 0). Every attribute after colorfamily gets a copy of the colour, so
   * all fourteen attribute columns exist.
   */
  private def writeProducts(): Unit =
    Seq(("p1", 1, "b1", "Blue"), ("p2", 1, "b1", "Red"), ("p3", 1, "b2", "White"), ("p4", 0, "b2", "Black"))
      .toDF("itemid", "livestatus", "similargrouplevel", "colorfamily")
      .select(col("*") +: attributes.tail.map(a => col("colorfamily").as(a)): _*)
      .write.mode("overwrite").parquet(s"$dir/products")

  private def writeBrickDetail(): Unit =
    Seq(("L1W", "Women", "Dresses", "b1"), ("L1M", "Men", "Shirts", "b2"), ("L1M", "Men", "ALL", "b0"))
      .toDF("l1code", "l1name", "brickname", "similargrouplevel").write.mode("overwrite").parquet(s"$dir/bricks")

  test("GenerateBrickRank ranks bricks by the purchased quantity of their live products") {
    writeProducts()
    // Only New Checkout rows of live products count. That gives b1 = p1 5 + p2 1 = 6 and b2 = p3
    // 4. p4's 10 is excluded because p4 is not live, p3's 7 because it is an AddToCart, and p1's 9
    // because it is a Return.
    Seq(("p1", "Checkout", "New", 5), ("p2", "Checkout", "New", 1), ("p3", "Checkout", "New", 4),
      ("p4", "Checkout", "New", 10), ("p3", "AddToCart", "New", 7), ("p1", "Checkout", "Return", 9))
      .toDF("productid", "event", "purchase", "quantity").write.mode("overwrite").parquet(s"$dir/interactions")

    MainClass.main(Array(task("GenerateBrickRank",
      Map("productAttributePath" -> "products", "interactionDBPath" -> "interactions"), Map("resultPath" -> "rank"))))

    // The output is read as brick, quantity and rank, with rank 1 going to the largest quantity.
    val ranks = spark.read.parquet(s"$dir/rank").as[(String, Long, Int)].collect().sortBy(_._3)
    assert(ranks.toSeq == Seq(("b1", 6L, 1), ("b2", 4L, 2)))
  }

  test("ProcessedBqResult joins each category to its brick and rank, dropping categories with no brick") {
    writeBrickDetail()
    // The rank table is keyed by brickid, the column name the job is given here.
    Seq(("b1", 6L, 1), ("b2", 4L, 2)).toDF("brickid", "quantity", "brick_rank")
      .write.mode("overwrite").parquet(s"$dir/rank2")
    // the export may carry its own brick id
    Seq(("2024-01-03", "Women-Dresses", 12L, "b1"), ("2024-01-04", "Men-Shirts", 7L, "b2"), ("2024-01-05", "Women-Sarees", 3L, "b9"))
      .toDF("date", "category", "count", "brickid").write.mode("overwrite").parquet(s"$dir/bq")

    MainClass.main(Array(task("ProcessedBqResult",
      Map("brickDetailPath" -> "bricks", "brickRankPath" -> "rank2", "bqResultPath" -> "bq"),
      Map("resultPath" -> "processedBq"))))

    // The third category, Women-Sarees under b9, has no brick detail or rank, so only two rows
    // must remain, ordered by rank.
    val result = spark.read.parquet(s"$dir/processedBq")
      .select("category", "l1code", "similargrouplevel", "brick_rank", "quantity").as[(String, String, String, Int, Long)]
      .collect().sortBy(_._4)
    assert(result.toSeq == Seq(("Women-Dresses", "L1W", "b1", 1, 12L), ("Men-Shirts", "L1M", "b2", 2, 7L)))
  }

  test("GenerateYearData sums a month's checkouts per attribute within the dates, mapping pincodes to cities") {
    writeProducts()
    writeBrickDetail()
    // Of p1's rows, only the two January checkouts (quantities 2 and 3) are both checkouts and
    // inside the task's window, which gives the colorfamily quantity 5. The May row falls outside
    // the window and the AddToCart row is not a checkout. The date column copies DateTime.
    Seq(("2024-01-05T10:00:00.000+05:30", "p1", 2, 999.0, 110001, "M", "Checkout"),
      ("2024-01-20T10:00:00.000+05:30", "p1", 3, 999.0, 110001, "M", "Checkout"),
      ("2024-01-21T10:00:00.000+05:30", "p1", 4, 999.0, 110001, "M", "AddToCart"),
      ("2024-05-02T10:00:00.000+05:30", "p1", 6, 999.0, 110001, "M", "Checkout"),
      ("2024-01-07T10:00:00.000+05:30", "p3", 1, 799.0, 999999, "L", "Checkout"))
      .toDF("DateTime", "productid", "quantity", "price", "pincode", "size", "event").withColumn("date", col("DateTime"))
      .write.mode("overwrite").parquet(s"$dir/yearInteractions")
    // GA counts per product and day, with 5 checkouts on each day.
    Seq("2024-01-05", "2024-01-20", "2024-01-21", "2024-05-02").map(d => (d, "p1", 1L, 2L, 3L, 4L, 5L, 0))
      .:+(("2024-01-07", "p3", 1L, 2L, 3L, 4L, 5L, 0))
      .toDF("date", "productid", "PDPCountPerDay", "PLPViewsPerDay", "PLPClicksPerDay", "TotalAddToCartPerDay",
        "CheckoutsPerDay", "clusterid").write.mode("overwrite").parquet(s"$dir/ga")
    Seq(("2024-01-07", "b1", "L1W", "Women", "Dresses", "colorfamily", "Blue", 12L, 110001))
      .toDF("date", "similargrouplevel", "l1code", "l1name", "brickname", "attributename", "attributevalue",
        "quantity", "pincode").write.mode("overwrite").parquet(s"$dir/yearBq")
    // These header CSVs map a state to a zone and a pincode to a city, district and state. The
    // test expects pincode 110001 to end up as New Delhi in the North zone.
    Seq(("Delhi", "North")).toDF("state", "zone").write.mode("overwrite").option("header", "true").csv(s"$dir/zones")
    Seq(("110001", "New Delhi", "Central Delhi", "DELHI")).toDF("pincode", "City", "DistrictsName", "State")
      .write.mode("overwrite").option("header", "true").csv(s"$dir/cities")

    MainClass.main(Array(task("GenerateYearData",
      Map("interactionDBPath" -> "yearInteractions", "productAttributePath" -> "products", "brickDetailPath" -> "bricks",
        "bqResultPath" -> "yearBq", "gaPath" -> "ga", "stateZoneMappingPath" -> "zones", "pincodeCityMappingPath" -> "cities"),
      Map("resultPathComb" -> "comb", "resultPathOnlyInteraction" -> "onlyInteraction"),
      """{"startDate": "2024-01-01", "endDate": "2024-03-31"}""")))

    val comb = spark.read.parquet(s"$dir/comb")
    assert(comb.select("brickname").distinct().as[String].collect().toSeq == Seq("Dresses"))
    assert(comb.filter(col("attributename") === "colorfamily")
      .select("month_of_year", "attributevalue", "quantity", "city", "zone").as[(Int, String, Long, String, String)]
      .collect().toSeq == Seq((1, "Blue", 5L, "New Delhi", "North")))
    // The size rows of the interaction-only output must sum quantity to 5 and CheckoutsPerDay to
    // 10, the latter from the two January checkout days at 5 each.
    assert(spark.read.parquet(s"$dir/onlyInteraction").filter(col("attributename") === "size")
      .select("quantity", "CheckoutsPerDay").as[(Long, Long)].collect().toSeq == Seq((5L, 10L)))
  }

  test("a job fails naming an input path the task does not give") {
    // Both path maps are empty, so the job must fail on its inputs instead of running.
    val error = intercept[IllegalArgumentException](MainClass.main(Array(task("GenerateBrickRank", Map(), Map()))))
    assert(error.getMessage.contains("productAttributePath"))
  }

  test("an argument the task does not give takes its default") {
    // Sets the parsed task directly on the object instead of going through main, so only argument
    // parsing runs. endDate is absent from these arguments.
    GenerateYearData.taskConfigs = new ArgumentParserUtils().getArgs(
      """{"methodID": "GenerateYearData", "arguments": {"startDate": "2024-01-01"}}""")
    GenerateYearData.setArguments()
    assert(GenerateYearData.startDate == "2024-01-01")
    assert(GenerateYearData.endDate == "")
  }
}
