package ai.couture.obelisk.commons.ml.preprocessing

import org.apache.spark.ml.feature.{BucketedRandomProjectionLSH, VectorAssembler}
import org.apache.spark.ml.linalg.{Vector, Vectors}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, SparkSession}

/**
 * SMOTE oversampling of one class.
 *
 * @param sample                   the rows of the class to oversample, without the label
 * @param discreteStringAttributes string columns; null counts as none
 * @param discreteLongAttributes   long columns; null counts as none
 * @param continuousAttributes     numeric columns, which place a row among its neighbours
 * @param bucketLength             bucket length of the LSH that finds the neighbours; None puts
 *                                 the whole sample within reach, every other row a candidate
 * @param numHashTables            hash tables of the LSH
 * @param sizeMultiplier           synthetic rows made from each row of the sample
 * @param numNearestNeighbours     how many nearest rows count as a row's neighbours
 */
case class Smote(sample: DataFrame,
                 discreteStringAttributes: Seq[String],
                 discreteLongAttributes: Seq[String],
                 continuousAttributes: Seq[String],
                 bucketLength: Option[Double] = None,
                 numHashTables: Int = 1,
                 sizeMultiplier: Int = 2,
                 numNearestNeighbours: Int = 4,
                 spark: SparkSession) {

  /**
   * The sample's rows and, for each, sizeMultiplier synthetic rows, each made with one of its
   * neighbours drawn at random: every continuous value lies at the same random fraction of the
   * way from the row to the neighbour, every discrete value is the row's or the neighbour's.
   * The result has exactly the attribute columns, with their input types.
   */
  def syntheticSample(): DataFrame = {
    val discrete = Option(discreteStringAttributes).getOrElse(Seq()) ++ Option(discreteLongAttributes).getOrElse(Seq())
    val continuous = Option(continuousAttributes).getOrElse(Seq())
    val attributes = discrete ++ continuous

    val rows = new VectorAssembler().setInputCols(continuous.toArray).setOutputCol("smoteFeatures")
      .transform(sample.select(attributes.map(col): _*).withColumn("smoteId", monotonically_increasing_id()))
      .localCheckpoint()

    val candidates = bucketLength match {
      case Some(length) =>
        new BucketedRandomProjectionLSH().setInputCol("smoteFeatures").setOutputCol("smoteHashes")
          .setBucketLength(length).setNumHashTables(numHashTables).fit(rows)
          .approxSimilarityJoin(rows, rows, Double.PositiveInfinity, "distance")
          .select(col("datasetA.smoteId").as("id"), col("datasetB.smoteId").as("neighbourId"), col("distance"))
      case None =>
        val distance = udf((a: Vector, b: Vector) => math.sqrt(Vectors.sqdist(a, b)))
        rows.select(col("smoteId").as("id"), col("smoteFeatures").as("a"))
          .crossJoin(rows.select(col("smoteId").as("neighbourId"), col("smoteFeatures").as("b")))
          .select(col("id"), col("neighbourId"), distance(col("a"), col("b")).as("distance"))
    }

    val draws = candidates.filter(col("id") =!= col("neighbourId"))
      .withColumn("rank", row_number().over(Window.partitionBy("id").orderBy("distance")))
      .filter(col("rank") <= numNearestNeighbours)
      .groupBy("id").agg(collect_list("neighbourId").as("neighbourIds"))
      .withColumn("draw", explode(sequence(lit(1), lit(sizeMultiplier))))
      .select(col("id"), element_at(col("neighbourIds"), (floor(rand() * size(col("neighbourIds"))) + 1).cast("int"))
        .as("neighbourId"), rand().as("gap"))

    val own = rows.select(col("smoteId").as("id") +: attributes.map(a => col(a).as(s"own_$a")): _*)
    val neighbour = rows.select(col("smoteId").as("neighbourId") +: attributes.map(a => col(a).as(s"neighbour_$a")): _*)
    val synthetic = draws.join(own, "id").join(neighbour, "neighbourId").select(
      discrete.map(a => when(rand() < 0.5, col(s"own_$a")).otherwise(col(s"neighbour_$a")).as(a)) ++
        continuous.map(a => (col(s"own_$a") + col("gap") * (col(s"neighbour_$a") - col(s"own_$a")))
          .cast(sample.schema(a).dataType).as(a)): _*)

    rows.select(attributes.map(col): _*).union(synthetic)
  }
}
