/*
 * Tests CodecManager through two codecs registered before each test. One, for Note, writes a
 * prefixed text and reads it back; the other, for Broken, always throws on encode and decode. The
 * tests pin down encoding, decoding and data type lookup for a known model, null for unknown types
 * and classes, and null instead of an exception when a codec fails.
 */
package com.syroren;

import com.syroren._internals.utility.CodecManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Codecs registered by type and class; an unknown type or class, or a codec that
 * throws, gives null.
 */
@RunWith(RobolectricTestRunner.class)
public class CodecManagerTest {

    static class Note {
        final String text;

        Note(String text) {
            this.text = text;
        }
    }

    static final class Broken {
    }

    /**
     * JUnit makes a new test instance per test, so each test gets a fresh manager and
     * registrations do not carry over.
     */
    private final CodecManager<String, String, Object> codecs = new CodecManager<>();

    @Before
    public void register() {
        codecs.register(new CodecManager.Codec<String, String, Object>() {
            @Override public String getDataType() { return "note"; }
            @Override public Class<? extends Object> getModelClass() { return Note.class; }
            // encode writes "note:" then the text, and decode drops that prefix: "note:hi" gives a
            // Note with text "hi".
            @Override public String encode(Object m) { return "note:" + ((Note) m).text; }
            @Override public Object decode(String v) { return new Note(v.substring("note:".length())); }
        });
        codecs.register(new CodecManager.Codec<String, String, Object>() {
            @Override public String getDataType() { return "broken"; }
            @Override public Class<? extends Object> getModelClass() { return Broken.class; }
            @Override public String encode(Object m) { throw new IllegalStateException("cannot encode"); }
            @Override public Object decode(String v) { throw new IllegalStateException("cannot decode"); }
        });
    }

    @Test
    public void registeredCodecEncodesAndDecodes() {
        Note note = new Note("hi");
        assertEquals("note", codecs.getDataType(note));
        assertEquals("note:hi", codecs.encode(note));
        assertEquals("hi", ((Note) codecs.decode("note", "note:hi")).text);
        // isNotExistCodec is false for a registered type and true for an unknown one.
        assertFalse(codecs.isNotExistCodec("note"));
    }

    @Test
    public void unknownTypeOrClassGivesNull() {
        assertNull(codecs.decode("other", "note:hi"));
        assertTrue(codecs.isNotExistCodec("other"));
        // A String model has no codec, so both encode and getDataType give null.
        assertNull(codecs.encode("a string"));
        assertNull(codecs.getDataType("a string"));
        // Lookup is by the exact class: a subclass of a registered model has no codec.
        assertNull(codecs.encode(new Note("special") { }));
    }

    @Test
    public void codecThatThrowsGivesNull() {
        assertNull(codecs.encode(new Broken()));
        assertNull(codecs.decode("broken", "x"));
    }
}
