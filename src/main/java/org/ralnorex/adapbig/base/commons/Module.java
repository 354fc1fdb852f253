package org.ralnorex.adapbig.base.commons;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Set;

import org.apache.commons.cli.Options;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ralnorex.adapbig.base.Exceptions.CmdLineException;
import org.ralnorex.adapbig.base.Exceptions.EmptyFeatureListException;
import org.ralnorex.adapbig.base.GoogleAnalyticsTracker;
import org.ralnorex.adapbig.base.ResourceFile;
import org.ralnorex.adapbig.base.commandline.CmdLineHandler;
import org.ralnorex.adapbig.base.parameters.Parameter;
import org.ralnorex.adapbig.base.utils.FileUtils;
import org.ralnorex.adapbig.base.utils.XMLUtils;
import org.reflections.Reflections;

/**
 * Abstract Module Class that will be extended for all the classes.
 * Provides LOGGER, Command line Handler, Logic for XML Settings.
 */
public abstract class Module {
	

	 /**
	 * Constant <code>LOGGER</code>
	 */
	private static final Logger LOGGER = LogManager.getLogger(Module.class);

	public static final Set<Class<? extends Module>> IMPLEMENTING_CLASSES = new Reflections("org.ralnorex.adapbig").getSubTypesOf(Module.class);

    /**
     * <p>Constructor for Modules.</p>
     *
     * @param args an array of {@link java.lang.String} objects.
     * @param options a {@link org.apache.commons.cli.Options} object.
     */
    public Module(String[] args, Options options) {
        cmdLineHandler = new CmdLineHandler(options);
        cmdLineHandler.parseArguments(args);

        File settingsFile = cmdLineHandler.getPathToProject().resolve(ResourceFile.Type.SETTINGS.getFilename()).toFile();
        // The universal values of the settings file are loaded first, for the parameters that use them
        XMLUtils.loadModuleParameters(settingsFile, XMLUtils.UNIVERSAL_TAG);
        this.settings = XMLUtils.loadModuleParameters(settingsFile, this.getClass().getName());
    }
	
	/**
	 * <p>Constructor for Modules.</p>
	 *
	 * @param args an array of {@link java.lang.String} objects.
	 */
	public Module(String[] args) {
		this (args, null);
	}
	
	/*XMLSettings*/
    private final List<Parameter<?>> settings;

    protected final CmdLineHandler cmdLineHandler;

    private double progress;

    /**
     * <p>findParameter.</p>
     *
     * @param defaultParameter a T object.
     * @param <T> a T object.
     * @return a T object.
     * @throws java.lang.IllegalArgumentException if any.
     */
    public <T extends Parameter<?>> T findParameter(T defaultParameter) throws IllegalArgumentException {
        for (Parameter<?> xmlParameter : settings) {
            if (xmlParameter.getTag().equalsIgnoreCase(defaultParameter.getTag())) {
                return (T) xmlParameter;
            }
        }
        return defaultParameter;
    }

    /**
     * Returns object name
     *
     * @return a {@link java.lang.String} object.
     */
    public String getName() {
        return this.getClass().getSimpleName();
    }

    // Cancel module
    private boolean cancelled = false;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * main for all the modules.
     */
    public void safeRun() {
        if (isCancelled()) {
            LOGGER.info(String.format("===== %s is cancelled =====", getClass().getSimpleName()));
            return;
        }

        String hostName;
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            hostName = "UNKNOWN";
        }

        // Google Analytics
        GoogleAnalyticsTracker.trackEvent("Start_" + getClass().getSimpleName(), 0);
        long startModuleTime = System.currentTimeMillis();

        LOGGER.info(String.format("===== Starting %s =====", getClass().getSimpleName()));
        LOGGER.info(String.format("Version of ADAP Big is %s", FileUtils.getADAPBIGVersion()));
        LOGGER.info(String.format("Host Name is %s, %d CPUs, %.3fGB Memory, Process ID is %d",
                hostName, Runtime.getRuntime().availableProcessors(), Runtime.getRuntime().totalMemory() / (1024.0 * 1024 * 1024), ProcessHandle.current().pid()));
        LOGGER.info(String.format("Command line Arguments are %s", String.join(" ", cmdLineHandler.getCommandLineArguments())));

        if (settings.size() > 0) {
            StringBuffer settingsSB = new StringBuffer();
            settings.forEach(x -> settingsSB.append(x.getTag() + "=" + x.getValue() + ", "));
            LOGGER.info("Settings for the module are " + settingsSB.toString());
        } else {
            LOGGER.info("No Settings");
        }
        try {
            progress = 0.0;
            run();
            progress = 1.0;
        } catch (CmdLineException e) {
            System.out.println(e.getMessage());
            cmdLineHandler.printHelp();
        } catch (EmptyFeatureListException e) {
            LOGGER.info(e + String.format("One or More FeatureLists are Empty, Skipping %s. ", getClass().getSimpleName()));
        } catch (Exception e) {
            // Google Analytics
            GoogleAnalyticsTracker.trackEvent("Exception", 0);

            LOGGER.error("Unknown error: " + e.getMessage(), e);

            throw new IllegalStateException("Unknown error: " + e.getMessage(), e);
        }

        // Google Analytics
        GoogleAnalyticsTracker.trackEvent("End_" + getClass().getSimpleName(), System.currentTimeMillis() - startModuleTime);
        LOGGER.info(String.format("===== %s is finished =====", getClass().getSimpleName()));
    }

    protected abstract void run();

    /**
     * Returns progress
     *
     * @return double for progress
     */
    public double getProgress() {
        return progress;
    }
}
