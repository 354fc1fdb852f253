/*
 * Checks that configuring logging sends a message to every appender, namely the text area, the
 * project log and the log under the user's home, and that configuration keys are kept. Both tests
 * write under user.home, so they change the home directory of whoever runs them. After each test
 * the text area is detached and log4j is reconfigured, so the logging setup does not carry over
 * into later tests.
 */
package org.ralnorex.adapbig.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationTest {

    @TempDir
    Path project;

    @AfterEach
    void resetLogging() {
        // Both steps undo what logsGoToEveryAppender changes, so later tests log with the default
        // configuration.
        TextAreaAppender.setTextArea(null);
        Configurator.reconfigure();
    }

    @Test
    void logsGoToEveryAppender() throws Exception {
        JTextArea textArea = new JTextArea();
        TextAreaAppender.setTextArea(textArea);
        Configuration.configuringTheLog4j(project.toString());

        Map<String, Appender> appenders = ((LoggerContext) LogManager.getContext(false)).getConfiguration().getAppenders();
        // Four appenders are expected; the list of their names is the failure message.
        assertEquals(4, appenders.size(), appenders.keySet().toString());
        assertInstanceOf(TextAreaAppender.class, appenders.get("JavaFXLogger"));

        LogManager.getLogger(ConfigurationTest.class).info("configured message");
        // An empty task on the event thread waits for the updates already queued there, so the
        // text area holds the message before it is read.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(textArea.getText().contains("INFO configured message"), textArea.getText());
        // The same message must reach the log in the project folder and the one in the user's
        // home.
        assertTrue(Files.readString(project.resolve("adap-big.log")).contains("configured message"));
        assertTrue(Files.readString(Path.of(System.getProperty("user.home"), ".adap-big", "logs", "adap-big.log"))
                .contains("configured message"));
    }

    @Test
    void settingsAreKeptInTheConfigurationFile() {
        Configuration.addConfiguration("TEST_KEY", "first");
        // A second write to the same key replaces the first value.
        Configuration.addConfiguration("TEST_KEY", "second");
        assertEquals("second", Configuration.readConfiguration().get("TEST_KEY"));
        assertTrue(Files.exists(Path.of(System.getProperty("user.home"), ".adap-big.conf")));
    }
}
