/*
 * Holds one shared Jackson mapper, and parse turns a server answer's text into a top-level
 * StormHashMap.
 */
package com.belratix.base;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.util.Map;

/**
 * Parses the server's JSON answers; every JSON object, at any depth, becomes a StormHashMap.
 */
public class ModelObjectManagerJackson {
    private static final ModelObjectManagerJackson instance = new ModelObjectManagerJackson();
    /**
     * The abstract-type mapping makes Jackson build a StormHashMap wherever it would create a Map,
     * so objects nested in objects or arrays keep the typed getters.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new SimpleModule().addAbstractTypeMapping(Map.class, StormHashMap.class));

    public static ModelObjectManagerJackson instance() {
        return instance;
    }

    /**
     * Malformed JSON reaches the caller as an IOException.
     */
    public StormHashMap parse(String json) throws IOException {
        return mapper.readValue(json, StormHashMap.class);
    }
}
