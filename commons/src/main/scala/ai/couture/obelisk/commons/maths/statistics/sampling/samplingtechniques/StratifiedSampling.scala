/*
 * Draws a stratified row sample from a Spark DataFrame, and also builds grouped sum, max, min,
 * mean and count summaries over pairs and triplets of categorical columns. sample cleans the
 * column names and reads the chosen categorical and numerical names from two one-column frames.
 * When there are more than two of each, it passes through sampleWithLevTwoSupport and
 * sampleWithBaseNumVariables to stratifiedSampling. stratifiedSampling runs
 * kLevelStratifiedSampling once per categorical column and once per pair of them, then unions the
 * results. kLevelStratifiedSampling splits one numerical column into five equal-width classes and
 * keeps, for each stratum in a class, a number of rows proportional to its size.
 */
package ai.couture.obelisk.commons.maths.statistics.sampling.samplingtechniques

import ai.couture.obelisk.commons.maths.statistics.descriptive.exploratorydataanalysis.multivariate.MultivariateAnalysis
import org.apache.spark.sql.expressions.{UserDefinedFunction, Window}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.{Column, DataFrame}

class StratifiedSampling extends MultivariateAnalysis {

  /**
   * Serves as the per-class target in kLevelStratifiedSampling and, as an Int, as the row cap when
   * sample falls back to limit.
   */
  val SAMPLE_SIZE = 200L

  val levelMergeUdf1: UserDefinedFunction = udf((a: String, b: String) => a + "+" + b)

  val levelMergeUdf2: UserDefinedFunction = udf((a: String, b: String, c: String) => a + "+" + b + "+" + c)

  /**
   * Groups by every feature except the last and sums the last into "sum" plus its name, so
   * ["city","price"] gives city and sumprice; a single feature leaves catF empty and catF.head
   * throws.
   */
  def sumAgg(data: DataFrame, features: Array[String]): DataFrame = {
    val catF = features.slice(0, features.length - 1)
    val numF = features.last
    val sumAgg = data.groupBy(catF.head, catF.tail: _*)
      .agg(sum(numF).as("sum" + numF))
    sumAgg
  }

  val appendFeature1: UserDefinedFunction = udf((pair: (String, String), numericalFeature: String) =>
    Array(pair._1, pair._2, numericalFeature))

  val appendFeature2: UserDefinedFunction = udf((triplet: (String, String, String),
                                                 numericalFeature: String) =>
    Array(triplet._1, triplet._2, triplet._3, numericalFeature))

  def maxAgg(data: DataFrame, features: Array[String]): DataFrame = {
    val catF = features.slice(0, features.length - 1)
    val numF = features.last
    val maxAgg = data.groupBy(catF.head, catF.tail: _*)
      .agg(max(numF).as("max" + numF))
    maxAgg
  }

  def minAgg(data: DataFrame, features: Array[String]): DataFrame = {
    val catF = features.slice(0, features.length - 1)
    val numF = features.last
    val minAgg = data.groupBy(catF.head, catF.tail: _*)
      .agg(min(numF).as("min" + numF))
    minAgg
  }

  /**
   * Per group this is the largest minus the smallest value of the last feature, so a one-row group
   * gets 0.
   */
  def rangeAgg(data: DataFrame, features: Array[String]): DataFrame = {
    val catF = features.dropRight(1)
    val numF = features.last
    val spreadAgg = data.groupBy(catF.head, catF.tail: _*)
      .agg((max(numF) - min(numF)).as("range" + numF))
    spreadAgg
  }

