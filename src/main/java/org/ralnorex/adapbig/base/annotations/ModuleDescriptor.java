/*
 * Kept at runtime so it can be read by reflection; only name is required, and omitted fields
 * default to empty strings, Object.class or FeatureType.NULL.
 */
package org.ralnorex.adapbig.base.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.ralnorex.adapbig.base.FeatureType;

@Retention(RetentionPolicy.RUNTIME)
public @interface ModuleDescriptor {
    String name();

    String shortName() default "";

    String description() default "";

    Class<?> parameters() default Object.class;

    FeatureType outputFeatureType() default FeatureType.NULL;

    String helpFile() default "";

    String icon() default "";
}
