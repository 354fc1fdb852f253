package org.ralnorex.adapbig.base.machinelearning;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a list of DimensionalityReductionResult objects.
 * This is to facilitate analysis with  stratifying parameters
 */
public class DimensionalityReductionResultsList extends MachineLearningResultsList {
    /**
     * Table of factor values: each factor is corresponding to a column, samples on rows
     */
    //  key - sample name. values - map < factor label, factor value>
    private LinkedHashMap<String, Map<String, String>> sampleFactorsMap;

    //  list of factor labels
    private String[] factorLabels;

    /*  List of results
     *  Each element corresponds to a different factor value combination
     */
    private List<DimensionalityReductionResult> resultList;

    /**
     * Keeps the given list, map and array as references, so later changes by the caller show
     * through.
     */
    public DimensionalityReductionResultsList(
            List<DimensionalityReductionResult> resultList,
            LinkedHashMap<String, Map<String, String>> sampleFactors,
            String[] factorLabels) {
        this.resultList = resultList;
        this.sampleFactorsMap = sampleFactors;
        this.factorLabels = factorLabels;
    }

    /**
     * Starts with an empty result list but leaves the factor map and labels null until their
     * setters are called.
     */
    public DimensionalityReductionResultsList() {
        resultList = new ArrayList<>();
    }

    public List<DimensionalityReductionResult> getResultList() {
        return resultList;
    }

    public LinkedHashMap<String, Map<String, String>> getSampleFactorsMap() {
        return sampleFactorsMap;
    }

    public void setSampleFactorsMap(
            LinkedHashMap<String, Map<String, String>> sampleFactorsMap) {
        this.sampleFactorsMap = sampleFactorsMap;
    }

    public String[] getFactorLabels() {
        return factorLabels;
    }

    public void setFactorLabels(String[] factorLabels) {
        this.factorLabels = factorLabels;
    }

}
