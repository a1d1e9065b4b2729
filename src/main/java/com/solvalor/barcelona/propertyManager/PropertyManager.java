/*
 * Loads a JSON property file the first time it is needed and answers typed lookups for the Ref
 * enums, reading each kind from its own top-level object. Every lookup goes through value, which
 * throws when the entry is missing or null.
 */
package com.solvalor.barcelona.propertyManager;

import android.graphics.Color;
import android.graphics.Typeface;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * The paper's look and words, read once from res/raw/properties.json: one object per kind of
 * property, keyed by the constant names of the Ref enums.
 */
public final class PropertyManager {
    private static PropertyManager sharedInstance;

    private final JsonNode properties;

    private PropertyManager(JsonNode properties) {
        this.properties = properties;
    }

    /**
     * synchronized makes the first-time load happen once even when threads call in together; later
     * calls return the same instance.
     */
    public static synchronized PropertyManager sharedInstance() {
        if (sharedInstance == null) {
            try (InputStream in = BarcelonaApplication.getApplication().getResources().openRawResource(R.raw.properties)) {
                sharedInstance = new PropertyManager(new ObjectMapper().readTree(in));
            } catch (IOException e) {
                // A read failure becomes an unchecked exception and sharedInstance stays null, so
                // the next call tries to load again.
                throw new IllegalStateException("Unable to read R.raw.properties", e);
            }
        }
        return sharedInstance;
    }

    public Integer lookUpKey(ColorRef ref) {
        return Color.parseColor(value("colors", ref.name()).asText());
    }

    public Typeface lookUpKey(FontRef ref) {
        JsonNode font = value("fonts", ref.name());
        // A missing style defaults to normal, and any style name other than bold, italic or
        // bold_italic also gives NORMAL.
        return Typeface.create(font.path("family").asText(), styleFor(font.path("style").asText("normal")));
    }

    public Float lookUpKey(FontSizeRef ref) {
        // asDouble on text that is not a number gives 0, so a size written as big becomes 0.0f
        // instead of an error.
        return (float) value("fontSizes", ref.name()).asDouble();
    }

    public String lookUpKey(StringRef ref) {
        return value("strings", ref.name()).asText();
    }

    public Boolean lookUpKey(BoolRef ref) {
        return value("bools", ref.name()).asBoolean();
    }

    private JsonNode value(String kind, String key) {
        JsonNode node = properties.path(kind).path(key);
        if (node.isMissingNode() || node.isNull()) {
            throw new IllegalArgumentException("properties.json has no " + kind + " entry " + key);
        }
        return node;
    }

    private static int styleFor(String style) {
        switch (style) {
            case "bold":
                return Typeface.BOLD;
            case "italic":
                return Typeface.ITALIC;
            case "bold_italic":
                return Typeface.BOLD_ITALIC;
            default:
                return Typeface.NORMAL;
        }
    }
}
