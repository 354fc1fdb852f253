package org.ralnorex.adapbig.base.machinelearning;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.ralnorex.adapbig.base.commons.WritableObject;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents the analysis result of a dimensionality reduction method (e.g., PCA or PLS-DA).
 */
public class DimensionalityReductionResult extends WritableObject
        implements Serializable {
    /**
     * List of Principal Components representing the input samples.
     */
    private List<PrincipalComponent> samplePrincipalComponents = new ArrayList<>();

    /**
     * The explained variance of the result computed based on the input data.
     */
    private double[] explainedVariances;

    /**
     * The explained variance ratios of the input data.  Each explained variance ratio corresponds to one axis.
     */
    private Double[] explainedVarianceRatios = null;

    /**
     * The algorithm used to produce the result.
     */
    private Algorithm resultType;

    /**
     * The status of the analysis (i.e., error or ok).
     */
    private String analysisStatus;

    /**
     * The analysis message associated with the results.
     */
    private String analysisMessage;

    /**
     * The percent of variation explained by the label encoded in the response vector of PLS-DA.
     */
    private Double variationPercentage;

    /**
     * The target vector label (a single value to predict) for PLS-DA.
     */
    private String targetLabel;


    /**
     * Creates a DimensionalityReductionResult object from a JSON object.
     *
     * @param result The JSON object representing a PrincipalComponentResult.
     */
    public DimensionalityReductionResult(JSONObject result) {
        // Only an "OK" status fills the components and variance arrays. Any other status leaves
        // the component list empty and the arrays null, but target, status and message are still
        // read below.
        if (result.getString("status").equals("OK")) {

            // PCA results
            JSONArray principalComponents = result.getJSONArray("prin_comps");
            JSONArray loadings = result.getJSONArray("loadings");

            //explained variance ratios
            if (!result.get("x_explained_variance_ratio").equals(null)) {
                JSONArray explainedVarianceRatios =
                        result.getJSONArray("x_explained_variance_ratio");
                this.explainedVarianceRatios = new Double[explainedVarianceRatios.length()];
                for (int i = 0; i < explainedVarianceRatios.length(); i++) {
                    // Ratios are stored as percentages: 0.425 becomes 42.5.
                    this.explainedVarianceRatios[i] = explainedVarianceRatios.getDouble(i) * 100;
                }
            }

            // PLS variance ratio.
            if (!result.isNull("pred_r2")) {
                // Kept as given, not scaled by 100 like the ratios above.
                this.variationPercentage = result.getDouble("pred_r2");
            }

            JSONArray explainedVariances =
                    result.getJSONArray("x_explained_variance");
            this.explainedVariances = new double[explainedVariances.length()];
            for (int i = 0; i < explainedVariances.length(); i++) {
                this.explainedVariances[i] = explainedVariances.getDouble(i);
            }

            // Scores, loadings, variance and ratio are paired by index i. So "loadings",
            // "x_explained_variance" and any ratios need at least as many entries as "prin_comps",
            // or reading throws.
            for (int i = 0; i < principalComponents.length(); i++) {
                double[] coordinates =
                        new double[principalComponents.getJSONArray(i).length()];
                double[] loading =
                        new double[loadings.getJSONArray(i).length()];
                for (int j = 0; j < coordinates.length; j++) {
                    coordinates[j] = principalComponents.getJSONArray(i).getDouble(j);
                }
                for (int k = 0; k < loadings.getJSONArray(i).length(); k++) {
                    loading[k] = loadings.getJSONArray(i).getDouble(k);
                }

                PrincipalComponent principalComponent =
                        new PrincipalComponent(
                                coordinates,
                                loading,
                                this.explainedVariances[i],
                                this.explainedVarianceRatios != null ? this.explainedVarianceRatios[i] : null);
                samplePrincipalComponents.add(principalComponent);
            }
        }

        // PLS
        if (!result.isNull("target")) {
            this.targetLabel = result.getString("target");
        }

        // Both keys are required; getString throws if either is missing.
        this.analysisStatus = result.getString("status");
        this.analysisMessage = result.getString("message");
    }


    /**
     * The only constructor that sets resultType; the others leave it null.
     */
    public DimensionalityReductionResult(JSONObject results, Algorithm resultType) {
        this(results);
        this.resultType = resultType;
    }

    public Algorithm getResultType() {
        return resultType;
    }

    public Double getVariationPercentage() {
        return variationPercentage;
    }

    public String getTargetLabel() {
        return targetLabel;
    }

    /**
     * Returns the internal array, so changes by the caller alter this result.
     */
    public Double[] getExplainedVarianceRatios() {
        return explainedVarianceRatios;
    }

    public double[] getExplainedVariances() {
        return explainedVariances;
    }

    public String getAnalysisStatus() {
        return analysisStatus;
    }

    public String getAnalysisMessage() {
        return analysisMessage;
    }

    /**
     * Leaves every field null except the empty component list.
     */
    public DimensionalityReductionResult() {
    }

    /**
     * Returns a list of Principal Component objects.
     * The i-th element of the list is the direction (Principal Vector) of the i-th axis.
     *
     * @return List of Principal Component objects.
     */
    public List<PrincipalComponent> getSamplePrincipalComponents() {
        return samplePrincipalComponents;
    }
}
