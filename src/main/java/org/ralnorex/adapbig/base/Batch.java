package org.ralnorex.adapbig.base;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A batch of samples. Its name is the name of its folder in the project, "BATCH" followed by the
 * batch number in six digits, e.g. BATCH000001.
 */
public class Batch {

    private static final String PREFIX = "BATCH";
    private static final Pattern BATCH_NAME_PATTERN = Pattern.compile(PREFIX + "(\\d{6})");

    public static final Batch DEFAULT_BATCH = new Batch(1);

    /**
     * The folder that a multi-batch project keeps its data without batch in.
     */
    public static final Batch ALL_BATCHES = new Batch("ALL_BATCHES");

    private final String name;
    private String referenceSample;

    public Batch(int number) {
        this(String.format("%s%06d", PREFIX, number));
    }

    private Batch(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The reference sample of this batch, null until it is set.
     */
    public String getReferenceSample() {
        return referenceSample;
    }

    public void setReferenceSample(String referenceSample) {
        this.referenceSample = referenceSample;
    }

    /**
     * True for the name of a regular batch folder, e.g. BATCH000002.
     */
    public static boolean checkBatchName(String name) {
        return name != null && BATCH_NAME_PATTERN.matcher(name).matches();
    }

    /**
     * Finds the batch with the given folder name. A null name gives null.
     */
    public static Batch fromBatchName(String name) {
        if (name == null) {
            return null;
        }
        if (name.equals(ALL_BATCHES.getName())) {
            return ALL_BATCHES;
        }
        Matcher matcher = BATCH_NAME_PATTERN.matcher(name);
        return matcher.matches() ? new Batch(Integer.parseInt(matcher.group(1))) : new Batch(name);
    }
}
