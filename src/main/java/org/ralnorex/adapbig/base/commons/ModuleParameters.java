package org.ralnorex.adapbig.base.commons;

import java.util.HashMap;

import org.ralnorex.adapbig.base.parameters.Parameter;

/**
 * Class that creates Map of Parameter, Key is String and Values of type Parameter
 *
 */
public class ModuleParameters extends HashMap<String, Parameter<?>> {
}
