package com.talvazo.spark.io;

import com.talvazo.ejb.spark.tcp.marshal.SerializeReplacer;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * JDK object output stream whose objects pass through a {@link SerializeReplacer} (for example to
 * swap EJB proxies for their resolvers) before they are written.
 */
public class SparkJDKObjectOutputStream extends ObjectOutputStream {

    private SerializeReplacer serializeReplacer;

    public SparkJDKObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }

    public void setSerializeReplacer(SerializeReplacer serializeReplacer) {
        this.serializeReplacer = serializeReplacer;
        // The JDK calls replaceObject only once this is enabled, so a null replacer turns
        // replacement off entirely.
        enableReplaceObject(serializeReplacer != null);
    }

    @Override
    protected Object replaceObject(Object obj) throws IOException {
        if (serializeReplacer == null) {
            return obj;
        }
        // What this returns is written in place of obj.
        return serializeReplacer.replace(obj);
    }
}
