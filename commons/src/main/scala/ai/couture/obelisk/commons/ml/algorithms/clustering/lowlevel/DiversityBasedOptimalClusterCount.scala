package ai.couture.obelisk.commons.ml.algorithms.clustering.lowlevel

/** Diversity based optimal cluster count, as GetOptimalClusterCount hands it out; it has no members yet. */
class DiversityBasedOptimalClusterCount
