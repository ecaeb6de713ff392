package com.talvazo.ejb.spark.http;

import com.talvazo.spark.io.AbstractSparkOutput;
import com.talvazo.spark.io.SparkFactory;
import com.talvazo.spark.io.SparkInputFactory;
import com.talvazo.spark.io.SparkInputFactory.HeaderType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SparkEjbExceptionSkeleton {
	
	
	private SparkInputFactory inputFactory = new SparkInputFactory();
    private SparkFactory sparkFactory = new SparkFactory();
	
    /**
     * Writes t as a Spark 2 fault; the input stream is not read.
     */
    public void _service(InputStream is, OutputStream os, Throwable t) throws IOException {
    	AbstractSparkOutput out = createOutput(os, HeaderType.SPARK_2);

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
	 * CALL_1_REPLY_1 gets a version 1 output; the other two known types get a Spark 2 output.
	 */
	private AbstractSparkOutput createOutput(OutputStream os, HeaderType header) {
        AbstractSparkOutput out;

        switch (header) {
        case CALL_1_REPLY_1:
            out = sparkFactory.createSparkOutput(os);
            
            break;
            
        case CALL_1_REPLY_2:
            out = sparkFactory.createSpark2Output(os);
        	break;

        case SPARK_2:
            out = sparkFactory.createSpark2Output(os);
        	break;

        default:
            throw new IllegalStateException(header + " is an unknown Spark call");
        }
        return out;
	}
}
