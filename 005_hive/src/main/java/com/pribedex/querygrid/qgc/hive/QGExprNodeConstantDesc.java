package com.pribedex.querygrid.qgc.hive;

import org.apache.hadoop.hive.ql.plan.ExprNodeConstantDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.BaseCharTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;

/**
 * Constant put into the pushed predicate on Hive 3. Its expression text becomes part of the remote
 * WHERE clause, so constants are written as plain SQL literals: numbers without Hive's type suffixes
 * (2 rather than 2S, 1L, 1Y, 1D, 1BD) and strings, dates and timestamps in single quotes ('2020-01-01'
 * rather than DATE'2020-01-01'; a quote inside doubled, 'o''neil'). Other constants keep Hive's text. It
 * travels with the query plan, so it lives in this jar, which Hive can see.
 */
public class QGExprNodeConstantDesc extends ExprNodeConstantDesc {

  private static final long serialVersionUID = 1L;

  public QGExprNodeConstantDesc() {
  }

  @Override
  public String getExprString() {
    Object value = getValue();
    TypeInfo typeInfo = getTypeInfo();
    // Null values and non-primitive constants such as lists, maps and structs keep Hive's text.
    if (value == null || typeInfo.getCategory() != ObjectInspector.Category.PRIMITIVE) {
      return super.getExprString();
    }
    String type = typeInfo.getTypeName();
    // char(n) and varchar(n) come through BaseCharTypeInfo, because their type names carry the
    // length and match none of the strings.
    if (typeInfo instanceof BaseCharTypeInfo || type.equals("string") || type.equals("date") || type.equals("timestamp")) {
      // The value o'neil is written as 'o''neil'.
      return "'" + value.toString().replace("'", "''") + "'";
    }
    // int, float and boolean are not listed, so they keep Hive's own text.
    if (type.equals("tinyint") || type.equals("smallint") || type.equals("bigint") || type.equals("double")
        || type.startsWith("decimal")) {
      return value.toString();
    }
    return super.getExprString();
  }

  @Override
  public ExprNodeDesc clone() {
    // Builds this subclass so plan copies keep the SQL-literal text. Only the type info and value
    // are carried over.
    QGExprNodeConstantDesc copy = new QGExprNodeConstantDesc();
    copy.setTypeInfo(getTypeInfo());
    copy.setValue(getValue());
    return copy;
  }
}
