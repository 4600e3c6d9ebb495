/*
 * Gson factory that wraps only String adapters. Writing goes to the adapter Gson would otherwise
 * use. Reading turns a JSON null into an empty string. It takes effect once registered on a
 * GsonBuilder with registerTypeAdapterFactory.
 */
package com.app.devlib.util;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads a JSON null into a String field as "".
 */
public class GsonTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Returning null tells Gson this factory doesn't handle the type, so Gson asks the next
        // factory.
        if (type.getRawType() != String.class) {
            return null;
        }
        // getDelegateAdapter skips this factory, so the wrapper can't end up calling itself.
        TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                delegate.write(out, value);
            }

            @Override
            public T read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    // The null token has to be consumed here, or the reader would be left on it
                    // for the next read.
                    in.nextNull();
                    // The cast holds because this adapter is only created for String.
                    return (T) "";
                }
                return delegate.read(in);
            }
        };
    }
}
