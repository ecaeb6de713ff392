/*
 * Round-trips a LinkedHashMap subclass through Hessian 2 with this package's SerializerFactory,
 * with serializeCollectionProperty on and off. With it on, the public fields come back alongside
 * the entries, including one inherited from Base and a reference back to the map itself, while the
 * transient field stays null. With it off only the entries survive. The same factory instance
 * writes and reads, so both ends share the setting.
 */
package com.talvazo.spark.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Arrays;

import org.junit.Test;

/**
 * The fields of a custom Map subclass travel around its entries when serializeCollectionProperty
 * is on at both ends.
 */
public class MapSerializerTest {

    public static class Base extends LinkedHashMap<String, Object> {
        public int count;
    }

    public static class Bag extends Base {
        public String label;
        public char mark;
        public Bag self;
        public transient String skipped;
    }

    /**
     * setSendCollectionType writes the concrete class, so the reader rebuilds a Bag rather than a
     * plain map.
     */
    private static Object roundTrip(Object value, boolean property) throws Exception {
        SerializerFactory factory = new SerializerFactory();
        factory.setSendCollectionType(true);
        factory.setSerializeCollectionProperty(property);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Hessian2Output out = new Hessian2Output(bytes);
        out.setSerializerFactory(factory);
        out.writeObject(value);
        out.close();

        Hessian2Input in = new Hessian2Input(new ByteArrayInputStream(bytes.toByteArray()));
        in.setSerializerFactory(factory);
        return in.readObject();
    }

    private static Bag bag() {
        Bag bag = new Bag();
        bag.count = 3;
        bag.label = "box";
        bag.mark = 'x';
        bag.self = bag;
        bag.skipped = "gone";
        bag.put("k", new HashMap<String, Object>());
        return bag;
    }

    @Test
    public void fieldsTravelAroundEntries() throws Exception {
        // A second list element follows the Bag, so the reader must stop exactly after its fields
        // and entries for "after" to be read intact.
        List<?> list = (List<?>) roundTrip(Arrays.asList(bag(), "after"), true);

        Bag read = (Bag) list.get(0);
        assertEquals(3, read.count);
        assertEquals("box", read.label);
        assertEquals('x', read.mark);
        // self refers to the map itself, so it must resolve to the very object read back.
        assertSame(read, read.self);
        assertNull(read.skipped);
        // An empty nested map as the single entry checks that entries still read correctly next to
        // the fields.
        assertEquals(new HashMap<String, Object>(), read.get("k"));
        assertEquals(1, read.size());
        assertEquals("after", list.get(1));
    }

    @Test
    public void withoutTheSwitchOnlyEntriesTravel() throws Exception {
        Bag read = (Bag) roundTrip(bag(), false);

        // The fields hold their defaults, 0 and null, since only the entry was written.
        assertEquals(0, read.count);
        assertNull(read.label);
        assertEquals(1, read.size());
    }
}
