/*
 * Builds per-order recommendations from association rules. Each order's product list is expanded
 * into sorted, delimiter-joined subsets of up to maxCombinations items, which are joined to rules
 * by antecedent. Rules whose consequent overlaps the order's own products are then dropped.
 * Surviving rules are summed per product list and consequent, ranked by summed score, and only the
 * top noOfRecommendations per product list are returned.
 */
package ai.couture.obelisk.commons.ml.customtemplates

import ai.couture.obelisk.commons.io.SparkConfig
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object RulesBasedRecommendations {

  def generateRecommendations(orders: DataFrame,
                              productsColumn: String,
                              rules: DataFrame,
                              maxCombinations: Int,
                              delimiter: String,
                              noOfRecommendations: Int): DataFrame = {

    // toSet removes repeated items first, and the filter keeps subsets of size 1 to
    // maxCombinations; for example, [a,b] with maxCombinations 1 yields [a] and [b].
    val getAllCombinations = udf((b: Seq[String]) => b.toSet.subsets.map(_.toList).toList.filter(a => a.nonEmpty && a.size < maxCombinations + 1))

    val getIntersection = udf((a: Seq[String], b: Seq[String]) => (a intersect b))

    var ordersCombinations = orders
      .withColumn("combos", getAllCombinations(col(productsColumn)))

    // Sorting before joining makes the key independent of item order, so [b,a] and [a,b] both
    // become "a,b" when the delimiter is ",".
    ordersCombinations = ordersCombinations
      .withColumn("explodecombo", explode(col("combos")))
      .withColumn("explodecombo", concat_ws(delimiter, sort_array(col("explodecombo"))))
      .drop("combos")

    // Check each combination in our generated rules and merge
    val mergeRules = ordersCombinations.join(rules, rules("antecedent") === ordersCombinations("explodecombo"))
      .drop("explodecombo")
      .withColumn("netscore", col("npmi"))

    //Filter such that we get only the relevant rules, rules which have items part of consequent, are filtered out
    val filterRules = mergeRules
      .withColumn("checkconsequent", split(col("consequent"), delimiter))
      .withColumn("checkwithitems", getIntersection(col(productsColumn), col("checkconsequent")))
      .filter(size(col("checkwithitems")) === 0)
      .drop("checkwithitems", "checkconsequent")

    val allProducts = orders.select(productsColumn)
      .withColumn(productsColumn, concat_ws(delimiter, col(productsColumn)))
      .rdd
      .flatMap(row => row.getString(0).split(delimiter))
      .collect()
      .toSeq.distinct

    val spark = SparkConfig.getSparkSession
    val sc = spark.sparkContext
    val values = sc.parallelize(allProducts)
    val combinationSize = 3

    import spark.implicits._

    // Each fold step pairs every set with every product and drops duplicate sets, giving distinct
    // sets of up to combinationSize products.
    val combinations = (1 until combinationSize)
      .foldLeft(values.map(Set(_)))((set, _) => set.cartesian(values).map(x => x._1 + x._2).distinct)
      .collect().toSeq
      .toDF("combinations")
      .withColumn("combinations", concat_ws(delimiter, sort_array(col("combinations"))))

    val generateRulesForRecommendations = combinations.join(rules, rules("antecedent") === combinations("combinations"))
      .withColumn("combinations", split(col("combinations"), delimiter))
      .drop("antecedent")
      .withColumn("consequent", split(col("consequent"), delimiter))

    // row_number numbers rows 1, 2, 3 and so on within each product list, highest netscoresum
    // first, with no shared ranks on ties.
    val productNetScoreWindow = Window.partitionBy(productsColumn).orderBy(desc("netscoresum"))
    val rank = row_number().over(productNetScoreWindow)

    val numofPart = filterRules.rdd.getNumPartitions

    // netscore is copied from npmi, so netscoresum and netpmi hold the same sum.
    var sumVariantRecommendations = filterRules.groupBy(productsColumn, "consequent")
      .agg(sum("netscore").as("netscoresum"),
        sum("confidence").as("netconfidence"),
        sum("npmi").as("netpmi")).repartition(numofPart)

    // With noOfRecommendations 3, this keeps positions 1 to 3.
    sumVariantRecommendations = sumVariantRecommendations.withColumn("recommendedpos", rank)
      .filter(col("recommendedpos") < noOfRecommendations + 1)
      .select(col(productsColumn), col("consequent").as("sumconsequent"),
        col("recommendedpos"),
        col("netscoresum").as("sumscore"), col("netpmi"), col("netconfidence"))

    sumVariantRecommendations = sumVariantRecommendations.dropDuplicates()
    sumVariantRecommendations
  }

}
