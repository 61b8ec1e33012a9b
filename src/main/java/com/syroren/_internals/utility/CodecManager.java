/*
 * Keeps a registry of codecs, each converting between a model object and an encoded value labelled
 * by a data type. register files each codec under both its data type and its model class. encode
 * and getDataType then look a codec up by a model's runtime class, while decode looks one up by
 * the type tag. A lookup miss or a codec exception is logged and returned as null rather than
 * thrown. Both maps are concurrent, so registration and lookups may run on different threads.
 */
package com.syroren._internals.utility;

import com.syroren._internals.log.Log;
import com.syroren._internals.log.trace.Trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CodecManager<DataType,DataValue, Model> {


    public interface Codec<DataType, DataValue, Model> {

        DataType getDataType();

        Class<? extends Model> getModelClass();

        DataValue encode(Model m) throws Throwable;

        Model decode(DataValue v) throws Throwable;
    }

    private static final String TAG = "CodecManager";
    /**
     * Used by decode and isNotExistCodec. As a ConcurrentHashMap it rejects null keys, so a codec
     * reporting a null data type makes register throw NullPointerException.
     */
    private final Map<DataType, Codec<DataType, DataValue, Model>> type2codec;
    /**
     * Keyed by exact class, so an instance of a subclass of a registered model class finds no
     * codec.
     */
    private final Map<Class<? extends Model>, Codec<DataType, DataValue, Model>> clazz2codec;


    public CodecManager() {
        type2codec = new ConcurrentHashMap<>();
        clazz2codec = new ConcurrentHashMap<>();
    }

    /**
     * Each map keeps the last codec put for a key, so registering again replaces only the matching
     * entry. Two codecs that share a data type but differ in model class leave decode and encode
     * using different codecs.
     */
    public void register(Codec<DataType, DataValue, Model> codec) {
        DataType type = codec.getDataType();
        type2codec.put(type, codec);

        Class<? extends Model> clazz = codec.getModelClass();
        clazz2codec.put(clazz, codec);
    }


    public DataType getDataType(Model m) {
        // A null model throws NullPointerException here instead of taking the logged null path.
        Class<? extends Object> clazz = m.getClass();
        Codec<DataType, DataValue, Model> codec = clazz2codec.get(clazz);

        if (codec == null) {
            Log.e(TAG, Trace.method("getDataType")
                    .msg("codec is null")
                    .info("model", m)
                    .info("clazz", clazz)
                    .info("clazz2codec", clazz2codec)
            );
            return null;
        }

        try {
            return codec.getDataType();
        } catch (Throwable e) {
            Log.e(TAG, Trace.method("encode")
                    .msg("Exception")
                    .info("model", m)
                    .info("clazz", clazz)
                    .info("error", e.getMessage())
            );
            return null;
        }

    }

    public DataValue encode(Model m) {
        Class<? extends Model> clazz = (Class<? extends Model>) m.getClass();
        Codec<DataType, DataValue, Model> codec = clazz2codec.get(clazz);

        if (codec == null) {
            Log.e(TAG, Trace.method("encode")
                    .msg("codec is null")
                    .info("model", m)
                    .info("clazz", clazz)
                    .info("clazz2codec", clazz2codec)
            );
            return null;
        }

        try {
            return codec.encode(m);
        } catch (Throwable e) {
            Log.e(TAG, Trace.method("encode")
                    .msg("Exception")
                    .info("model", m)
                    .info("clazz", clazz)
                    .info("error", e.getMessage())
            );


            return null;
        }

    }


    public Model decode(DataType type, DataValue data) {
        // A null type makes the concurrent map throw NullPointerException instead of reaching the
        // logged null return.
        Codec<DataType, DataValue, Model> codec = type2codec.get(type);

        if (codec == null) {
            Log.e(TAG, Trace.method("decode")
                    .msg("codec is null")
                    .info("type", type)
                    .info("data", data)
                    .info("type2codec", type2codec.toString())
            );
            return null;
        }

        try {
            return codec.decode(data);
        } catch (Throwable e) {
            Log.e(TAG, Trace.method("decode")
                    .msg("Exception")
                    .info("type", type)
                    .info("data", data)
                    .info("error", e.getMessage())
            );
            return null;
        }


    }

    /**
     * Returns true when decode would fail its lookup for this type.
     */
    public boolean isNotExistCodec(DataType dataType) {
        return type2codec.get(dataType) == null;
    }
}
