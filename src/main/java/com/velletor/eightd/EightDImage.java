package com.velletor.eightd;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * An image attached to an 8D report. The path is the managed identifier given by
 * EightDImageStorage ("uuid.ext" or "ns/uuid.ext"). Equality is identity, because the window
 * keys a map by the image object.
 */
public class EightDImage {
    private final StringProperty path = new SimpleStringProperty(this, "path", "");

    public EightDImage() {
    }

    public EightDImage(String path) {
        setPath(path);
    }

    public String getPath() {
        return path.get();
    }

    public void setPath(String value) {
        path.set(value);
    }
}
