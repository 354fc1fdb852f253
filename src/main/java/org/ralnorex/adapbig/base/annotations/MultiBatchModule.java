/*
 * A marker annotation with no members, kept at runtime for reflection.
 */
package org.ralnorex.adapbig.base.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MultiBatchModule {
}
