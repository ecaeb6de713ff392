package com.talvazo.ejb.spark.http;

import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.HessianFactory;
import com.caucho.hessian.io.HessianInputFactory;
import com.caucho.hessian.io.HessianInputFactory.HeaderType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SparkEjbExceptionSkeleton {
	
	
	private HessianInputFactory inputFactory = new HessianInputFactory();
    private HessianFactory hessianFactory = new HessianFactory();
	
    /**
     * Writes t as a Hessian 2 fault; the input stream is not read.
     */
    public void _service(InputStream is, OutputStream os, Throwable t) throws IOException {
    	AbstractHessianOutput out = createOutput(os, HeaderType.HESSIAN_2);

    	try {
    		// If getCanonicalName is null, as for anonymous classes, null is written as the fault
    		// type.
    		out.writeFault(t.getClass().getCanonicalName(), t.getMessage(), t);
    	
    		//flush and close the output
    		out.close();
    	}finally {
    		// close runs a second time here even after a normal return.
    		out.close();
    	}
    }
	
	/**
	 * CALL_1_REPLY_1 gets a version 1 output; the other two known types get a Hessian 2 output.
	 */
	private AbstractHessianOutput createOutput(OutputStream os, HeaderType header) {
        AbstractHessianOutput out;

        switch (header) {
        case CALL_1_REPLY_1:
            out = hessianFactory.createHessianOutput(os);
            
            break;
            
        case CALL_1_REPLY_2:
            out = hessianFactory.createHessian2Output(os);
        	break;

        case HESSIAN_2:
            out = hessianFactory.createHessian2Output(os);
        	break;

        default:
            throw new IllegalStateException(header + " is an unknown Spark call");
        }
        return out;
	}
}
