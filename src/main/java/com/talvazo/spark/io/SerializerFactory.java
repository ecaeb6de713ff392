package com.talvazo.spark.io;

import com.caucho.hessian.io.Deserializer;
import com.caucho.hessian.io.HessianProtocolException;
import com.talvazo.spark.io.security.SerializerChecker;

import java.io.IOException;
import java.util.Map;

/**
 * Hessian serializer factory of the Spark protocol.
 * <p>
 * Every class name read from a stream is checked by {@link SerializerChecker} before it is
 * loaded; Hessian reads an object of a refused class into a HashMap instead. With
 * serializeCollectionProperty on, a Map subclass outside java.* carries its own fields around its
 * entries ({@link MapSerializer}, {@link MapDeserializer}); both ends need the same setting.
 */
public class SerializerFactory extends com.caucho.hessian.io.SerializerFactory {

    private final MapSerializer mapSerializer = new MapSerializer();

    private boolean serializeCollectionProperty;

    public void setSerializeCollectionProperty(boolean serializeCollectionProperty) {
        this.serializeCollectionProperty = serializeCollectionProperty;
    }

    @Override
    public void setSendCollectionType(boolean isSendType) {
        super.setSendCollectionType(isSendType);
        // This serializer is a separate instance, so the collection-type setting has to be passed
        // on to it as well.
        mapSerializer.setSendJavaType(isSendType);
    }

    @Override
    public com.caucho.hessian.io.Serializer getSerializer(Class cl) throws HessianProtocolException {
        com.caucho.hessian.io.Serializer serializer = super.getSerializer(cl);

        // The map serializer replaces only Hessian's own map serializer; a map class with any
        // other serializer keeps it.
        if (serializeCollectionProperty && isCustomMap(cl)
            && serializer instanceof com.caucho.hessian.io.MapSerializer) {
            return mapSerializer;
        }

        return serializer;
    }

    @Override
    public Deserializer getDeserializer(Class cl) throws HessianProtocolException {
        // Custom maps are always read by MapDeserializer, and the switch only decides whether
        // fields come first, so the setting must match the writer's.
        if (isCustomMap(cl)) {
            MapDeserializer deserializer = new MapDeserializer(cl);
            deserializer.setSerializeProperty(serializeCollectionProperty);
            return deserializer;
        }

        return super.getDeserializer(cl);
    }

    @Override
    public Class<?> loadSerializedClass(String className) throws ClassNotFoundException {
        try {
            // The check runs before super loads the class, so a refused name never reaches the
            // class loader.
            SerializerChecker.allow(className);
        } catch (IOException e) {
            // A refused class is reported as missing, which is what makes Hessian fall back to a
            // HashMap.
            throw new ClassNotFoundException(e.getMessage(), e);
        }

        return super.loadSerializedClass(className);
    }

    private static boolean isCustomMap(Class<?> cl) {
        // Interfaces are left out because no instance can be built for them, and java.* maps stay
        // with Hessian's own code.
        return cl != null && Map.class.isAssignableFrom(cl) && !cl.isInterface()
            && !cl.getName().startsWith("java.");
    }
}
