/*
 * Writes a remote object as a HessianRemote that carries only its Hessian type and URL, so the
 * receiver gets a reference rather than the object's state.
 */
package com.talvazo.spark.io;

import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.AbstractSerializer;
import com.caucho.hessian.io.HessianRemote;
import com.caucho.hessian.io.HessianRemoteObject;

import java.io.IOException;

/**
 * Serializing a distributed object.
 */
public class RemoteSerializer extends AbstractSerializer {

    public void writeObject(Object obj, AbstractHessianOutput out)
            throws IOException {
        // Any object that is not a HessianRemoteObject fails here with ClassCastException.
        HessianRemoteObject remote = (HessianRemoteObject) obj;

        out.writeObject(new HessianRemote(remote.getHessianType(), remote.getHessianURL()));
    }
}
