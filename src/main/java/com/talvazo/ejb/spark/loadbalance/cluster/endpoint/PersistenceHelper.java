/*
 * Maps bean-style objects to and from javax.json values by reflection over properties that have
 * both a getter and a setter, recursing into nested beans. Strings, numbers and booleans map to
 * JSON scalars, and null maps to JSON null. buildInstanceMap reads a JSON object of name to member
 * into a map, buildMapJsonValue writes such a map back, and generateJsonString renders a value as
 * text. Reflection and introspection failures come out as IOException.
 */
package com.talvazo.ejb.spark.loadbalance.cluster.endpoint;

import com.talvazo.ejb.spark.loadbalance.LoadBalanceInfo;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonStructure;
import javax.json.JsonValue;
import javax.json.JsonWriter;

/**
 * Turns cluster members to and from JSON, for services.json and for the admin server's answers:
 * an object of instance name to member, each member an object of its bean properties, e.g.
 * <code>{"i1": {"instanceName": "i1", "weight": 100, "sparkConnectionInfo": {"host": "h",
 * "port": 4000}, "httpConnectionInfo": null}}</code>.
 */
public class PersistenceHelper {

    public Charset getCharset() {
        return StandardCharsets.UTF_8;
    }

    public JsonStructure parseJsonStructure(InputStream inputStream, Charset charset) {
        // Closing the JsonReader also closes the InputStreamReader and so the given stream;
        // malformed input fails in read with a javax.json parsing exception.
        try (JsonReader reader = Json.createReader(new InputStreamReader(inputStream, charset))) {
            return reader.read();
        }
    }

    /**
     * @return a mutable map of instance name to member, null when the JSON is not an object
     */
    public <T> Map<String, T> buildInstanceMap(JsonStructure jsonStructure, Class<T> type) throws IOException {
        if (!(jsonStructure instanceof JsonObject)) {
            return null;
        }
        // A LinkedHashMap keeps the members in the same key order as the JSON object.
        Map<String, T> result = new LinkedHashMap<String, T>();
        for (Map.Entry<String, JsonValue> entry : ((JsonObject) jsonStructure).entrySet()) {
            // A JSON null member maps its name to null rather than to an empty bean.
            result.put(entry.getKey(), type.cast(fromJson(entry.getValue(), type)));
        }
        return result;
    }

    public JsonValue buildMapJsonValue(Map<String, LoadBalanceInfo> infos) throws IOException {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        for (Map.Entry<String, LoadBalanceInfo> entry : infos.entrySet()) {
            builder.add(entry.getKey(), buildJsonValue(entry.getValue()));
        }
        return builder.build();
    }

    public JsonValue buildJsonValue(LoadBalanceInfo info) throws IOException {
        return toJson(info);
    }

    public String generateJsonString(JsonValue jsonValue) {
        // Scalars and JSON null are rendered through their toString; a Java null becomes the text
        // "null".
        if (!(jsonValue instanceof JsonStructure)) {
            return String.valueOf(jsonValue);
        }
        StringWriter out = new StringWriter();
        try (JsonWriter writer = Json.createWriter(out)) {
            writer.write((JsonStructure) jsonValue);
        }
        return out.toString();
    }

    private JsonValue toJson(Object value) throws IOException {
        if (value == null) {
            return JsonValue.NULL;
        }
        if (value instanceof String) {
            return Json.createValue((String) value);
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? JsonValue.TRUE : JsonValue.FALSE;
        }
        // Integral boxes become JSON integers. Every other Number, Byte and Float included, is
        // written through doubleValue.
        if (value instanceof Integer || value instanceof Long || value instanceof Short) {
            return Json.createValue(((Number) value).longValue());
        }
        if (value instanceof Number) {
            return Json.createValue(((Number) value).doubleValue());
        }
        // Anything else is treated as a bean and written as an object of its readable and writable
        // properties, recursing, so a nested bean property becomes a nested object.
        JsonObjectBuilder builder = Json.createObjectBuilder();
        try {
            for (PropertyDescriptor property : properties(value.getClass())) {
                builder.add(property.getName(), toJson(property.getReadMethod().invoke(value)));
            }
        } catch (ReflectiveOperationException ex) {
            throw new IOException("Cannot write " + value.getClass().getName() + " as JSON.", ex);
        }
        return builder.build();
    }

    private Object fromJson(JsonValue value, Class<?> type) throws IOException {
        // A missing key, where object.get returns null, and an explicit JSON null both give null,
        // so the property keeps its default value.
        if (value == null || value.getValueType() == JsonValue.ValueType.NULL) {
            return null;
        }
        if (type == String.class) {
            // A non-string JSON value for a String property is taken as its JSON text; for
            // example, the number 42 becomes "42".
            return value instanceof JsonString ? ((JsonString) value).getString() : value.toString();
        }
        if (type == int.class || type == Integer.class) {
            // The casts throw ClassCastException when the JSON type does not match, such as a
            // string given for an int property.
            return ((JsonNumber) value).intValue();
        }
        if (type == long.class || type == Long.class) {
            return ((JsonNumber) value).longValue();
        }
        if (type == short.class || type == Short.class) {
            return (short) ((JsonNumber) value).intValue();
        }
        if (type == double.class || type == Double.class) {
            return ((JsonNumber) value).doubleValue();
        }
        if (type == boolean.class || type == Boolean.class) {
            // Only JSON true reads as true; false, numbers and strings all read as false.
            return value.getValueType() == JsonValue.ValueType.TRUE;
        }
        // Any other type must arrive as a JSON object and must have a no-argument constructor that
        // reflection can call.
        JsonObject object = (JsonObject) value;
        try {
            Object bean = type.getDeclaredConstructor().newInstance();
            for (PropertyDescriptor property : properties(type)) {
                Object propertyValue = fromJson(object.get(property.getName()), property.getPropertyType());
                // Null values are skipped because invoking a primitive setter with null throws
                // IllegalArgumentException.
                if (propertyValue != null) {
                    property.getWriteMethod().invoke(bean, propertyValue);
                }
            }
            return bean;
        } catch (ReflectiveOperationException ex) {
            throw new IOException("Cannot read " + type.getName() + " from JSON.", ex);
        }
    }

    /**
     * The bean properties that have both a getter and a setter.
     */
    private PropertyDescriptor[] properties(Class<?> type) throws IOException {
        try {
            // Stopping introspection at Object.class leaves out getClass, so no "class" property
            // is written or read.
            PropertyDescriptor[] all = Introspector.getBeanInfo(type, Object.class).getPropertyDescriptors();
            // Dropping read-only and write-only properties means the same set of properties is
            // used in both directions, so what is written can be read back into the same type.
            return Arrays.stream(all)
                    .filter(p -> p.getReadMethod() != null && p.getWriteMethod() != null)
                    .toArray(PropertyDescriptor[]::new);
        } catch (IntrospectionException ex) {
            throw new IOException("Cannot inspect " + type.getName() + ".", ex);
        }
    }
}
