package com.pribedex.querygrid.qgc.hive.loader;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Tokener that builds every JSON object it meets as a JSONOrderObject, so objects inside arrays and
 * inside other objects keep their key order as well.
 */
public class QGJSONTokener extends JSONTokener {

  public QGJSONTokener(String s) {
    super(s);
  }

  @Override
  public Object nextValue() throws JSONException {
    char c = nextClean();
    if (c == '{') {
      // Steps back so JSONOrderObject reads the '{' itself, as its opening check requires.
      back();
      return new JSONOrderObject(this);
    }
    // At the end of the text there is nothing to step back over; the base call then sees the end
    // again.
    if (c != 0) {
      back();
    }
    // Arrays built here read their elements through this tokener, so objects inside them are
    // ordered too.
    return super.nextValue();
  }
}
