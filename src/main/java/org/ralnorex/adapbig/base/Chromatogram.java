package org.ralnorex.adapbig.base;

import com.esotericsoftware.kryo.serializers.VersionFieldSerializer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Holds data points sorted by retention time, plus statistics recomputed whenever the points are
 * set.
 */
public class Chromatogram implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<DataPoint> dataPoints;

    private int maxIntensityIndex;

    private double minRetentionTime;

    private double maxRetentionTime;

    /**
     * Kryo's VersionFieldSerializer reads this field only from data written at or after the given
     * version, so older data leaves it at default.
     */
    @VersionFieldSerializer.Since(2005)
    private double minMz;

    @VersionFieldSerializer.Since(2005)
    private double maxMz;

    private double area;

    @VersionFieldSerializer.Since(2001)
    private double norm;

    private Long featureId;

    /**
     * Constructor to create an empty chromatogram
     */
    public Chromatogram() {
        // Do nothing
    }

    /**
     * Constructor
     *
     * @param dataPoints list of xy-coordinate data points
     */
    public Chromatogram(List<DataPoint> dataPoints) {
        // setDataPoints sorts the given list in place and keeps it.
        this();
        // Sort data points over retention time
        setDataPoints(dataPoints);
    }

    /**
     * Returns the highest intensity of this peak
     *
     * @return highest intensity, or 0 if there are no data points
     */
    public double getMaxIntensity() {
        if (dataPoints == null || dataPoints.isEmpty()) {
            return 0;
        }
        return dataPoints.get(maxIntensityIndex).getIntensity();
    }

    /**
     * Retrieve the retention time at max intensity.
     *
     * @return Retention time at max intensity
     */
    public double getRetentionTime() {
        // Requires at least one data point.
        return dataPoints.get(maxIntensityIndex).getRetTime();
    }

    /**
     * @return the maxIntensityIndex
     */
    public int getMaxIntensityIndex() {
        return maxIntensityIndex;
    }

    /**
     * @param maxIntensityIndex the maxIntensityIndex to set
     */
    public void setMaxIntensityIndex(int maxIntensityIndex) {
        // Not validated; getMaxIntensity and getRetentionTime index dataPoints with it.
        this.maxIntensityIndex = maxIntensityIndex;
    }

    /**
     * Gets the list of data points representing this peak
     *
     * @return group of data points
     */
    public List<DataPoint> getDataPoints() {
        return getDataPoints(null, null);
    }

    /**
     * Gets the list of data points representing this peak, with zero-intensity data points
     * added for the given scans that have no data point
     *
     * @return group of data points
     */
    public List<DataPoint> getDataPoints(long[] scanNumbers, double[] retentionTimes) {
        // Returns the stored list itself, not a copy, when no scans are given.
        if (dataPoints == null || dataPoints.isEmpty() || scanNumbers == null || retentionTimes == null) {
            return dataPoints;
        }
        
        // Filler points use the midpoint of the m/z range of positive-intensity points.
        double averageMz = 0.5 * (minMz + maxMz);
        
        List<DataPoint> filledDataPoints = new ArrayList<>();
        Iterator<DataPoint> dataPointIterator = dataPoints.iterator();
        // Every data point's scan must appear in scanNumbers, in the same order, or later points
        // become zero entries. retentionTimes must be at least as long as scanNumbers.
        DataPoint dataPoint = dataPointIterator.next();
        
        for (int i = 0; i < scanNumbers.length; i++) {
            if (scanNumbers[i] == dataPoint.getScan()) {
                filledDataPoints.add(dataPoint);
                if (dataPointIterator.hasNext()) {
                    dataPoint = dataPointIterator.next();
                }
            } else {
                DataPoint zeroDataPoint = new DataPoint(averageMz, 0, retentionTimes[i], scanNumbers[i]);
                filledDataPoints.add(zeroDataPoint);
            }
        }
        return filledDataPoints;
    }

    /**
     * Sets the data points representing this peak
     *
     * @param dataPoints - List of data points
     */
    public void setDataPoints(List<DataPoint> dataPoints) {
        // The caller's list is stored and reordered, so it must be mutable.
        this.dataPoints = dataPoints;

        if (dataPoints != null && !dataPoints.isEmpty()) {

            this.dataPoints.sort(Comparator.comparingDouble(DataPoint::getRetTime));

            // Runs after sorting, because maxIntensityIndex refers to sorted positions. norm comes
            // last because calculateSimilarity uses the retention-time range.
            calculateMaxIntensity();
            calculateMaxMinRetTime();
            calculateMaxMinMz();
            calculateArea();
            // norm is the square root of the integral of intensity squared: points (0, 2) and (1,
            // 2) integrate to 4, giving norm 2.
            norm = Math.sqrt(calculateSimilarity(this, false));
        } else {
            maxIntensityIndex = 0;
            minRetentionTime = 0;
            maxRetentionTime = 0;
            minMz = 0;
            maxMz = 0;
            area = 0;
            norm = 0;
        }
    }

    /**
     * @return the minRetentionTime
     */
    public double getMinRetentionTime() {
        return minRetentionTime;
    }

    /**
     * @return the maxRetentionTime
     */
    public double getMaxRetentionTime() {
        return maxRetentionTime;
    }

    /**
     * @return the minMz
     */
    public double getMinMz() {
        return minMz;
    }

    /**
     * @return the maxMz
     */
    public double getMaxMz() {
        return maxMz;
    }

    /**
     * Gets the minimal retention time at given height
     *
     * @return retention time
     */
    public double getMinRetTimeAtHeight(double height) {
        // Walks left from the apex and returns the first retention time below height, or the first
        // point's if none is below.
        for (int i = maxIntensityIndex - 1; i >= 0; i--) {
            final double intensity = dataPoints.get(i).getIntensity();
            if (intensity < height) {
                return dataPoints.get(i).getRetTime();
            }
        }
        return dataPoints.get(0).getRetTime();
    }

    /**
     * Gets the maximal retention time at given height
     *
     * @return retention time
     */
    public double getMaxRetTimeAtHeight(double height) {
        for (int i = maxIntensityIndex + 1; i < dataPoints.size(); i++) {
            double intensity = dataPoints.get(i).getIntensity();
            if (intensity < height) {
                return dataPoints.get(i).getRetTime();
            }
        }
        return dataPoints.get(dataPoints.size() - 1).getRetTime();
    }

    /**
     * @return the area
     */
    public double getArea() {
        return area;
    }
    
    /**
     * @return ID of the feature
     */
    public Long getFeatureId() {
        return featureId;
    }

    /**
     * @param featureId - ID of the feature
     */
    public void setFeatureId(Long featureId) {
        this.featureId = featureId;
    }

    /**
     * Longest run of consecutive scans with intensity above threshold; a scan with no data point
     * breaks the run. For example, intensities 5, 5, gap, 5 with threshold 1 gives 2.
     */
    public int findNumberOfContinuousValuesAboveThreshold(double threshold, long[] scanNumbers) throws IllegalStateException {
        int maxCount = 0;
        int count = 0;
        
        Iterator<DataPoint> dataPointIterator = dataPoints.iterator();        
        if (!dataPointIterator.hasNext()) return maxCount;
        
        DataPoint dataPoint = dataPointIterator.next();
        for (long scanNumber : scanNumbers) {
            if (scanNumber == dataPoint.getScan()) {
                count = dataPoint.getIntensity() > threshold ? count + 1 : 0;
                if (count > maxCount) {
                    maxCount = count;
                }
                if (dataPointIterator.hasNext()) {
                    dataPoint = dataPointIterator.next();
                }
            } else {
                count = 0;
            }
        }
        return maxCount;
    }

    public DataPoint findDataPointByRetTime(double retTime) throws IllegalStateException {
        // Relies on the sorted order and finds exact matches only.
        int index = Collections.binarySearch(dataPoints, retTime);
        if (index >= 0 && index < dataPoints.size()) {
            return dataPoints.get(index);
        }
        throw new IllegalStateException("Cannot find data point with retention time " + retTime);
    }

    /**
     * Calculates dot product between two chromatograms. Applies linear
     * interpolation to estimate the intensity in the moments on X-axis where
     * first chromatogram has peak but second does not and vice versa.
     *
     * @param other the other chromatogram
     * @return dot product, divided by the norms of both chromatograms if normalized is true
     */
    public double calculateSimilarity(Chromatogram other, boolean normalized) {
        
        // If chromatograms do not overlap then similarity is 0
        if (maxRetentionTime < other.minRetentionTime || other.maxRetentionTime < minRetentionTime) {
            // Disjoint retention-time ranges give 0 without walking the points.
            return 0;
        }
        
        List<DataPoint> dataPoints1 = getDataPoints();
        List<DataPoint> dataPoints2 = other.getDataPoints();
        if (dataPoints1 == null || dataPoints1.isEmpty() || dataPoints2 == null || dataPoints2.isEmpty()) {
            return 0;
        }

        // The strategy is the following: we traverse the data points of both
        // chromatograms and at each retention time we calculate the product of
        // the intensity of one chromatogram and the (interpolated) intensity of the other.
        // Finally we integrate this function using the trapezoidal rule.
        double prevRetTime = Double.NaN;
        double prevProduct = Double.NaN;

        int index1 = 0, index2 = 0;
        double dotProduct = 0;

        // Merge walk over both sorted lists. Double.MAX_VALUE stands in for an exhausted list, so
        // the other list keeps advancing.
        while (index1 < dataPoints1.size() || index2 < dataPoints2.size()) {
            double retTime, product;
            double t1 = index1 < dataPoints1.size() ? dataPoints1.get(index1).getRetTime() : Double.MAX_VALUE;
            double t2 = index2 < dataPoints2.size() ? dataPoints2.get(index2).getRetTime() : Double.MAX_VALUE;
            if (t1 == t2) {
                retTime = t1;
                product = dataPoints1.get(index1).getIntensity() * dataPoints2.get(index2).getIntensity();
                index1++;
                index2++;
            } else if (t1 < t2) {
                retTime = t1;
                product = dataPoints1.get(index1).getIntensity() * other.interpolateIntensity(t1);
                index1++;
            } else /* t1 > t2 */ {
                retTime = t2;
                product = interpolateIntensity(t2) * dataPoints2.get(index2).getIntensity();
                index2++;
            }

            // Only apply trapezoidal rule if the product is calculated at 
            // two or more data points
            if (!Double.isNaN(prevRetTime) && !Double.isNaN(prevProduct)) {
                // For example, products 2 and 4 at times 1 and 2 add 0.5 * (2 + 4) * 1 = 3.
                dotProduct += 0.5 * (prevProduct + product) * (retTime - prevRetTime);
            }

            prevRetTime = retTime;
            prevProduct = product;
        }

        if (normalized) {
            // If either norm is 0, the result is NaN or infinite.
            dotProduct /= norm * other.norm;
        }

        return dotProduct;
    }

    public double calculateSimilarityWithShift(Chromatogram other, boolean normalized) {
        // Moves this apex onto the other's: apex 5 against apex 7 gives shift 2.
        double shift = other.getRetentionTime() - getRetentionTime();
        return shift(shift).calculateSimilarity(other, normalized);
    }

    /**
     * Builds a new chromatogram; this one is unchanged, and the feature ID is not carried over.
     */
    public Chromatogram shift(double shift) {
        List<DataPoint> shiftedDataPoints = dataPoints.stream()
            .map(p -> new DataPoint(p.getMz(), p.getIntensity(), p.getRetTime() + shift, p.getScan()))
            .collect(Collectors.toList());
        return new Chromatogram(shiftedDataPoints);
    }

    /**
     * Calculates linear interpolation of the intensity single data point as the
     * value of the linear function passing through two points.
     *
     * @return interpolated intensity, or 0 outside the chromatogram
     */
    public double interpolateIntensity(double retTime) {
        // Interpolate only between min and max retention time of the chromatogram
        if (retTime < minRetentionTime || retTime > maxRetentionTime) {
            return 0;
        }

        // Find the position of the given retention time among the data points
        int index = Collections.binarySearch(dataPoints, retTime);
        if (index < 0) {
            // Converts a missing key to its insertion point, the first point after retTime.
            index = (-1) - index;
        } else {
            // A data point at exactly this retention time, the first one included
            return dataPoints.get(index).getIntensity();
        }
        // Interpolation needs a point on each side.
        if (index == 0 || index >= dataPoints.size()) {
            return 0;
        }

        double x1 = dataPoints.get(index - 1).getRetTime(),
            y1 = dataPoints.get(index - 1).getIntensity();
        double x2 = dataPoints.get(index).getRetTime(),
            y2 = dataPoints.get(index).getIntensity();

        // Equal retention times would divide by zero.
        if (x1 == x2) {
            return y1;
        }

        // For example, (1, 10) and (3, 30) at time 2 give 20.
        return y1 + (retTime - x1) * (y2 - y1) / (x2 - x1);
    }

    /**
     * Finds the maximum intensity and sets the maxIntensityIndex
     */
    private void calculateMaxIntensity() {
        // Strict comparison keeps the first point on ties.
        double maxVal = - Double.MAX_VALUE;
        for (int i = 0; i < dataPoints.size(); i++) {
            DataPoint dp = dataPoints.get(i);
            if (maxVal < dp.getIntensity()) {
                maxVal = dp.getIntensity();
                maxIntensityIndex = i;
            }
        }
    }

    /**
     * Finds the minimal and maximal retention time of the peak
     */
    private void calculateMaxMinRetTime() {
        if (!dataPoints.isEmpty()) {
            maxRetentionTime = dataPoints.get(dataPoints.size() - 1).getRetTime();
            minRetentionTime = dataPoints.get(0).getRetTime();
        } else {
            throw new IllegalStateException("List of data points is empty");
        }
    }

    /**
     * Identifies the minimum and maximum m/z of data points with positive intensity
     */
    private void calculateMaxMinMz() {
        if (dataPoints == null || dataPoints.isEmpty()) {
            minMz = 0;
            maxMz = 0;
            return;
        }

        minMz = Double.MAX_VALUE;
        maxMz = -Double.MAX_VALUE;
        for (DataPoint dataPoint : dataPoints) {
            // Points with zero or negative intensity are ignored. If none is positive, minMz stays
            // Double.MAX_VALUE and maxMz -Double.MAX_VALUE.
            if (dataPoint.getIntensity() <= 0) {
                continue;
            }
            if (dataPoint.getMz() > maxMz) {
                maxMz = dataPoint.getMz();
            }
            if (dataPoint.getMz() < minMz) {
                minMz = dataPoint.getMz();
            }
        }
    }

    /**
     * Calculates area using trapezoidal rule
     */
    private void calculateArea() {
        double area = 0.0;
        for (int i = 1; i < dataPoints.size(); i++) {
            DataPoint dp0 = dataPoints.get(i - 1), dp1 = dataPoints.get(i);
            double width = dp1.getRetTime() - dp0.getRetTime();
            // Steps of zero width from duplicate retention times add nothing.
            if (width > 0) {
                area += 0.5 * (dp0.getIntensity() + dp1.getIntensity()) * width;
            }
        }
        this.area = area;
    }
    
    /**
     * Bounds are inclusive. An empty range gives a chromatogram with all statistics 0.
     */
    public Chromatogram extractRange(double minRetTime, double maxRetTime) {
        Chromatogram chromatogram = new Chromatogram();
        chromatogram.setDataPoints(dataPoints.
            stream().
            filter(p -> minRetTime <= p.getRetTime() && p.getRetTime() <= maxRetTime).
            collect(Collectors.toList())
        );
        return chromatogram;
    }

}
