/*
 * Tells Hive which predicate parts can be pushed down to the remote side. It reads the
 * ";"-separated condition codes stored under "conds"+name by QGSerDeLoader and maps each code to a
 * Hive function name. It registers those names with a QGPredicateAnalyzer, then lets the analyzer
 * split the predicate.
 */
package com.pribedex.querygrid.qgc.hive.loader;

import com.pribedex.querygrid.qgc.hive.QGHiveLoader;
import com.pribedex.querygrid.qgi.common.Conditions;

import org.apache.hadoop.hive.ql.metadata.HiveStoragePredicateHandler;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;
import org.apache.hadoop.mapred.JobConf;

public class QGStorageHandlerLoader implements QGHiveLoader {

  // extract conditions
  @Override
  public HiveStoragePredicateHandler.DecomposedPredicate decomposePredicate(JobConf jobConf, ExprNodeDesc predicate) {
    if (predicate instanceof ExprNodeGenericFuncDesc) {

      QGPredicateAnalyzer analyzer = new QGPredicateAnalyzer();
      String name = jobConf.get("name");
      String conds[] = jobConf.get("conds" + name).split(";");
      for (String cond: conds) {
        addUdf(Conditions.fromInt(Integer.parseInt(cond)), analyzer);
      }
      // builds the traversal tree
      analyzer.analyze((ExprNodeGenericFuncDesc)predicate, jobConf);
      return analyzer.getDecomposedPredicate();
    } else {
      throw new RuntimeException("Unexpected expression type");
    }
  }

  /**
   * All registers every supported function. Each other code registers exactly one. Codes not
   * listed register nothing. LIKE is registered by the name "like", not by a class name.
   */
  private void addUdf(Conditions c, QGPredicateAnalyzer a) {
    switch (c) {
      case All:
        a.addUdf("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqual");
        a.addUdf("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPNotEqual");
        a.addUdf("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPGreaterThan");
        a.addUdf("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqualOrLessThan");
        a.addUdf("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPLessThan");
        a.addUdf("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPAnd");
        a.addUdf("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPOr");
        a.addUdf("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPNot");
        a.addUdf("org.apache.hadoop.hive.ql.udf.generic.GenericUDFBetween");
        a.addUdf("org.apache.hadoop.hive.ql.udf.generic.GenericUDFIn");
        a.addUdf("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqualOrGreaterThan");
        a.addUdf("like");
        a.addUdf("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPNull");
        break;
      case Eq:
        a.addUdf("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqual");
        break;
      case Ne:
        a.addUdf("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPNotEqual");
        break;
      case Gt:
        a.addUdf("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPGreaterThan");
        break;
      case Le:
        a.addUdf("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqualOrLessThan");
        break;
      case Lt:
        a.addUdf("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPLessThan");
        break;
      case And:
        a.addUdf("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPAnd");
        break;
      case Or:
        a.addUdf("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPOr");
        break;
      case Not:
        a.addUdf("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPNot");
        break;
      case Between:
        a.addUdf("org.apache.hadoop.hive.ql.udf.generic.GenericUDFBetween");
        break;
      case In:
        a.addUdf("org.apache.hadoop.hive.ql.udf.generic.GenericUDFIn");
        break;
      case Ge:
        a.addUdf("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqualOrGreaterThan");
        break;
      case Like:
        a.addUdf("like");
        break;
      case IsNULL:
        a.addUdf("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPNull");
        break;
      default:
        break;
    }
  }
}
