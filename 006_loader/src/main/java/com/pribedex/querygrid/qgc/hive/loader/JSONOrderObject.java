package com.pribedex.querygrid.qgc.hive.loader;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSONObject that keeps its keys in the order they appear in the text, nested objects included
 * (they are read through QGJSONTokener), so toString() writes the fields back in that order.
 */
public class JSONOrderObject extends JSONObject {

  public JSONOrderObject(String source) throws JSONException {
    this(new QGJSONTokener(source));
  }

  /**
   * Package-private: QGJSONTokener calls it for every nested object.
   */
  JSONOrderObject(JSONTokener x) throws JSONException {
    super();
    try {
      // JSONObject keeps its entries in a private HashMap; an insertion-ordered map replaces it.
      Field map = JSONObject.class.getDeclaredField("map");
      map.setAccessible(true);
      map.set(this, new LinkedHashMap<String, Object>());
    } catch (ReflectiveOperationException e) {
      throw new JSONException(e);
    }
    // Same grammar as JSONObject(JSONTokener).
    if (x.nextClean() != '{') {
      throw x.syntaxError("A JSONObject text must begin with '{'");
    }
    for (;;) {
      char c = x.nextClean();
      // A character of 0 marks the end of the input.
      if (c == 0) {
        throw x.syntaxError("A JSONObject text must end with '}'");
      } else if (c == '}') {
        return;
      }
      x.back();
      String key = x.nextValue().toString();
      if (x.nextClean() != ':') {
        throw x.syntaxError("Expected a ':' after a key");
      }
      // A repeated key is an error rather than an overwrite.
      if (opt(key) != null) {
        throw x.syntaxError("Duplicate key \"" + key + "\"");
      }
      Object value = x.nextValue();
      if (value != null) {
        put(key, value);
      }
      c = x.nextClean();
      if (c == '}') {
        return;
      } else if (c != ',' && c != ';') {
        throw x.syntaxError("Expected a ',' or '}'");
      }
    }
  }
}
