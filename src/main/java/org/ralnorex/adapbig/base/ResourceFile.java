/*
 * Names bundled workflow and settings XML files: each constant copies a classpath resource to a
 * temporary file when the class initializes and keeps that file with a display name and a Type.
 * copyToDirectory places the file into a project folder under the fixed name of its Type, and
 * valueOf finds a constant by its field name.
 */
package org.ralnorex.adapbig.base;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nullable;

public class ResourceFile {

    public static final ResourceFile GC_MS_WORKFLOW = new ResourceFile("GC-MS", Type.WORKFLOW,
            "gc-ms_workflow.xml");

    public static final ResourceFile LC_MSMS_WORKFLOW = new ResourceFile("LC-MS (/MS)", Type.WORKFLOW,
            "lc-msms_workflow.xml");

    public static final ResourceFile DEFAULT_SETTINGS = new ResourceFile("High-Res settings", Type.SETTINGS,
            "default_settings.xml");

    public static final ResourceFile UNIT_MASS_SETTINGS = new ResourceFile("Low-Res settings", Type.SETTINGS,
            "unit_mass_settings.xml");

    public static final ResourceFile NEW_LC_MSMS_WORKFLOW = new ResourceFile("Multi-batch LC-MS (/MS)", Type.WORKFLOW,
            "newLCMS_workflow.xml");

    private final String name;
    private final Type type;
    private final File file;

    public ResourceFile(String name, Type type, String resourceName) {
        // The resource is copied at once, so an I/O failure while building a constant surfaces as
        // IllegalStateException.
        this(name, type, createTemporaryFile(resourceName));
    }

    public ResourceFile(String name, Type type, File file) {
        this.name = name;
        this.type = type;
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public File getFile() {
        return file;
    }

    public void copyToDirectory(Path pathToFolder) {
        try {
            // The target name comes from the type, e.g. a WORKFLOW file goes to
            // pathToFolder/workflow.xml; without copy options Files.copy fails if that file
            // exists, which surfaces here as IllegalStateException.
            Files.copy(file.toPath(), pathToFolder.resolve(type.getFilename()));
        }
        catch (IOException e) {
            throw new IllegalStateException("Cannot copy to directory: " + e.getMessage(), e);
        }
    }

    private static File createTemporaryFile(String resourceName) {
        final File file;
        // The resource name has no leading slash, so it is looked up relative to this class's
        // package.
        try (final InputStream inputStream = ResourceFile.class.getResourceAsStream(resourceName);
             final FileOutputStream outputStream =
                     new FileOutputStream(file = Files.createTempFile("adap_big_resource_", resourceName).toFile())) {
            inputStream.transferTo(outputStream);
        }
        catch (IOException e) {
            throw new IllegalStateException("Cannot create a temporary file: " + e.getMessage(), e);
        }
        return file;
    }

    public enum Type {
        WORKFLOW("workflow.xml"),
        SETTINGS("settings.xml");

        private final String filename;

        Type(String filename) {
            this.filename = filename;
        }

        public String getFilename() {
            return filename;
        }
    }

    @Nullable
    public static ResourceFile valueOf(String name) {
        for (Field field : ResourceFile.class.getDeclaredFields()) {
            // Matching is on the constant's field name, ignoring case, not on its display name:
            // "gc_ms_workflow" finds GC_MS_WORKFLOW, while "GC-MS" finds nothing and returns null.
            if (field.getType() == ResourceFile.class && field.getName().equalsIgnoreCase(name)) {
                try {
                    return (ResourceFile) field.get(null);
                }
                catch (IllegalAccessException e) {
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return this.getName();
    }
}
