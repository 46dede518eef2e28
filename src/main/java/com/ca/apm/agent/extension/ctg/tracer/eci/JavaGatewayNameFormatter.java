package com.ca.apm.agent.extension.ctg.tracer.eci;

import com.wily.introscope.agent.trace.InvocationData;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the properties of a gateway flow's request (parameter 0) into a map kept on the
 * InvocationData, so that what one caller puts in it the next one sees.
 */
final class JavaGatewayNameFormatter {
    static final Integer RequestCode_ECI = Integer.valueOf(1);

    private static final String PROPERTIES_KEY = "CTG Request Properties";
    private static final String ECI_REQUEST_CLASS = "com.ibm.ctg.client.ECIRequest";
    private static final String CHANNEL_CLASS = "com.ibm.ctg.client.Channel";

    /** Map key and the public request field it is read from, where the request has it. */
    private static final String[][] FIELD_PROPERTIES = {
        {"CTG Server Name", "Server"},
        {"Program Name", "Program"},
        {"Transaction Name", "Transid"},
        {"CTG Extend Mode", "Extend_Mode"},
        {"User ID", "Userid"},
        {"Commarea", "Commarea"},
        {"channel", "channel"}
    };

    private JavaGatewayNameFormatter() {}

    static Map<String, Object> getPropertiesHashMap(InvocationData data) {
        @SuppressWarnings("unchecked")
        Map<String, Object> properties = (Map<String, Object>) data.get(PROPERTIES_KEY);
        if (properties != null) {
            return properties;
        }
        Object request = data.getInvocationParameterAsObject(0);
        if (request == null) {
            return null;
        }
        properties = new HashMap<String, Object>();
        Class<?> requestClass = request.getClass();
        properties.put("CTG Request Class", requestClass.getName());
        properties.put("CTG Request Type", requestClass.getSimpleName());
        for (Class<?> c = requestClass; c != null; c = c.getSuperclass()) {
            if (c.getName().equals(ECI_REQUEST_CLASS)) {
                properties.put("CTG Code Type", RequestCode_ECI);
            }
        }
        for (String[] property : FIELD_PROPERTIES) {
            try {
                Field field = requestClass.getField(property[1]);
                Object value = field.get(request);
                // The commarea and the channel are kept as objects, the rest as text.
                boolean keepObject = value == null || value instanceof byte[] || property[1].equals("channel");
                properties.put(property[0], keepObject ? value : value.toString());
            } catch (Exception e) {
                // this request does not carry it
            }
        }
        data.put(PROPERTIES_KEY, properties);
        return properties;
    }

    /**
     * The Channel(String) constructor of the gateway library the request came from.
     */
    static Constructor<?> loadChannelConstructor(Object request) throws Exception {
        Class<?> channelClass = Class.forName(CHANNEL_CLASS, true, request.getClass().getClassLoader());
        return channelClass.getConstructor(String.class);
    }
}
