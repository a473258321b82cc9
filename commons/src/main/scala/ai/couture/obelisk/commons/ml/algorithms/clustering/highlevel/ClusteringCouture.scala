package ai.couture.obelisk.commons.ml.algorithms.clustering.highlevel

import ai.couture.obelisk.commons.io.DFToCSV
import org.apache.log4j.LogManager
import org.apache.spark.ml.clustering.{BisectingKMeans, GaussianMixture, KMeans, KMeansModel}
import org.apache.spark.ml.evaluation.ClusteringEvaluator
import org.apache.spark.sql.DataFrame

import scala.collection.mutable.ListBuffer

/**
 * This is the place where all the clustering algorithms must reside.
 *
 * Make sure that the input to all the method is a common one.
 * and the output is also structured and the same for all the algorithms
 *
 */
class ClusteringCouture {

  val logManager = LogManager.getRootLogger

  def KMeansCouture(data: DataFrame, numClusters: Int, numEpoch: Int, entityType: String): (DataFrame, KMeansModel) = {
    // Cached because fitting makes several passes over the data and the debug metrics count it
    // again.
    data.persist

    // Trains a k-means model.
    val km = new KMeans()
      .setK(numClusters)
      .setMaxIter(numEpoch)
    val coutureSegmentation = km.fit(data)

    // Scoring and metrics live in the overload so a model fitted elsewhere gets the same handling.
    val output = KMeansCouture(data,numClusters,numEpoch,entityType,coutureSegmentation)

    output

  }

    def KMeansCouture(data: DataFrame, numClusters: Int, numEpoch: Int, entityType: String, model : KMeansModel): (DataFrame, KMeansModel) = {

      val output = model.transform(data)

      // Cost, silhouette and the repeated row counts each launch Spark jobs, so they run only at
      // debug level.
      if(logManager.isDebugEnabled) {

        //Save the cluster numbers etc, to do : abstract this part using implicit
        //Evaluate clustering by computing Within Set Sum of Squared Errors.
        val WSSSE = model.summary.trainingCost

        // Evaluate clustering by computing Silhouette score
        val evaluator = new ClusteringEvaluator()

        // The evaluator reads the default features and prediction columns, which transform fills.
        val silhouette = evaluator.evaluate(output)

        logManager.debug((numClusters, numEpoch, data.count, WSSSE, silhouette))
        val spark = data.sparkSession

        import spark.implicits._
        val l = ListBuffer[(Int, Int, Long, Double, Double)]()
        l.append((numClusters, numEpoch, data.count, WSSSE, silhouette))

        //TODO : Extract the path out
        val s = s"/data/ecomm/examplestore/etl/legos/stage1/ClusterMetric/ClusterMetric_${data.count}_${numClusters}_${numEpoch}"
        // Path carries rows, clusters and epochs: 1000 rows, 5 clusters and 20 epochs give
        // ClusterMetric_1000_5_20.
        DFToCSV.putDF(s, l.toDF("numclusters", "numepochs", "numrows", "wsse", "silhouette"))

      }

      (output,model)

  }

  def BisectingKMeansCouture(data: DataFrame, numClusters: Int, numEpoch: Int, entityType: String): DataFrame = {
    data.persist

    // Trains a bisecting k-means model.
    val km = new BisectingKMeans()
      .setK(numClusters)
      .setMaxIter(numEpoch)

    val coutureSegmentation = km.fit(data)
    val output = coutureSegmentation.transform(data)

    if(logManager.isDebugEnabled()) {

      //Save the cluster numbers etc, to do : abstract this part using implicit
      //Evaluate clustering by computing Within Set Sum of Squared Errors.
      val WSSSE = coutureSegmentation.computeCost(data)

      // Evaluate clustering by computing Silhouette score
      val evaluator = new ClusteringEvaluator()

      val silhouette = evaluator.evaluate(output)

      logManager.debug((numClusters, numEpoch, data.count, WSSSE, silhouette))
      val spark = data.sparkSession

      import spark.implicits._
      val l = ListBuffer[(Int, Int, Long, Double, Double)]()
      l.append((numClusters, numEpoch, data.count, WSSSE, silhouette))

      //TODO : Extract the path out
      val s = s"/data/ecomm/examplestore/etl/legos/stage1/ClusterMetric/BisectingKMeans/ClusterMetric_${data.count}_${numClusters}_${numEpoch}"
      DFToCSV.putDF(s, l.toDF("numclusters", "numepochs", "numrows", "wsse", "silhouette"))

      // Shows the result.
      val centers = coutureSegmentation.clusterCenters
      centers.foreach(logManager.debug(_))

    }

    output

  }

  /**
   * numEpoch is ignored; the mixture uses its default iteration limit.
   */
  def GMMCouture(data: DataFrame, numClusters: Int, numEpoch: Int, entityType: String): DataFrame = {
    //TODO: tune GMM to take numEpoch as param
    data.persist

    // Trains Gaussian Mixture Model
    val gm = new GaussianMixture()
      .setK(numClusters)

    val coutureSegmentation = gm.fit(data)
    coutureSegmentation.transform(data)
  }

  /**
   * Each call builds a new instance, so no state is shared between callers.
   */
  def OptimalKMeansCouture(): KMeansCouture = new KMeansCouture

  def OptimalBisectingKMeansCouture(): BisectingKMeansCouture = new BisectingKMeansCouture

}
