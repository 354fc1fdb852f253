package ralnorex.adap.datamodel;

/**
 * A chromatographic peak: its chromatogram and its position in it.
 */
public class BetterPeak {
    private final int id;
    private Integer parentId;

    public final Chromatogram chromatogram;
    public final PeakInfo info;
    public final double mzValue;

    public BetterPeak(int id, Chromatogram chromatogram, PeakInfo info) {
        this.id = id;
        this.chromatogram = chromatogram;
        this.info = info;
        this.mzValue = info.mzValue;
    }

    public int getId() {
        return id;
    }

    public Integer getParentId() {
        return parentId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    public double getRetTime() {
        return info.retTime;
    }

    public double getMZ() {
        return mzValue;
    }
}
