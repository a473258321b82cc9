package ai.couture.obelisk.commons.ml.customtemplates

import org.apache.spark.ml.classification.RandomForestClassifier
import org.apache.spark.ml.feature.{StringIndexer, VectorAssembler}
import org.apache.spark.sql.DataFrame

object FeatureImportanceCouture {

  case class FeatureImportanceHyperParams(numClasses: Int, numTrees: Int, featureSubsetStrategy: String,
                                          impurity: String, maxDepth: Int, maxBins: Int,
                                          trainSplitRatio: Double, seed: Long)

  /**
   * Util Function to Find Feature Importance and Confusion Matrix of the data
   *
   * @param data : Spark DataFrame having features and Dependent Variable
   * @param targetCol : Dependent Variable Column of the Data
   * @param hyperParams : Random Forest Hyper Parameters
   * @param featuresList : List of feature columns to be used
   * @param hasFeatureColumn : if data has a vector column of features called "features" (True) or not (False)
   * @return : Tuple of Array of ColumnName and Importance, and Confusion Matrix
   */
  def getFeatureImportance(data: DataFrame, targetCol: String, hyperParams: FeatureImportanceHyperParams,
                           featuresList: Array[String], hasFeatureColumn: Boolean): (Array[(String, Double)], DataFrame) = {

    //Vector Assembler if hasFeatureColumn is False
    var dataVector = data
    // When a "features" vector column already exists, featuresList is only used to name the
    // importances below.
    if (!hasFeatureColumn) {
      val assembler = new VectorAssembler()
        .setInputCols(featuresList)
        .setOutputCol("features")
      dataVector = assembler.transform(data)
    }

    //Label Encoder for the Dependent Variable
    val labelIndexer = new StringIndexer()
      .setInputCol(targetCol)
      .setOutputCol("label")
    // The indexer is fitted on all rows before the split, so label indices match across train and
    // test.
    val dataIndex = labelIndexer.fit(dataVector).transform(dataVector)

    //Train-Test Split
    val Array(trainData, testData) = dataIndex.randomSplit(
      Array(hyperParams.trainSplitRatio, 1 - hyperParams.trainSplitRatio),
      hyperParams.seed
    )
    // With trainSplitRatio 0.8 the weights are 0.8 and 0.2. Split sizes are only approximate, and
    // a small input can leave one side empty. Both splits are cached because they are reused by
    // the emptiness checks and by fit and transform.
    trainData.persist()
    testData.persist()

    //Random Forest Classifier
    val classifier = new RandomForestClassifier()
      .setImpurity(hyperParams.impurity)
      .setMaxDepth(hyperParams.maxDepth)
      .setNumTrees(hyperParams.numTrees)
      .setFeatureSubsetStrategy(hyperParams.featureSubsetStrategy)
      .setMaxBins(hyperParams.maxBins)
      .setSeed(hyperParams.seed)
      .setFeaturesCol("features")
      .setLabelCol("label")

    //Generating Feature Importance
    if (!trainData.rdd.isEmpty() && !testData.rdd.isEmpty()) {
      val model = classifier.fit(trainData)
      val predictions = model.transform(testData)
      // Names pair with importances by position, so featuresList order must match the vector
      // order. The result is sorted highest first.
      val featureImportance = featuresList
        .zip(model.featureImportances.toArray)
        .sortBy(-_._2)

      //Prediction DataFrame
      val confusionMatrix = predictions.groupBy("prediction", targetCol).count()

      trainData.unpersist()
      testData.unpersist()

      (featureImportance, confusionMatrix)

    } else {

      // If either split is empty, the result is (null, null), so callers must check it before use.
      trainData.unpersist()
      testData.unpersist()

      (null, null)
    }
  }

}
