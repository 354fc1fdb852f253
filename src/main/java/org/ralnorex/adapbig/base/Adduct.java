/*
 * Holds one adduct type as a name, a molecule count, a mass shift, a charge and a
 * quasi-molecular-ion flag. The shorter constructors chain down to the five-argument one and fill
 * in the defaults: one molecule, charge 1 and flag false. Both that constructor and setCharge
 * reject a charge of zero. Equality looks only at molecule count, charge and mass (within a
 * tolerance), so the name and the flag never make two adducts differ.
 */
package org.ralnorex.adapbig.base;

import java.io.Serializable;
import java.util.Objects;

/**
 * Class Adduct describes an adduct by its name, the number of molecules, the mass change and the charge
 */
public class Adduct implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Masses closer than 1e-6 count as equal in equals, so 1.0072800 and 1.0072805 match.
     */
    private static final double EPS = 1e-6;

    private static final String EMPTY_STRING = "";

    private String name;

    private int numMolecules;

    private double adductMass;

    private int charge;

    /**
     * Shown by toString as a '!' after the charge; equals and hashCode ignore it.
     */
    private boolean quasiMolecularIon;

    /**
     * Every field keeps its Java default, including a charge of 0, which the other constructors
     * and setCharge never allow.
     */
    public Adduct() {
        // Do nothing
    }

    public Adduct(String name, int numMolecules, double adductMass, int charge, boolean quasiMolecularIon)
        throws IllegalArgumentException {

        // Zero is rejected before any field is set, so a failed call leaves no partly built
        // object.
        if (charge == 0) {
            throw new IllegalArgumentException("Molecular charge cannot be zero");
        }

        this.name = name;
        this.numMolecules = numMolecules;
        this.adductMass = adductMass;
        this.charge = charge;
        this.quasiMolecularIon = quasiMolecularIon;
    }

    public Adduct(String name, int numMolecules, double adductMass, int charge) {
        this(name, numMolecules, adductMass, charge, false);
    }

    /**
     * Charge defaults to 1 and the flag to false.
     */
    public Adduct(String name, int numMolecules, double adductMass) {
        this(name, numMolecules, adductMass, 1);
    }

    /**
     * Molecule count defaults to 1.
     */
    public Adduct(String name, double adductMass, int charge) {
        this(name, 1, adductMass, charge);
    }

    public Adduct(String name, double adductMass) {
        this(name, 1, adductMass, 1);
    }

    public String getName() {
        return name;
    }

    public int getNumMolecules() {
        return numMolecules;
    }

    public double getAdductMass() {
        return adductMass;
    }

    public int getCharge() {
        return charge;
    }

    public boolean isQuasiMolecularIon() {
        return quasiMolecularIon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumMolecules(int numMolecules) {
        this.numMolecules = numMolecules;
    }

    public void setAdductMass(double adductMass) {
        this.adductMass = adductMass;
    }

    public void setCharge(int charge) {
        if (charge == 0) {
            throw new IllegalArgumentException("Molecular charge cannot be zero");
        }
        this.charge = charge;
    }

    public void setQuasiMolecularIon(boolean quasiMolecularIon) {
        this.quasiMolecularIon = quasiMolecularIon;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof Adduct)) {
            return false;
        }

        Adduct that = (Adduct) other;

        // Name and quasiMolecularIon are not compared, so "M+H" and "Proton" with the same count,
        // mass and charge are equal.
        return this.numMolecules == that.numMolecules
            && Math.abs(this.adductMass - that.adductMass) < EPS
            && this.charge == that.charge;
    }

    /**
     * The mass is left out, as equals compares it within a tolerance.
     */
    @Override
    public int hashCode() {
        // Only exact fields are hashed, so two masses that equals treats as equal still hash
        // alike.
        return Objects.hash(numMolecules, charge);
    }

    /**
     * toString method uses the number of molecules, the adduct mass, the charge and the name to write:
     * <p>
     * ex: [M+1.00728] (M+H)
     * [2M+22.98922] (2M+Na)
     */
    @Override
    public String toString() {
        // Example: 2 molecules, mass 22.98922, charge 2, flag true and name "2M+Na" give
        // "[2M+22.98922]2! (2M+Na)"; a count or charge of 1 prints nothing in its place.
        return String.format("[%sM+%.5f]%s%s (%s)",
            numMolecules == 1 ? EMPTY_STRING : String.valueOf(numMolecules),
            adductMass,
            charge == 1 ? EMPTY_STRING : String.valueOf(charge),
            quasiMolecularIon ? '!' : EMPTY_STRING,
            name);
    }

}