  /**
   * Frames come out in featurePairs order, then featureTriplets order, one per group of
   * categorical columns chosen from dataSummary.
   */
  def categoricalToNumericalAgg(data: DataFrame,
                                categoricalFeatures: Array[String],
                                numericalFeatures: Array[String],
                                dataSummary: DataFrame): Array[DataFrame] = {

    val importantCategoricalFeatures = filterCategoricalFeature(dataSummary)
    val (pairs, triplets) = categoricalFeatureGroupForm(importantCategoricalFeatures)

    var aggregations = Array.empty[DataFrame]

    pairs.foreach(pair => {
      val pairArr = Array(pair._1, pair._2)
      val dfSum = sumAgg(data, pairArr, numericalFeatures)
      val dfMax = maxAgg(data, pairArr, numericalFeatures)
      val dfMin = minAgg(data, pairArr, numericalFeatures)
      val dfMean = meanAgg(data, pairArr, numericalFeatures)
      val dfCount = countAgg(data, pairArr, numericalFeatures)
      // Each frame is matched only on the level key, which is null when any grouping value is
      // null, and null keys find no partner in these equality joins.
      val df = dfSum.join(dfMax, "level")
        .join(dfMin, "level")
        .join(dfMean, "level")
        .join(dfCount, "level")
      aggregations ++= Array(df)
    })

    triplets.foreach(triplet => {
      val tripletArr = Array(triplet._1, triplet._2, triplet._3)
      val dfSum = sumAgg(data, tripletArr, numericalFeatures)
      val dfMax = maxAgg(data, tripletArr, numericalFeatures)
      val dfMin = minAgg(data, tripletArr, numericalFeatures)
      val dfMean = meanAgg(data, tripletArr, numericalFeatures)
      val dfCount = countAgg(data, tripletArr, numericalFeatures)
      val df = dfSum.join(dfMax, "level")
        .join(dfMin, "level")
        .join(dfMean, "level")
        .join(dfCount, "level")
      aggregations ++= Array(df)
    })

    aggregations
  }

  def categoricalFeatureGroupForm(features: Array[String]): (Array[(String, String)], Array[(String, String, String)]) = {
    val pairs = featurePairs(features)
    val triplets = featureTriplets(features)
    (pairs, triplets)
  }

  /**
   * Yields every pair of positions i < j in input order, so [a,b,c] gives (a,b), (a,c), (b,c); n
   * names give n(n-1)/2 pairs, fewer than two give none.
   */
  def featurePairs(features: Array[String]): Array[(String, String)] = {
    var pairs = Array.empty[(String, String)]
    val numFeatures = features.length
    for (i <- 0 until numFeatures) {
      for (j <- i until numFeatures if i != j) {
        val pair = (features(i), features(j))
        pairs ++= Array(pair)
      }
    }
    pairs
  }

  /**
   * Starting j at i and k at j and dropping the equal cases keeps exactly i < j < k, so [a,b,c,d]
   * gives (a,b,c), (a,b,d), (a,c,d), (b,c,d).
   */
  def featureTriplets(features: Array[String]): Array[(String, String, String)] = {
    var triplets = Array.empty[(String, String, String)]
    val numFeatures = features.length
    for (i <- 0 until numFeatures) {
      for (j <- i until numFeatures) {
        for (k <- j until numFeatures if (i != j && j != k)) {
          val triplet = (features(i), features(j), features(k))
          triplets ++= Array(triplet)
        }
      }
    }
    triplets
  }

  // The grouping values joined with "+", as in levelMergeUdf1 and 2, so ("a", "bc") and ("ab", "c")
  // get different keys.
  private def levelKey(level: Array[String]): Column = concat(level.map(col).flatMap(c => Seq(lit("+"), c)).tail: _*)

  // count aggregation
  def countAgg(data: DataFrame,
               level: Array[String],
               numericalFeatures: Array[String]): DataFrame = {

    val allFeatures = level ++ numericalFeatures

    // count skips nulls, so each result is a numerical column's non-null count per group.
    val cl = numericalFeatures.map(col).map(count)
    val df = data.select(allFeatures.head, allFeatures.tail: _*)
    // The level key joins the grouping values with "+", and Spark's concat yields null when any of
    // them is null.
    val countAggDf = df.groupBy(level.head, level.tail: _*).agg(cl.head, cl.tail: _*)
      .withColumn("level", levelKey(level))

    countAggDf
  }

  // sum aggregation
  def sumAgg(data: DataFrame, level: Array[String], numericalFeatures: Array[String]): DataFrame = {
    val allFeatures = level ++ numericalFeatures

    val cl = numericalFeatures.map(col).map(sum)
    val df = data.select(allFeatures.head, allFeatures.tail: _*)

    val sumAggDf = df.groupBy(level.head, level.tail: _*).agg(cl.head, cl.tail: _*)
      .withColumn("level", levelKey(level))

    sumAggDf
  }

  // max aggregation
  def maxAgg(data: DataFrame, level: Array[String], numericalFeatures: Array[String]): DataFrame = {
    val allFeatures = level ++ numericalFeatures

    val cl = numericalFeatures.map(col).map(max)
    val df = data.select(allFeatures.head, allFeatures.tail: _*)

    val maxAgg = df.groupBy(level.head, level.tail: _*).agg(cl.head, cl.tail: _*)
      .withColumn("level", levelKey(level))

    maxAgg
  }

