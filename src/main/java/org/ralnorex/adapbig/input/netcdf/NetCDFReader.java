/*
 * Reads a NetCDF chromatography file into a RawDataFile by loading four one-dimensional variables
 * and slicing the flat mass and intensity arrays into scans. scan_index holds the start offset of
 * each scan, so each scan ends where the next one begins and the last ends at the end of the
 * array. Every scan gets MS level 1 and '+' polarity.
 */
package org.ralnorex.adapbig.input.netcdf;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.ralnorex.adapbig.base.RawDataFile;
import org.ralnorex.adapbig.base.Sample;
import org.ralnorex.adapbig.base.Scan;
import org.ralnorex.adapbig.input.RawDataFileReader;

import ucar.ma2.Array;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public class NetCDFReader implements RawDataFileReader {

	@Override
	public RawDataFile readFile(@NotNull File file, @NotNull Sample sample) {

		// The file is closed once its scans are read, or when a variable is missing
		try (NetcdfFile netcdfFile = NetcdfFile.open(file.getPath())) {
			double[] masses = getDoubleArray(netcdfFile, "mass_values", "scale_factor");
			double[] intensities = getDoubleArray(netcdfFile, "intensity_values", "scale_factor");
			int[] scanIndex = getIntegerArray(netcdfFile, "scan_index");
			double[] acquisitionTimes = getDoubleArray(netcdfFile, "scan_acquisition_time", null);

			int numScans = scanIndex.length;
			List<Scan> scans = new ArrayList<>(numScans);

			for (int i = 0; i < numScans; i++) {
				int start = scanIndex[i];
				// With scan_index [0, 3, 7] and 10 masses, the scans cover [0,3), [3,7) and
				// [7,10).
				int end = i + 1 < numScans ? scanIndex[i + 1] : masses.length;
				// Scan numbers start at 1, and the acquisition time is divided by 60, taking it as
				// seconds and giving minutes.
				scans.add(new Scan(
						i + 1,
						1,
						'+',
						(float) acquisitionTimes[i] / 60.0f,
						Arrays.copyOfRange(masses, start, end),
						Arrays.copyOfRange(intensities, start, end)));
			}

			return new RawDataFile(sample, scans);
		} catch (IOException e) {
			// Only open and close failures land here; missing or unreadable variables raise
			// IllegalStateException from the helpers after the file is closed.
			throw new IllegalArgumentException("Cannot open file " + file.getName() + ": " + e.getMessage());
		}
	}

	/**
	 * Reads a rank-1 variable as doubles, multiplied by the named scale attribute when it is
	 * present; with no attribute name, or no such attribute, values are used as stored.
	 */
	private static double[] getDoubleArray(NetcdfFile netcdfFile, String name, String scaleFactor) {
		Variable variable = netcdfFile.findVariable(name);

		if (variable == null || variable.getRank() != 1) {
			throw new IllegalStateException("Cannot find variable " + name);
		}

		double scale = 1.0d;
		if (scaleFactor != null) {
			Attribute scaleAttribute = variable.findAttribute(scaleFactor);

			if (scaleAttribute != null) {
				scale = scaleAttribute.getNumericValue().doubleValue();
			}
		}

		Array values;

		try {
			values = variable.read();
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read variable " + name);
		}

		int i = 0;
		// Sized from the element count, narrowed to int.
		double[] array = new double[(int) values.getSize()];
		while (values.hasNext()) {
			array[i++] = values.nextDouble() * scale;
		}

		return array;
	}

	/**
	 * Uses the same lookup and rank check as getDoubleArray but applies no scaling.
	 */
	private static int[] getIntegerArray(NetcdfFile netcdfFile, String name) {
		Variable variable = netcdfFile.findVariable(name);

		if (variable == null || variable.getRank() != 1) {
			throw new IllegalStateException("Cannot find variable " + name);
		}

		Array array;

		try {
			array = variable.read();
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read variable " + name);
		}

		int i = 0;
		int[] integers = new int[(int) array.getSize()];

		while (array.hasNext()) {
			integers[i++] = array.nextInt();
		}

		return integers;
	}
}
