/*
 * Stand-in for the Kryo serializer of ArrayList sub-lists that hive-exec 3.1.3's
 * SerializationUtilities registers under this binary name. The one in hive-exec reads a field
 * ("parentOffset") that Java 17's ArrayList.SubList no longer has, so every MR/Tez plan failed to
 * serialize. This class is put ahead of hive-exec on the Hive host's class path (same class
 * loader, same package). A sub-list is written as its backing ArrayList (the "root" field on
 * Java 9+) plus the absolute index range, and read back as a view of that list, so lists shared
 * in a plan stay shared.
 */
package org.apache.hadoop.hive.ql.exec;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.hive.com.esotericsoftware.kryo.Kryo;
import org.apache.hive.com.esotericsoftware.kryo.Serializer;
import org.apache.hive.com.esotericsoftware.kryo.io.Input;
import org.apache.hive.com.esotericsoftware.kryo.io.Output;

class SerializationUtilities$ArrayListSubListSerializer extends Serializer<List<?>> {
  private final Field root;
  private final Field offset;
  private final Field size;

  public SerializationUtilities$ArrayListSubListSerializer() {
    try {
      Class<?> subList = new ArrayList<>().subList(0, 0).getClass();
      root = accessible(subList.getDeclaredField("root"));
      offset = accessible(subList.getDeclaredField("offset"));
      size = accessible(subList.getDeclaredField("size"));
    } catch (NoSuchFieldException e) {
      throw new IllegalStateException("unexpected java.util.ArrayList$SubList layout", e);
    }
  }

  private static Field accessible(Field f) {
    f.setAccessible(true);
    return f;
  }

  @Override
  public void write(Kryo kryo, Output output, List<?> list) {
    try {
      int from = offset.getInt(list);
      kryo.writeClassAndObject(output, root.get(list));
      output.writeInt(from, true);
      output.writeInt(from + size.getInt(list), true);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public List<?> read(Kryo kryo, Input input, Class<List<?>> type) {
    List<?> backing = (List<?>) kryo.readClassAndObject(input);
    int from = input.readInt(true);
    int to = input.readInt(true);
    // A sub-list of a sub-list comes back as a sub-list of the root list, not of its parent.
    return backing.subList(from, to);
  }

  @Override
  public List<?> copy(Kryo kryo, List<?> list) {
    try {
      int from = offset.getInt(list);
      List<?> backing = kryo.copy((List<?>) root.get(list));
      return backing.subList(from, from + size.getInt(list));
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