  // min aggregation
  def minAgg(data: DataFrame, level: Array[String], numericalFeatures: Array[String]): DataFrame = {
    val allFeatures = level ++ numericalFeatures

    val cl = numericalFeatures.map(col).map(min)
    val df = data.select(allFeatures.head, allFeatures.tail: _*)

    val minAgg = df.groupBy(level.head, level.tail: _*).agg(cl.head, cl.tail: _*)
      .withColumn("level", levelKey(level))

    minAgg
  }

  // mean aggregation
  def meanAgg(data: DataFrame, level: Array[String], numericalFeatures: Array[String]): DataFrame = {
    val allFeatures = level ++ numericalFeatures

    val df = data.select(allFeatures.head, allFeatures.tail: _*)
    // In a map aggregation each key appears once, so a numerical feature listed twice is averaged
    // once; "mean" is Spark's alias for avg.
    val exprMean = numericalFeatures.map(feature => (feature -> "mean")).toMap

    val meanAggDf = df.groupBy(level.head, level.tail: _*).agg(exprMean)
      .withColumn("level", levelKey(level))
    meanAggDf
  }

  def handleColNames(x: Array[String])(df: DataFrame): DataFrame = {
    // Strips these characters from each name, so "avg(price)" becomes "avgprice"; pairing each
    // cleaned name with its original makes the select a rename.
    val regex = """[ ,;{}()\n\t=]""".r
    val cols = x.map(colName => regex.replaceAllIn(colName, "")).zip(x)

    val finalColumns = cols.map(colName => col(colName._2).as(colName._1))
    df.select(finalColumns: _*)
  }

  def sample(df: DataFrame, dataSummary: DataFrame, indNumFeatureDf: DataFrame,
             impCatFeatureDf: DataFrame): DataFrame = {

    val initalColumns = df.columns
    val data = df.transform(handleColNames(initalColumns))

    val categoricalFeatures = impCatFeatureDf.select("significantDiscreteVariable").rdd
      .map(x => x(0).toString).collect()
    val numericalFeatures = indNumFeatureDf.select("significantContinuousVariable").rdd
      .map(x => x(0).toString).collect()

    // limit without an ordering does not fix which rows come back.
    val sampleData = data.limit(SAMPLE_SIZE.toInt)

    // Both lists need at least three names; otherwise the limited sample is returned.
    if (categoricalFeatures.length > 2 && numericalFeatures.length > 2) {
      sampleWithLevTwoSupport(data, categoricalFeatures, numericalFeatures, dataSummary)
    }
    else {
      sampleData
    }
  }

  def sampleWithLevTwoSupport(data: DataFrame,
                              categoricalFeatures: Array[String],
                              numericalFeatures: Array[String],
                              dataSummary: DataFrame): DataFrame = {

    // Capping the strata at five names bounds stratifiedSampling to 5 single and 10 paired passes.
    val importantCategoricalFeatures = categoricalFeatures.slice(0, 5)

    val baseTwoDScatterPlotDataFrames = sampleWithBaseNumVariables(data, numericalFeatures,
      importantCategoricalFeatures)
    baseTwoDScatterPlotDataFrames
  }

  def sampleWithBaseNumVariables(data: DataFrame,
                                 numericalFeatures: Array[String],
                                 unCorrCategoricalFeatures: Array[String]): DataFrame = {

    // With numerical [a,b,c,d] the first three pairs all start with a, so only a is sampled;
    // exactly three names give (a,b), (a,c), (b,c) and two sampled features.
    val numericalFeaturePairs = featurePairs(numericalFeatures).par

    var samples = Array.empty[DataFrame]

    // Only the first feature of each pair drives the sampling, so each of the first three pairs'
    // first features is sampled once.
    numericalFeaturePairs.slice(0, 3).map(pair => pair._1).toSet.foreach((feature: String) => {
      val sampleData = stratifiedSampling(data, SAMPLE_SIZE, unCorrCategoricalFeatures, feature)
      // the pairs are processed in parallel, so appending must not interleave
      synchronized {
        samples ++= Array(sampleData)
      }
    })

    // union matches columns by position, which holds because each sample selects data's columns in
    // order; fewer than two numerical names leave samples empty and samples(0) throws.
    var sampleDf = samples(0)
    for (sDf <- samples.slice(1, samples.length)) {
      sampleDf = sampleDf.union(sDf)
    }
    sampleDf
  }

