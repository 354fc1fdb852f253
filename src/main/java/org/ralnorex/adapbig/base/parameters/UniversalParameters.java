package org.ralnorex.adapbig.base.parameters;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>This class declares those universal parameters which can be used in multiple places
 * (e.g. alignment, time axis alignment, profile builder, feature list builder, and so on).</p>
 */
public class UniversalParameters {
    /** Logger instance */
    private static final Logger LOGGER = LogManager.getLogger(UniversalParameters.class);

    /**
     * Shared by several processing steps, so changing it here affects all of them.
     */
    public static final MzParameter mzTolerance = new MzParameter("mz.tolerance", "M/z tolerance",
            "Difference between two m/z values either in Da or PPM");

    static {
        // The default tolerance of 0.05 Da is set once, when the class loads.
        mzTolerance.setValue(0.05d, "Da");
    }

    /**
     * Collects every static Parameter field by reflection, so a new parameter only needs to be
     * declared here. field.get(null) needs static fields. Non-Parameter fields such as LOGGER are
     * filtered out. The order of the result is not guaranteed.
     */
    public static List<Parameter<?>> getParameters() {
        final Field[] fields = UniversalParameters.class.getDeclaredFields();
        final List<Parameter<?>> parameters = new ArrayList<>(fields.length);
        for (Field field : fields) {
            try {
                final Object object = field.get(null);
                if (object instanceof  Parameter) {
                    parameters.add((Parameter)object);
                }
            } catch (IllegalAccessException e) {
                LOGGER.warn("Cannot access field: " + field.getName());
            }
        }

        return parameters;
    }
}
