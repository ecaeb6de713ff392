/*
 * Round-trips one response through each of the SPARK and JAVA marshallers, then checks both the
 * frame header and what the unmarshaller rebuilds. The response holds one Item instance at two
 * list positions, so the check also covers object identity. The body is read from an offset slice
 * of a larger array.
 */
package com.talvazo.ejb.spark.tcp.marshal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.talvazo.ejb.spark.SerializationType;
import com.talvazo.ejb.spark.tcp.InvocationResponse;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * SPARK and JAVA round trips of a response frame through the marshallers SparkMarshallerFactory
 * gives the server and the unmarshallers it gives the reader.
 */
public class MarshallerTest {

    public static class Item implements Serializable {
        String name;
        Date when;
        Item(String name, Date when) {
            this.name = name;
            this.when = when;
        }
    }

    private static InvocationResponse response() {
        Item item = new Item("a", new Date(1000L));
        // The same item twice and then a Long, so both identity and the boxed type are checked.
        List<Object> result = new ArrayList<Object>(Arrays.asList(item, item, 42L));
        InvocationResponse response = new InvocationResponse();
        response.setResponseCode(7);
        response.setResult(result);
        return response;
    }

    /**
     * The header is 14 bytes: "Spark" in bytes 0 to 4, the request id at 6 and the body length at
     * 10; byte 5 is not checked.
     */
    private static void check(ByteBuffer frame, int bodyLength) {
        assertEquals(0, frame.position());
        assertEquals(14 + bodyLength, frame.limit());
        assertEquals("Spark", new String(frame.array(), 0, 5));
        assertEquals(9, frame.getInt(6));
        assertEquals(bodyLength, frame.getInt(10));
    }

    private static void check(Object read) {
        InvocationResponse response = (InvocationResponse) read;
        List<?> result = (List<?>) response.getResult();
        assertEquals(7, response.getResponseCode());
        // assertSame, not assertEquals: both positions must hold one object after reading.
        assertSame(result.get(0), result.get(1));
        assertEquals("a", ((Item) result.get(0)).name);
        assertEquals(1000L, ((Item) result.get(0)).when.getTime());
        assertEquals(42L, result.get(2));
    }

    @Test
    public void sparkAndJavaRoundTripsFromOffsetBuffers() throws Exception {
        for (SerializationType type : new SerializationType[] {SerializationType.SPARK, SerializationType.JAVA}) {
            Marshaller marshaller = SparkMarshallerFactory.getMarshaller(type, false);
            // Request id 9 goes into a 16-byte buffer, only 2 bytes past the header, so the test
            // checks the buffer returned rather than the one passed in.
            ByteBuffer frame = marshaller.marshalResponse(9, response(), ByteBuffer.allocate(16));
            // The body length is taken from the limit, so this checks the header against the
            // frame's own size.
            check(frame, frame.limit() - 14);

            // the body as the server sees it: a slice of a larger array, positioned past the header
            byte[] padded = new byte[frame.limit() + 10];
            // The frame sits at offset 3 of an array 10 bytes longer; for a frame with limit 100
            // that is bytes 3 to 102 of 110.
            System.arraycopy(frame.array(), 0, padded, 3, frame.limit());
            // slice puts index 0 of body at array index 3, so an unmarshaller that reads the
            // backing array must add arrayOffset; position 14 then skips the header.
            ByteBuffer body = ByteBuffer.wrap(padded, 3, frame.limit()).slice();
            body.position(14);
            check(SparkMarshallerFactory.getUnMarshaller(type).unmarshal(body));
        }
    }
}
