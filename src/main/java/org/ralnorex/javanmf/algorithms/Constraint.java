/*
 * Single-method contract that maps a matrix to a constrained result.
 */
package org.ralnorex.javanmf.algorithms;

import org.ejml.data.DMatrixRMaj;

public interface Constraint {

    DMatrixRMaj apply(DMatrixRMaj matrix);
}
