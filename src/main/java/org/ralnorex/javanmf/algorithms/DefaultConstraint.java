/*
 * No-op constraint whose apply returns the same matrix object unchanged.
 */
package org.ralnorex.javanmf.algorithms;

import org.ejml.data.DMatrixRMaj;

public class DefaultConstraint implements Constraint {
    
    @Override
    public DMatrixRMaj apply(DMatrixRMaj matrix) {
        return matrix;
    }
}
