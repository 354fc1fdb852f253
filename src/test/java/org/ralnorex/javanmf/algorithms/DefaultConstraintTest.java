/*
 * Checks that DefaultConstraint.apply returns the very matrix it is given, with its values,
 * negative ones included, unchanged.
 */
package org.ralnorex.javanmf.algorithms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.ejml.data.DMatrixRMaj;
import org.junit.jupiter.api.Test;

class DefaultConstraintTest {

    @Test
    void leavesTheMatrixAsItIs() {
        DMatrixRMaj matrix = new DMatrixRMaj(new double[][] {{1, -2}, {3, 4}});
        Constraint constraint = new DefaultConstraint();
        assertSame(matrix, constraint.apply(matrix));
        assertArrayEquals(new double[] {1, -2, 3, 4}, matrix.getData());
    }
}
