/*
 * Checks the clustering wrappers on small point sets whose right answer is known. KMeansCouture
 * and BisectingKMeansCouture search cluster sizes and return predictions with centres.
 * ClusteringCouture runs KMeans, bisecting KMeans and GMM directly, and KMeansElbow picks a count.
 * The shared 18 points form two tight groups, and two helpers check any result against them: one
 * checks that ids group by their centre, the other that rounded centres match. Each search writes
 * its model, checkpoint and summary under its own folder of target/clustering, so the tests share
 * no saved output.
 */
package ai.couture.obelisk.commons.ml.algorithms.clustering.highlevel

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.SparkConfig
import org.apache.spark.ml.linalg.Vectors
import org.apache.spark.sql.DataFrame
import org.scalatest.funsuite.AnyFunSuite

class ClusteringSuite extends AnyFunSuite {

  private val spark = SparkConfig.getSparkSession()
  import spark.implicits._

  private val dir = "target/clustering"

  // Two clear clusters, around (0.5, 0.5) and (10.5, 10.5)
  private val points = for (centre <- Seq(0.0, 10.0); dx <- Seq(0.0, 0.5, 1.0); dy <- Seq(0.0, 0.5, 1.0))
    yield (s"${centre.toInt}-$dx-$dy", centre + dx, centre + dy)

  /**
   * The same points as an id column plus a dense Spark ML vector column, the input form the
   * KMeans-based tests use.
   */
  private val vectors = points.map { case (id, x, y) => (id, Vectors.dense(x, y)) }.toDF("id", "features")

  /**
   * Maps each id to its cluster and passes only when all nine "0-" ids share one cluster, all nine
   * "10-" ids share another, and the two differ. The actual cluster numbers don't matter, since
   * they depend on the fit. An id missing from the predictions makes the map lookup throw, which
   * fails the test.
   */
  private def assertTwoClusters(predictions: DataFrame, predictionColumn: String): Unit = {
    val clusterOf = predictions.select("id", predictionColumn).as[(String, Int)].collect().toMap
    val (near, far) = points.map(_._1).partition(_.startsWith("0-"))
    assert(near.map(clusterOf).distinct.size == 1 && far.map(clusterOf).distinct.size == 1)
    assert(clusterOf(near.head) != clusterOf(far.head))
  }

  /**
   * Rounds each centre coordinate and sorts centres by their first coordinate, so the comparison
   * doesn't depend on cluster numbering. For example, the centre (0.5, 0.5) rounds to (1, 1)
   * because math.round takes halves up, and (10.5, 10.5) rounds to (11, 11).
   */
  private def assertCentres(centres: DataFrame, expected: Seq[Seq[Int]] = Seq(Seq(1, 1), Seq(11, 11))): Unit =
    assert(centres.select("clustercenters").as[Seq[Float]].collect().map(_.map(math.round)).sortBy(_.head).toSeq ==
      expected)

  test("KMeansCouture.getOptimalCluster with the silhouette metric picks the size with the highest silhouette") {
    // Three clear clusters, around (0.5, 0.5), (10.5, 10.5) and (20.5, 0.5)
    val three = for ((cx, cy) <- Seq((0.0, 0.0), (10.0, 10.0), (20.0, 0.0)); dx <- Seq(0.0, 0.5, 1.0); dy <- Seq(0.0, 0.5, 1.0))
      yield (s"${cx.toInt}-$dx-$dy", Vectors.dense(cx + dx, cy + dy))
    // Sizes 2, 3 and 4 are tried. With three tight groups the silhouette should peak at 3, so each
    // group must land in its own cluster.
    val (predictions, centres) = new KMeansCouture().setIDFeaturesDF(three.toDF("id", "vector")).setIDColumnName("id")
      .setFeatureColumnName("vector").setClusterPredictColumnName("cluster").setClusterSizes(Array(2, 3, 4))
      .setMinClusterCount(2).setEvaluationMetric("silhouette").setSeed(1).setMaxIterations(20).setInitSteps(2)
      .setClusterInit("k-means||").setModelSavePath(s"$dir/kmeans/model").setCheckPointPath(s"$dir/kmeans/checkpoint")
      .setSummaryPath(s"$dir/kmeans/summary").getOptimalCluster()
    val clusterOf = predictions.select("id", "cluster").as[(String, Int)].collect().toMap
    // Groups ids by the text before the first dash, which is the group's x origin, and collects
    // each group's set of cluster numbers.
    val groups = three.map(_._1).groupBy(_.split("-").head).values.map(_.map(clusterOf).toSet)
    assert(groups.forall(_.size == 1) && groups.flatten.toSet.size == 3)
    assertCentres(centres, Seq(Seq(1, 1), Seq(11, 11), Seq(21, 1)))
    // The summary holds one row per tried size, with the size stored as text, so sorting gives
    // "2", "3", "4".
    assert(spark.read.parquet(s"$dir/kmeans/summary").select(STANDARD_COL_NAMES.CLUSTER_SIZE).as[String]
      .collect().sorted.toSeq == Seq("2", "3", "4"))
  }

