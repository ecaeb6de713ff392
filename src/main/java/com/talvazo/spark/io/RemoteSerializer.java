package com.talvazo.spark.io;

import java.io.IOException;

/**
 * Serializing a distributed object.
 */
public class RemoteSerializer extends AbstractSerializer {

    public void writeObject(Object obj, AbstractSparkOutput out)
            throws IOException {
        SparkRemoteObject remote = (SparkRemoteObject) obj;

        out.writeObject(new SparkRemote(remote.getSparkType(), remote.getSparkURL()));
    }
}
