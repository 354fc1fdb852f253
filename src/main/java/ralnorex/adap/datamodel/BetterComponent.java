package ralnorex.adap.datamodel;

import java.util.List;

/**
 * A component: the chromatogram of its model peak with a spectrum made of the apex intensities of
 * the peaks it groups.
 */
public class BetterComponent extends BetterPeak {

    public final Spectrum spectrum;

    public BetterComponent(BetterPeak modelPeak, List<BetterPeak> peaks) {
        super(modelPeak.getId(), modelPeak.chromatogram, modelPeak.info);
        setParentId(modelPeak.getParentId());

        double[] mzValues = new double[peaks.size()];
        double[] intensities = new double[peaks.size()];
        PeakInfo[] peakInfos = new PeakInfo[peaks.size()];
        for (int i = 0; i < peaks.size(); i++) {
            mzValues[i] = peaks.get(i).getMZ();
            intensities[i] = peaks.get(i).info.intensity;
            peakInfos[i] = peaks.get(i).info;
        }
        this.spectrum = new Spectrum(mzValues, intensities, peakInfos);
    }
}