  def stratifiedSampling(data: DataFrame,
                         sampleSize: Long,
                         unCorrCategoricalFeatures: Array[String],
                         numericalFeature: String): DataFrame = {
    // For k categorical names this runs k single and k(k-1)/2 paired passes; the union keeps a row
    // once per pass that picks it.
    var oneLevelSamples = Array.empty[DataFrame]
    for (level <- unCorrCategoricalFeatures) {
      val lev = Array(level)
      val oneLevelSampling = kLevelStratifiedSampling(lev, data, numericalFeature, sampleSize)
      oneLevelSamples ++= Array(oneLevelSampling)
    }

    val pairs = featurePairs(unCorrCategoricalFeatures)

    var twoLevelSamples = Array.empty[DataFrame]

    pairs.foreach(level => {
      val lev = Array(level._1, level._2)
      val twoLevelSampling = kLevelStratifiedSampling(lev, data, numericalFeature, sampleSize)
      twoLevelSamples ++= Array(twoLevelSampling)
    })

    val samples = oneLevelSamples ++ twoLevelSamples
    var sampleDf = samples(0)
    for (sDf <- samples.slice(1, samples.length)) {
      sampleDf = sampleDf.union(sDf)
    }
    sampleDf
  }

  // Stratified Sampling
  def kLevelStratifiedSampling(level: Array[String],
                               data: DataFrame,
                               numericalFeature: String,
                               sampleSize: Long): DataFrame = {
    val colNames = data.columns

    // Adding class to df
    import spark.implicits._
    // Nulls become 0.0 only for computing the edges; the join below compares the original column,
    // so null values match no bucket and those rows are dropped.
    val x = data.select(col(numericalFeature).cast(DoubleType)).na.fill(0.0).as[Double]
    // histogram(5) returns six bucket edges for five equal-width buckets, indexed 0 to 5 below. A
    // constant column gets only its two equal edges; repeating the last puts all its rows in class 5.
    val edges = x.rdd.histogram(5)._1
    val hist = edges.padTo(6, edges.last)
    // Each bucket is [lb, ub), and the raised last edge lets the maximum land in class 5: values 0
    // to 10 give edges 0,2,4,6,8,10, so 4 goes to class 3 and 10 to class 5.
    val df = data.join(Seq(
      (hist(0), hist(1), 1),
      (hist(1), hist(2), 2),
      (hist(2), hist(3), 3),
      (hist(3), hist(4), 4),
      (hist(4), hist(5) + 0.000001, 5)
    ).toDF("lb", "ub", "class"), col(numericalFeature) >= col("lb") && col(numericalFeature) < col("ub"), "inner")

    val lev = level ++ Array("class")

    val freqDf = df.groupBy(lev.head, lev.tail: _*)
      .count()

    val win = Window.partitionBy("class")

    // A stratum's quota is its share of the class times sampleSize, at least 1, at most its count,
    // rounded half-even: strata of 600, 390 and 10 in a 1000-row class get 120, 78 and 2. Quotas
    // in a class add to about sampleSize, so one pass returns about five times that.
    val samplePerPairClass = freqDf.withColumn("sumPerClass", sum("count").over(win))
      .withColumn("samplePerPairClass", bround(least(greatest(col("count") / col("sumPerClass") * sampleSize,
        lit(1.0)), col("count"))))
      .drop("count", "sumPerClass")

    // Joining back on level and class gives every row its quota; a null level value matches
    // nothing here, so those rows drop out.
    val df1 = df.join(samplePerPairClass, lev)
      .drop("lb", "ub", "count")

    // Ascending order means the kept rows are those with the smallest values in each stratum and
    // class, not a random draw; ties fall in no fixed order.
    val orderedWin = Window.partitionBy(lev.map(colName => col(colName)): _*).orderBy(numericalFeature)

    val sampleData = df1.withColumn("rn", row_number().over(orderedWin))
      .filter(col("samplePerPairClass") >= col("rn"))

    // Selecting the original columns drops class, samplePerPairClass and rn, so every pass has
    // data's schema and can be unioned.
    sampleData.select(colNames.head, colNames.tail: _*)
  }
}
