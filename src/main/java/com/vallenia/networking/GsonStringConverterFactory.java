package com.vallenia.networking;

import com.google.gson.Gson;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Added after Gson's factory, so it is asked only for what Gson does not offer: turning
 * @Path, @Query, @Header and @Field values into strings. Strings pass through unchanged (no JSON
 * quotes); any other value is written as Gson JSON, so numbers read as plain digits.
 */
public class GsonStringConverterFactory extends Converter.Factory {
    private final Gson gson = new Gson();

    @Override
    public Converter<?, String> stringConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        return new Converter<Object, String>() {
            @Override
            public String convert(Object value) {
                return value instanceof String ? (String) value : gson.toJson(value);
            }
        };
    }
}
