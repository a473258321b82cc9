package ai.couture.obelisk.commons.ml.algorithms.clustering.highlevel

import org.apache.spark.ml.clustering.KMeans
import org.apache.spark.ml.feature.VectorAssembler
import org.apache.spark.sql.DataFrame

/**
  * Scala Class implementation for KMean clustering.
  *
  */
class KMeansElbow(private var maxAllowedAlgoIterations: Int, private var maxAllowedClusterCount: Int) {

  /**
    * Initialize with default value maxAllowedAlgoIterations: 30 and maxAllowedClusterCount:25
    */
  def this() = this(30, 25)

  /**
    * Setter for MaxAllowedAlgoIterations for clustering
    *
    * @param maxAllowedAlgoIterations
    */
  def setMaxAllowedAlgoIterations(maxAllowedAlgoIterations: Int): this.type = {
    this.maxAllowedAlgoIterations = maxAllowedAlgoIterations
    this
  }

  /**
    *
    * @return MaxAllowedAlgoIterations
    */
  def getMaxAllowedAlgoIterations: Int = {
    this.maxAllowedAlgoIterations
  }

  /**
    * Setter for MaxAllowedClusterCount for clustering
    *
    * @param maxAllowedClusterCount
    */
  def setMaxAllowedClusterCount(maxAllowedClusterCount: Int): this.type = {
    this.maxAllowedClusterCount = maxAllowedClusterCount
    this
  }

  /**
    *
    * @return MMxAllowedClusterCount
    */
  def getMMxAllowedClusterCount: Int = {
    this.maxAllowedClusterCount
  }

  /**
    *
    * @param Data : input dataset as dataframe
    * @return cluster count with the lowest KMeans cost
    */
  def getClusterCount(Data: DataFrame): Int = {
    /**
      * TODO: Change implementation for handling non-numeric values by dynamically encoding label as Int before
      * feeding into KMeans algorithm
      */
    /**
      * for the moment drop the non numeric productid column
      */

    /**
      * TODO: Observe effects of removing rows with null values on the trained cluster count
      */
    val data = Data.drop("productid").na.fill(0.0)

    // Every column left after the drop and fill becomes a feature, so all of them must be numeric
    // for VectorAssembler.
    val features = data.columns
    val assembler = new VectorAssembler()
      .setInputCols(features)
      .setOutputCol("features")
    // The output column "features" is the default input column of KMeans, which is why no
    // setFeaturesCol is needed.
    val dataafterPipeline = assembler.transform(data)

    /**
      * TODO: Add logic for break out of for loop at the index of "maxAllowedClusterCount"
      */
    var errorSumSquareScores = Array[Double]()
    // KMeans cost (error sum of squares) for every cluster count below maxAllowedClusterCount
    for (numCluster <- 2 until maxAllowedClusterCount) {
      // The loop fits k = 2 to maxAllowedClusterCount - 1, since KMeans needs k >= 2. With the
      // default of 25, that is 23 models.
      val km = new KMeans()
        .setK(numCluster)
        .setMaxIter(maxAllowedAlgoIterations)
      val clusterData = km.fit(dataafterPipeline)
      val cost = clusterData.summary.trainingCost
      // Costs are appended in loop order, so position matches k - 2.
      errorSumSquareScores = errorSumSquareScores ++ Array(cost)
    }

    // Index i holds the cost for k = i + 2, so the +2 turns the index back into a cluster count.
    // With maxAllowedClusterCount of 2 or less the array stays empty, and min throws.
    val optimalClusterCount = errorSumSquareScores.indexOf(errorSumSquareScores.min) + 2
    /**
      * Compute and Return optimal number of clusters using Elbow method
      */
    optimalClusterCount
  }

}
