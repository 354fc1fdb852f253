/*
 * Carries the description of one compound used in mass search: a name, a numeric PubChem CID,
 * exact mass, formula, InChIKey, a three-level classification from super class to sub class, and
 * an mwRegno string. It is a mutable bean with a no-arg constructor and one getter and setter per
 * field, and unlike Ion it does not implement Serializable.
 */
package org.ralnorex.adapbig.base;

public class MassSearchCompound {

    private String name;
    /**
     * Stored as a long; the no-arg constructor leaves it 0, as it does exactMass, and leaves every
     * String field null.
     */
    private long pubchemCID;
    private double exactMass;
    private String formula;
    private String inchiKey;
    private String superClass;
    private String mainClass;
    private String subClass;
    private String mwRegno;

    public MassSearchCompound() {}

    /**
     * The last six parameters are all Strings, so a swapped argument compiles silently; callers
     * must keep the order formula, inchiKey, superClass, mainClass, subClass, mwRegno.
     */
    public MassSearchCompound(String name,
                              long pubchemCID,
                              double exactMass,
                              String formula,
                              String inchiKey,
                              String superClass,
                              String mainClass,
                              String subClass,
                              String mwRegno) {
        this.name = name;
        this.pubchemCID = pubchemCID;
        this.exactMass = exactMass;
        this.formula = formula;
        this.inchiKey = inchiKey;
        this.superClass = superClass;
        this.mainClass = mainClass;
        this.subClass = subClass;
        this.mwRegno = mwRegno;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getPubchemCID() {
        return pubchemCID;
    }

    public void setPubchemCID(long pubchemCID) {
        this.pubchemCID = pubchemCID;
    }

    public double getExactMass() {
        return exactMass;
    }

    public void setExactMass(double exactMass) {
        this.exactMass = exactMass;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getInchiKey() {
        return inchiKey;
    }

    public void setInchiKey(String inchiKey) {
        this.inchiKey = inchiKey;
    }

    public String getSuperClass() {
        return superClass;
    }

    public void setSuperClass(String superClass) {
        this.superClass = superClass;
    }

    public String getMainClass() {
        return mainClass;
    }

    public void setMainClass(String mainClass) {
        this.mainClass = mainClass;
    }

    public String getSubClass() {
        return subClass;
    }

    public void setSubClass(String subClass) {
        this.subClass = subClass;
    }

    public String getMwRegno() {
        return mwRegno;
    }

    public void setMwRegno(String mwRegno) {
        this.mwRegno = mwRegno;
    }

}
