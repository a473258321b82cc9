/*
 * Factory whose methods each return a new instance of a clustering helper on every call, keeping
 * no state of their own.
 */
package ai.couture.obelisk.commons.ml.algorithms.clustering.highlevel

import ai.couture.obelisk.commons.ml.algorithms.clustering.lowlevel.{DensityBasedRegionSegmentation, DiversityBasedOptimalClusterCount}

class GetOptimalClusterCount {

  def CRS() : DensityBasedRegionSegmentation = new DensityBasedRegionSegmentation

  def DivBasedOptimalClusters() : DiversityBasedOptimalClusterCount = new DiversityBasedOptimalClusterCount

  def KMeansCouture() : KMeansCouture = new KMeansCouture

}
