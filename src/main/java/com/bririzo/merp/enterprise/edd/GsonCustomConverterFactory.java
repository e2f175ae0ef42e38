/*
 * Turns Retrofit response bodies into the requested type. responseBodyConverter looks up the Gson
 * adapter for the type, and each reply is read whole as text. firstJsonChar finds where the JSON
 * begins, and the adapter parses from there.
 */
package com.bririzo.merp.enterprise.edd;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Reads licence-server replies with a lenient Gson. Text the server prints before the JSON body
 * (a byte-order mark, whitespace or warnings) is skipped; a reply without any JSON fails the call
 * with an IOException.
 */
public final class GsonCustomConverterFactory extends Converter.Factory {
    private final Gson mGson;

    private GsonCustomConverterFactory(Gson gson) {
        mGson = gson;
    }

    public static GsonCustomConverterFactory create() {
        return new GsonCustomConverterFactory(new GsonBuilder().setLenient().create());
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // The adapter is looked up once per converter and reused for every reply of this type.
        final TypeAdapter<?> adapter = mGson.getAdapter(TypeToken.get(type));
        return (Converter<ResponseBody, Object>) body -> {
            try {
                // Reads the whole body into memory, so a prefix can be searched before parsing
                // starts.
                String content = body.string();
                int start = firstJsonChar(content);
                if (start < 0) {
                    throw new IOException("The licence server did not answer with JSON");
                }
                JsonReader reader = mGson.newJsonReader(new StringReader(content.substring(start)));
                reader.setLenient(true);
                return adapter.read(reader);
            } finally {
                // Runs even when no JSON is found or parsing throws, so the body is always
                // released.
                body.close();
            }
        };
    }

    /**
     * Index of the first '{' or '[' in content, or -1; for "ok {" it returns 3.
     */
    private static int firstJsonChar(String content) {
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            if (c == '{' || c == '[') {
                return i;
            }
        }
        return -1;
    }
}
