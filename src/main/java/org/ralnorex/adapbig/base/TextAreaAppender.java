package org.ralnorex.adapbig.base;

import java.io.Serializable;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

/**
 * Log4j appender that writes each formatted event to the Swing text area handed to it. Events
 * logged while no text area is set are dropped.
 */
@Plugin(name = "TextAreaAppender", category = "Core", elementType = "appender", printObject = true)
public class TextAreaAppender extends AbstractAppender {

    private static volatile JTextArea textArea;

    protected TextAreaAppender(String name, Filter filter, Layout<? extends Serializable> layout) {
        super(name, filter, layout, true, Property.EMPTY_ARRAY);
    }

    @PluginFactory
    public static TextAreaAppender createAppender(@PluginAttribute("name") String name,
                                                  @PluginElement("Layout") Layout<? extends Serializable> layout,
                                                  @PluginElement("Filter") Filter filter) {
        return new TextAreaAppender(name, filter, layout);
    }

    public static void setTextArea(JTextArea textArea) {
        TextAreaAppender.textArea = textArea;
    }

    @Override
    public void append(LogEvent event) {
        JTextArea area = textArea;
        if (area != null) {
            String message = new String(getLayout().toByteArray(event));
            SwingUtilities.invokeLater(() -> area.append(message));
        }
    }
}
