package org.ralnorex.adapbig.input;

import org.ralnorex.adapbig.base.Configuration;
import org.ralnorex.adapbig.base.commons.Main;

/**
 * Starts {@linkplain InputModule} from the command line.
 */
public class InputModuleLauncher extends Main {

    public static void main(String[] args) {
        Configuration.configuringTheLog4j(null);
        main(args, InputModule.class);
    }
}
