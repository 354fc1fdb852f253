/*
 * A MachineLearningResultsList that also carries a ClusteringResult, starting with an empty one,
 * so getData returns non-null unless setData is given null.
 */
package org.ralnorex.adapbig.base.machinelearning;

public class ClusteringResultsList extends MachineLearningResultsList {
    private ClusteringResult data;

    public ClusteringResultsList() {
        super();
        data = new ClusteringResult();
    }

    public ClusteringResult getData() {
        return data;
    }

    public void setData(ClusteringResult data) {
        this.data = data;
    }
}
