/*
 * Maps an object to the one to serialize in its place.
 */
package com.talvazo.ejb.spark.tcp.marshal;

import java.io.IOException;

public interface SerializeReplacer
{
    Object replace(Object obj) throws IOException;
}
