package ai.couture.obelisk.commons.ml.algorithms.clustering.lowlevel

/** Density based region segmentation, as GetOptimalClusterCount.CRS hands it out; it has no members yet. */
class DensityBasedRegionSegmentation
