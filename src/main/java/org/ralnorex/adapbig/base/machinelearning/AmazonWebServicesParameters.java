/*
 * Holds the settings of one analysis request, which AmazonWebServicesUtils.callAnalysis turns into
 * query parameters: input and target file names, scaling type, component count, the list of
 * algorithms and an optional clustering threshold. Fields left null are left out of the request.
 */
package org.ralnorex.adapbig.base.machinelearning;

import java.util.ArrayList;
import java.util.List;

public class AmazonWebServicesParameters {
    /**
     * Kept as a String so it goes straight into the query; an int 3 is stored as "3".
     */
    private String noOfPCA;

    private String fileName;

    private String targetfileName;

    private String scalingType;

    private List<Algorithm> analysisType;
    /**
     * Set only through its setter; null means the request carries no clustering-threshold
     * parameter.
     */
    private Double clusteringThreshold;

    public AmazonWebServicesParameters(int noOfPCA, String fileName, String targetfileName, List<Algorithm> analysisType, String scalingType) {
        this.noOfPCA = String.valueOf(noOfPCA);
        this.fileName = fileName;
        this.targetfileName = targetfileName;
        this.analysisType = analysisType;
        this.scalingType = scalingType;
    }

    /**
     * Starts with an empty algorithm list and every other field null; callAnalysis needs at least
     * one algorithm added before it is called.
     */
    public AmazonWebServicesParameters() {
        super();
        this.analysisType = new ArrayList<>();

    }

    public List<Algorithm> getAnalysisType() {
        return analysisType;
    }

    public void setAnalysisType(List<Algorithm> analysisType) {
        this.analysisType = analysisType;
    }

    public String getNoOfPCA() {
        return noOfPCA;
    }

    public void setNoOfPCA(int noOfPCA) {
        this.noOfPCA = String.valueOf(noOfPCA);
    }

    public String getScalingType() {
        return scalingType;
    }

    public void setScalingType(String scalingType) {
        this.scalingType = scalingType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getTargetfileName() {
        return targetfileName;
    }

    public void setTargetfileName(String targetfileName) {
        this.targetfileName = targetfileName;
    }

    public Double getClusteringThreshold() {
        return clusteringThreshold;
    }

    public void setClusteringThreshold(Double clusteringThreshold) {
        this.clusteringThreshold = clusteringThreshold;
    }



}
