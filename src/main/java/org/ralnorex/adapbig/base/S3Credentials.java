package org.ralnorex.adapbig.base;

/**
 * Provides keys needed to access Amazon S3 bucket.
 */
public class S3Credentials {
    // The keys to AWS bucket
    private static final String ACCESS_ID = "YOUR_AWS_ACCESS_KEY_ID";
    private static final String ACCESS_KEY = "YOUR_AWS_SECRET_ACCESS_KEY";

    private static final String AWS_BUCKET = "YOUR_AWS_BUCKET";

    /**
     * Each getter returns its constant unchanged; nothing is read from the environment.
     */
    public static String getAccessId() {
        return ACCESS_ID;
    }

    public static String getAccessKey() {
        return ACCESS_KEY;
    }

    public static String getAwsBucket() {
        return AWS_BUCKET;
    }
}
