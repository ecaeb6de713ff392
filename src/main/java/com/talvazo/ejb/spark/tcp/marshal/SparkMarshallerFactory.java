/*
 * Picks and configures serializers for a SerializationType: JAVA gives the JDK classes, and SPARK
 * or any other value gives the Hessian classes. For marshallers, isClient chooses the helper: the
 * proxy replacer or proxy serializer factory on the client side, the EJB object ones on the server
 * side.
 */
package com.talvazo.ejb.spark.tcp.marshal;

import com.talvazo.ejb.spark.EjbObjectSerializerFactory;
import com.talvazo.ejb.spark.SerializationType;
import com.talvazo.ejb.spark.SparkProxySerializerFactory;

public class SparkMarshallerFactory
{
    /**
     * Each call returns a new marshaller; a null type throws NullPointerException from the switch.
     */
    public static Marshaller getMarshaller(SerializationType type, boolean isClient) {
        Marshaller marshaller = null;

        switch (type) {
            case JAVA: // Public JDK marshaller
                marshaller = new SparkJavaMarshaller();
                if (isClient) {
                    marshaller.setSerializationHelper(SparkProxySerializeReplacer.getInstance());
                } else {
                    marshaller.setSerializationHelper(EjbObjectSerializeReplacer.getInstance());
                }
                break;
            case SPARK: // Special Spark marshaller
                marshaller = new Spark2Marshaller();
                if (isClient) {
                    marshaller.setSerializationHelper(SparkProxySerializerFactory.getInstance());
                } else {
                    marshaller.setSerializationHelper(EjbObjectSerializerFactory.getInstance());
                }
                break;

            default:
                marshaller = new Spark2Marshaller();
                if (isClient) {
                    marshaller.setSerializationHelper(SparkProxySerializerFactory.getInstance());
                } else {
                    marshaller.setSerializationHelper(EjbObjectSerializerFactory.getInstance());
                }
                break;
        }

        return marshaller;
    }

    /**
     * There is no client/server choice here, so the Hessian unmarshaller always uses the EJB
     * object serializer factory.
     */
    public static UnMarshaller getUnMarshaller(SerializationType type) {
        switch (type) {
            case JAVA: // Public JDK unmarshaller
                return new SparkJavaUnMarshaller();

            case SPARK: // Special Spark unmarshaller
                return new Spark2UnMarshaller();

            default:
                return new Spark2UnMarshaller();
        }
    }
}
