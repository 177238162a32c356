package com.syledex.enums;

/**
 * Predefined decoder configs. Each key names one object in res/raw/templates.json.
 */
public enum SyledexConfigTemplate {
    QR("qr");

    private final String key;

    SyledexConfigTemplate(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
