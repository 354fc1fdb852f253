/*
 * Keeps a flat string-to-string map as JSON in a dotfile in the user's home directory, and builds
 * the Log4j setup the program logs through. readConfiguration returns an empty map when the file
 * is missing or unreadable. saveConfiguration turns write failures into IllegalStateException.
 * addConfiguration chains the two into one read-modify-write of the whole file.
 * configuringTheLog4j replaces the active logging configuration with console, text-area and
 * rolling home-directory appenders, plus an optional project log file.
 */
package org.ralnorex.adapbig.base;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

/**
 * Class which will help to store and retrieve data from "~/.adap-big.conf" file.
 */
public class Configuration {

    private final static String CONFIGURATION_FILENAME = ".adap-big.conf";
    private final static Gson gson = new Gson();
    private final static String FILE_LOG_PATTERN = "%d{yyyy-MM-dd HH:mm:ss} PID%pid{?} [%t] %level %msg%n";
    private final static String CONSOLE_LOG_PATTERN = "%d{yyyy-MM-dd HH:mm:ss} PID%pid{?} %style{[%t]}{magenta} %highlight{%level}{FATAL=bg_red, ERROR=red, WARN=yellow, INFO=green, DEBUG=blue} %msg%n";

    public static Map<String, String> readConfiguration() {
        try (Reader reader = new FileReader(getConfigurationFile())) {
            // Parsing into the raw Map.class gives no type checking, so a non-string JSON value
            // arrives as whatever Gson maps it to. Gson returns null for an empty file, which is
            // why the null check falls back to an empty map. Malformed JSON raises Gson's
            // unchecked exception, which this IOException handler does not catch.
            Map<String, String> configuration = gson.fromJson(reader, Map.class);
            return configuration != null ? configuration : new HashMap<>();
        } catch (IOException e) {
            // A missing file raises FileNotFoundException, an IOException, and lands here. The
            // mutable HashMap lets addConfiguration put into it and create the file on save.
            return new HashMap<>();
        }
    }

    public static void saveConfiguration(Map<String, String> configuration) {
        // FileWriter truncates the existing file, so the map passed in replaces the whole stored
        // configuration rather than merging with it.
        try (Writer writer = new FileWriter(getConfigurationFile())) {
            gson.toJson(configuration, writer);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot save to the configuration file:" + e.getMessage(), e);
        }
    }

    /**
     * Each call rereads and rewrites the entire file. An existing key is overwritten and all other
     * stored keys are kept.
     */
    public static void addConfiguration(String key, String value) {
        Map<String, String> configuration = readConfiguration();
        configuration.put(key, value);
        saveConfiguration(configuration);
    }

    private static File getConfigurationFile() {
        return Paths.get(System.getProperty("user.home")).resolve(CONFIGURATION_FILENAME).toFile();
    }

    /**
     * Builds a fresh configuration and hands it to Configurator.reconfigure, so appenders from any
     * earlier call are dropped. Calling again with a project path is how the per-project log is
     * added or moved. The root level is INFO, so DEBUG messages reach none of the appenders.
     */
    public static void configuringTheLog4j(String projectPath) {
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        RootLoggerComponentBuilder rootLogger = builder.newRootLogger(Level.INFO);

        builder.setStatusLevel(Level.INFO);
        builder.setConfigurationName("DefaultFileLogger");

        AppenderComponentBuilder consoleBuilder = builder.newAppender("ConsoleLogger", "CONSOLE")
                .addAttribute("target", ConsoleAppender.Target.SYSTEM_OUT)
                .add(builder.newLayout("PatternLayout").addAttribute("pattern", CONSOLE_LOG_PATTERN));
        builder.add(consoleBuilder);
        rootLogger.add(builder.newAppenderRef("ConsoleLogger"));

        // Same plain pattern as the file logs, without the console's colour and highlight codes.
        AppenderComponentBuilder javaFXLoggerBuilder = builder.newAppender("JavaFXLogger", "TextAreaAppender")
                .add(builder.newLayout("PatternLayout")
                        .addAttribute("pattern", FILE_LOG_PATTERN));
        builder.add(javaFXLoggerBuilder);
        rootLogger.add(builder.newAppenderRef("JavaFXLogger"));

        // Rolls when the file passes 10 MB or when the daily date in filePattern changes. %i
        // numbers several rollovers on the same day. Archives are gzipped into one folder per
        // year-month.
        AppenderComponentBuilder homeLoggerBuilder = builder.newAppender("HomeLogger", "RollingFile")
                .addAttribute("fileName", "${sys:user.home}/.adap-big/logs/adap-big.log")
                .addAttribute("filePattern", "${sys:user.home}/.adap-big/logs/${date:yyyy-MM}/adap-big-%d{MM-dd-yyyy}-%i.log.gz")
                .add(builder.newLayout("PatternLayout")
                        .addAttribute("pattern", FILE_LOG_PATTERN))
                .addComponent(builder.newComponent("Policies")
                        .addComponent(builder.newComponent("SizeBasedTriggeringPolicy").addAttribute("size", "10 MB"))
                        .addComponent(builder.newComponent("TimeBasedTriggeringPolicy")));
        builder.add(homeLoggerBuilder);
        rootLogger.add(builder.newAppenderRef("HomeLogger"));

        // With a null project path only the console, text-area and home appenders are attached.
        if(projectPath != null) {
            AppenderComponentBuilder projectLoggerBuilder = builder.newAppender("ProjectLogger", "File")
                    .addAttribute("fileName", projectPath + "/adap-big.log")
                    .add(builder.newLayout("PatternLayout")
                            .addAttribute("pattern", FILE_LOG_PATTERN));
            builder.add(projectLoggerBuilder);
            rootLogger.add(builder.newAppenderRef("ProjectLogger"));
        }

        // Added last, after every appender ref is attached, so the built root logger carries all
        // of them.
        builder.add(rootLogger);
        Configurator.reconfigure(builder.build());
    }

}
