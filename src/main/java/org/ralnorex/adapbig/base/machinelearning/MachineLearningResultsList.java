package org.ralnorex.adapbig.base.machinelearning;

import java.io.Serializable;

/**
 * Status and message of the analysis that filled a list of results.
 */
public class MachineLearningResultsList implements Serializable {
    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
