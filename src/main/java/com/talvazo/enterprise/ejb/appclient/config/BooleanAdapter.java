package com.talvazo.enterprise.ejb.appclient.config;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Reads "true", "yes", "on" and "1" (any case, surrounding blanks ignored) as true, anything else
 * as false.
 */
public class BooleanAdapter extends XmlAdapter<String, Boolean> {

    @Override
    public Boolean unmarshal(String value) {
        if (value == null) {
            // An absent value stays null, so callers can tell "not given" from false.
            return null;
        }
        String v = value.trim();
        // "1" needs no case test; "0", "no" and anything misspelled all read as false.
        return "true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v) || "on".equalsIgnoreCase(v) || "1".equals(v);
    }

    @Override
    public String marshal(Boolean value) {
        return value == null ? null : value.toString();
    }
}
