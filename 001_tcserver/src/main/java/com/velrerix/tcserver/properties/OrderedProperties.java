package com.velrerix.tcserver.properties;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Properties;

/**
 * Properties whose keys enumerate in the order they were loaded from the file.
 */
public class OrderedProperties extends Properties {

    private static final long serialVersionUID = 1L;

    private final LinkedHashSet<Object> order = new LinkedHashSet<Object>();

    @Override
    public synchronized Object put(Object key, Object value) {
        // Properties.load calls put once per entry, so the set keeps file order; a key loaded
        // again keeps the position of its first occurrence.
        order.add(key);
        return super.put(key, value);
    }

    @Override
    public synchronized Enumeration<Object> keys() {
        return Collections.enumeration(order);
    }

}
