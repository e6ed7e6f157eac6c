/*
 * Shares one Jackson ObjectMapper, configured once in the static block. Jackson's checked
 * exceptions are turned into IllegalStateException with the same message and cause.
 */
package com.ixtalin.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.io.IOException;

/**
 * Util class for performing JSON operations.
 */
public class JsonUtils {

    public static final ObjectMapper DEFAULT_MAPPER;
    static {
        ObjectMapper objectMapper = new ObjectMapper();
        // Unknown JSON properties are skipped instead of failing the read.
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        // A lone JSON value is accepted where an array or collection is expected, so "x" read as a
        // List gives ["x"].
        objectMapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
        // Adds support for JDK 8 types such as Optional.
        objectMapper.registerModule(new Jdk8Module());
        DEFAULT_MAPPER = objectMapper;
    }


    public static <T> String writeAsString (T object) {
        try {
            return DEFAULT_MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static <T> T readValue (String json, Class<T> clazz) {
        try {
            return DEFAULT_MAPPER.readValue(json, clazz);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
