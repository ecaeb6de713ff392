/*
 * Rebuilds a Map from Hessian input, creating the map type it was constructed for. readMap fills
 * the map from key/value pairs that end with an end marker, and readObject fills it from a list of
 * field names with one value each. For non-JDK map classes, readMap first reads the class's own
 * fields when serializeProperty is set, so the writer must have sent those fields before the
 * entries.
 */
package com.talvazo.spark.io;

import com.caucho.hessian.io.AbstractHessianInput;
import com.caucho.hessian.io.AbstractMapDeserializer;
import com.caucho.hessian.io.FieldDeserializer2;
import com.caucho.hessian.io.IOExceptionWrapper;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Deserializing a Map.
 */
public class MapDeserializer extends AbstractMapDeserializer {
    private Class<?> type;
    private Constructor<?> constructor;
    /**
     * Defaults to true; when false, readMap reads only the entries, so the setting has to match
     * what the writer produced or the stream falls out of step.
     */
    private boolean serializeProperty = true;

    public void setSerializeProperty(boolean serializeProperty) {
        this.serializeProperty = serializeProperty;
    }

    public boolean getSerializeProperty() {
        return serializeProperty;
    }

    public MapDeserializer(Class<?> type) {
        if (type == null)
            type = HashMap.class;

        this.type = type;

        // getConstructors returns only public constructors, so a map class whose no-argument
        // constructor is not public falls back to HashMap.
        Constructor<?>[] ctors = type.getConstructors();

        for (int i = 0; i < ctors.length; i++) {
            if (ctors[i].getParameterTypes().length == 0)
                constructor = ctors[i];
        }

        // Interfaces such as Map and SortedMap have no constructors, so they also land here, and
        // readMap and createMap then handle them by type before the constructor is used.
        if (constructor == null) {
            try {
                constructor = HashMap.class.getConstructor();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public Class<?> getType() {
        if (type != null)
            return type;
        else
            return HashMap.class;
    }

    public Object readMap(AbstractHessianInput in)
            throws IOException {
        Map map;
        if (type == null) {
            map = new HashMap<Object, Object>();
        } else if (type.equals(Map.class)) {
            map = new HashMap<Object, Object>();
        } else if (type.equals(SortedMap.class)) {
            map = new TreeMap<Object, Object>();
        } else {
            try {
                map = (Map) constructor.newInstance();
            } catch (Exception e) {
                throw new IOExceptionWrapper(e);
            }
        }

        // The map is registered before its contents are read, so entries that refer back to it
        // resolve to this same instance.
        in.addRef(map);
        if (serializeProperty) {
            deserializeFields(in, map);
        }

        // Each pair is read key first, then value; if a key repeats, the later value replaces the
        // earlier one.
        while (!in.isEnd()) {
            map.put(in.readObject(), in.readObject());
        }

        // Consumes the end marker that stopped the loop.
        in.readEnd();

        return map;
    }

    private void deserializeFields(AbstractHessianInput in, Map map)
            throws IOException {
        Class cl = map.getClass();
        // JDK map classes carry no extra fields to read
        if (cl.getName().startsWith("java.")) {
            return;
        }

        FieldDeserializer2Factory fieldDeserializer2Factory = FieldDeserializer2Factory.create();
        Field[] fields = UnsafeSerializer.introspectClassFields(cl);

        for (Field field : fields) {
            FieldDeserializer2 reader = fieldDeserializer2Factory.create(field);

            // When the factory returns no reader, the value is read and dropped so that later
            // fields stay aligned.
            if (reader != null) {
                reader.deserialize(in, map);
            } else {
                in.readObject();
            }
        }
    }

    public Object readObject(AbstractHessianInput in, Object[] fields)
            throws IOException {
        // fields must actually be a String array, otherwise this cast throws ClassCastException.
        String[] fieldNames = (String[]) fields;

        Map<Object, Object> map = createMap();

        // Registered before the values are read, as in readMap; no end marker is consumed here
        // because the number of values comes from the field names.
        in.addRef(map);

        for (int i = 0; i < fieldNames.length; i++) {
            String name = fieldNames[i];

            map.put(name, in.readObject());
        }

        return map;
    }

    private Map createMap()
            throws IOException {
        if (type == null) {
            return new HashMap<Object, Object>();
        } else if (type.equals(Map.class)) {
            return new HashMap<Object, Object>();
        } else if (type.equals(SortedMap.class)) {
            return new TreeMap<Object, Object>();
        } else {
            try {
                return (Map) constructor.newInstance();
            } catch (Exception e) {
                throw new IOExceptionWrapper(e);
            }
        }
    }
}