  test("KMeansCouture.getOptimalCluster fits the minimum count when no sizes are given, else returns a size it fitted") {
    def kMeans(metric: String) = new KMeansCouture().setIDFeaturesDF(vectors).setIDColumnName("id")
      .setFeatureColumnName("features").setClusterPredictColumnName("cluster").setMinClusterCount(2)
      .setEvaluationMetric(metric).setSeed(1).setMaxIterations(20).setInitSteps(2).setClusterInit("k-means||")
      .setModelSavePath(s"$dir/kmeansMin/model").setCheckPointPath(s"$dir/kmeansMin/checkpoint")
      .setSummaryPath(s"$dir/kmeansMin/summary")
    // With no sizes set, only the minimum count of 2 is fitted.
    val (predictions, centres) = kMeans("silhouette").getOptimalCluster()
    assertTwoClusters(predictions, "cluster")
    assertCentres(centres)
    // With metric "none" and the single size 3, the result must have three centre rows.
    assert(kMeans("none").setClusterSizes(Array(3)).getOptimalCluster()._2.count() == 3)
  }

  test("BisectingKMeansCouture.getOptimalCluster with the silhouette metric picks two clusters and their centres") {
    // Features here are plain float arrays rather than ML vectors, the form this bisecting search
    // is given.
    val floatFeatures = points.map { case (id, x, y) => (id, Seq(x.toFloat, y.toFloat)) }.toDF("id", "features")
    val (predictions, centres) = new BisectingKMeansCouture().setIDFeaturesDF(floatFeatures).setIDColumnName("id")
      .setFeatureColumnName("features").setClusterPredictColumnName("cluster").setMinClusterCount(2)
      .setMaxClusterCount(4).setKSkip(1).setEvaluationMetric("silhouette").setSeed(1).setMaxIterations(20)
      .setModelSavePath(s"$dir/bisecting/model").setCheckPointPath(s"$dir/bisecting/checkpoint")
      .setSummaryPath(s"$dir/bisecting/summary").getOptimalCluster()
    assertTwoClusters(predictions, "cluster")
    assertCentres(centres)
    // The summary is expected to hold exactly two rows for this search with a minimum of 2, a
    // maximum of 4 and a skip of 1.
    assert(spark.read.parquet(s"$dir/bisecting/summary").count() == 2)
  }

  test("ClusteringCouture's KMeans, BisectingKMeans and GMM separate the two clusters") {
    val clustering = new ClusteringCouture()
    // The KMeans wrapper returns its predictions together with the fitted model, whose two centres
    // are checked. The bisecting and GMM calls return only predictions.
    val (kMeans, model) = clustering.KMeansCouture(vectors, 2, 20, "product")
    withClue("KMeans: ")(assertTwoClusters(kMeans, "prediction"))
    assert(model.clusterCenters.length == 2)
    withClue("BisectingKMeans: ")(assertTwoClusters(clustering.BisectingKMeansCouture(vectors, 2, 20, "product"), "prediction"))
    withClue("GMM: ")(assertTwoClusters(clustering.GMMCouture(vectors, 2, 20, "product"), "prediction"))
  }

  test("KMeansElbow returns a cluster count from 2 up") {
    // The elbow search reads the points as separate x and y columns keyed by productid, and with a
    // maximum of 5 it must return 2, 3 or 4.
    val count = new KMeansElbow().setMaxAllowedClusterCount(5)
      .getClusterCount(points.map { case (id, x, y) => (id, x, y) }.toDF("productid", "x", "y"))
    assert(count >= 2 && count < 5)
  }
}
