/*
 * Hessian deserializer that resolves objects field by field as usual, then replaces an
 * IntraVmHandle with a Spark handle built around its proxy, so callers get a handle type tied to
 * the Spark client.
 */
package com.talvazo.ejb.spark;

import com.caucho.hessian.io.AbstractHessianInput;
import com.caucho.hessian.io.FieldDeserializer2Factory;
import com.caucho.hessian.io.UnsafeDeserializer;
import com.talvazo.ejb.spark.client.SparkEJBHomeHandle;
import com.talvazo.ejb.spark.client.SparkEJBHomeProxy;
import com.talvazo.ejb.spark.client.SparkEJBObjectHandle;
import com.talvazo.ejb.spark.client.SparkEJBObjectProxy;
import com.talvazo.enterprise.ejb.core.ivm.IntraVmHandle;

public class SparkEJBHandleDeserializer extends UnsafeDeserializer {

    public SparkEJBHandleDeserializer(Class<?> clazz) {
        super(clazz, FieldDeserializer2Factory.create());
    }

    @Override
    protected Object resolve(AbstractHessianInput in, Object obj) throws Exception {
        Object resolve = super.resolve(in, obj);
        if(resolve instanceof IntraVmHandle){
            return toHandle(((IntraVmHandle)resolve).getTheProxy());
        }
        return resolve;
    }

    /**
     * Home proxies become SparkEJBHomeHandle and object proxies SparkEJBObjectHandle; any other
     * proxy is returned bare, not wrapped in a handle.
     */
    private Object toHandle(Object theProxy) {
        if(theProxy instanceof SparkEJBHomeProxy){
            return new SparkEJBHomeHandle((SparkEJBHomeProxy)theProxy);
        }
        if(theProxy instanceof SparkEJBObjectProxy){
            return new SparkEJBObjectHandle((SparkEJBObjectProxy)theProxy);
        }
        return theProxy;
    }
}
