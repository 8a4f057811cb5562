/*
 * Holds a label, which KefuAdapter displays, and a value, which KefuAdapter does not read.
 */
package com.melrolor.sdk.api.ui.adapter;

public class KefuItem {
	private String value;
    private String label;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
