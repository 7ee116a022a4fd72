/*
 * Splits a Hive filter expression into a part that storage can evaluate and a residual part that
 * Hive must still apply. analyze recurses through registered AND nodes and judges each other
 * conjunct on its own. A rewritten clone of a conjunct is pushed only when every function node in
 * it has a UDF name registered through addUdf; otherwise the original goes to the residual list.
 * The rewrite drops string-cast wrappers and, depending on the isHive3 job flag, either quotes
 * date and timestamp constants or swaps constants for QGExprNodeConstantDesc. Both lists only
 * grow, so addUdf calls must come before analyze, and getDecomposedPredicate joins whatever has
 * accumulated so far.
 */
package com.pribedex.querygrid.qgc.hive.loader;

import com.pribedex.querygrid.qgc.hive.QGExprNodeConstantDesc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.hive.ql.exec.FunctionRegistry;
import org.apache.hadoop.hive.ql.metadata.HiveStoragePredicateHandler;
import org.apache.hadoop.hive.ql.plan.ExprNodeConstantDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.mapred.JobConf;

public class QGPredicateAnalyzer {

  /**
   * Conjuncts accepted for pushdown, in rewritten form, in the order analyze met them.
   */
  private List<ExprNodeGenericFuncDesc> pushed = new ArrayList<>();
  /**
   * Conjuncts left for Hive, kept unrewritten; an unregistered AND lands here as one entry.
   */
  private List<ExprNodeGenericFuncDesc> notPushed = new ArrayList<>();
  /**
   * Registered UDF names: a function node is pushable only if its name is here, and AND is split
   * only if its own name was added.
   */
  private Set<String> udfs = new HashSet<>();

  public void addUdf(String udf) {
    udfs.add(udf);
  }

  public void analyze(ExprNodeGenericFuncDesc expr, JobConf jobConf) {
    String udf = expr.getGenericUDF().getUdfName();
    // An unregistered top-level function, including an unregistered AND, goes to the residual list
    // whole, without its children being examined.
    if (!udfs.contains(udf)) {
      notPushed.add(expr);
      return;
    }

    // Only a copy of each non-AND expression is rewritten, so constants and string casts keep
    // their original form inside expressions that go to the residual list.
    List<ExprNodeDesc> children = expr.getChildren();

    if (udf.equals("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPAnd")) {
      for (ExprNodeDesc child : children) {
        if (!(child instanceof ExprNodeGenericFuncDesc)) {
          // AND operands are expected to be function nodes; a bare column or constant operand
          // aborts the whole analysis.
          throw new RuntimeException("Unexpected expression type");
        }
        analyze((ExprNodeGenericFuncDesc) child, jobConf);
      }
    } else {
      ExprNodeGenericFuncDesc rewritten = (ExprNodeGenericFuncDesc) expr.clone();
      handleExprNode(rewritten, jobConf);
      // The check runs on the rewritten clone, so a string cast that was already stripped out need
      // not be registered itself.
      if (canPushAllChildren(rewritten)) {
        pushed.add(rewritten);
      } else {
        notPushed.add(expr);
      }
    }
  }

  private List<ExprNodeDesc> handleExprNode(ExprNodeGenericFuncDesc expr, JobConf jobConf) {
    List<ExprNodeDesc> children = expr.getChildren();
    if (children != null) {
      for (int i = 0; i < children.size(); i++) {
        ExprNodeDesc child = children.get(i);
        handleExprNodeChild(child, i, children, jobConf);
      }
    }
    return children;
  }

  private void handleExprNodeChild(ExprNodeDesc child, int i, List<ExprNodeDesc> children, JobConf jobConf) {
    if (child instanceof ExprNodeConstantDesc) {
      // Without the Hive 3 flag the constant is edited in place; with it, the list slot is
      // replaced by a new QGExprNodeConstantDesc carrying the same type, value, folded column and
      // folded value.
      if (!jobConf.getBoolean("isHive3", false)) {
        addSingleQuoteTo(child, "date", "timestamp");
      }
      else {
        QGExprNodeConstantDesc qgExprNodeConstantDesc = new QGExprNodeConstantDesc();
        qgExprNodeConstantDesc.setTypeInfo(child.getTypeInfo());
        qgExprNodeConstantDesc.setValue(((ExprNodeConstantDesc) child).getValue());
        qgExprNodeConstantDesc.setFoldedFromCol(((ExprNodeConstantDesc) child).getFoldedFromCol());
        qgExprNodeConstantDesc.setFoldedFromVal(((ExprNodeConstantDesc) child).getFoldedFromVal());
        children.set(i, qgExprNodeConstantDesc);
      }
    } else if (child instanceof ExprNodeGenericFuncDesc) {
      // A string cast is replaced at the same index by its first argument, which is then handled
      // again at that index, so nested casts collapse down to the innermost operand.
      if (hasWrapping(((ExprNodeGenericFuncDesc) child).getGenericUDF().getUdfName())) {
        child = child.getChildren().get(0);
        children.set(i, child);
        handleExprNodeChild(child, i, children, jobConf);
      } else {
        handleExprNode((ExprNodeGenericFuncDesc) child, jobConf);
      }
    }
  }

  public boolean hasWrapping(String udfName) {
    return udfName.equals("org.apache.hadoop.hive.ql.udf.generic.GenericUDFToString") || udfName.equals("UDFToString");
  }

  /**
   * Matches the constant's type name against each listed name. On a match the value is stored back
   * as a String, wrapped in single quotes unless its trimmed text begins or ends with one; for
   * example, abc becomes 'abc' while 'abc stays as it is.
   */
  private void addSingleQuoteTo(ExprNodeDesc child, String... typeList) {
    String type = child.getTypeInfo().toString();
    for (String typeString : typeList) {
      if (type.equals(typeString)) {
        Object value = ((ExprNodeConstantDesc) child).getValue();
        String v = value.toString().trim();
        if (!v.startsWith("'") && !v.endsWith("'")) {
          v = "'" + value.toString() + "'";
        }
        ((ExprNodeConstantDesc) child).setValue(v);
      }
    }
  }

  /**
   * Columns and other non-function leaves are always pushable; any function node with an
   * unregistered name anywhere below blocks the whole conjunct.
   */
  private boolean canPushAllChildren(ExprNodeDesc expr) {
    if (!(expr instanceof ExprNodeGenericFuncDesc)) {
      return true;
    }

    String udf = ((ExprNodeGenericFuncDesc) expr).getGenericUDF().getUdfName();
    if (!udfs.contains(udf)) {
      return false;
    }

    List<ExprNodeDesc> children = expr.getChildren();
    if (children == null || children.isEmpty()) {
      return true;
    }

    for (ExprNodeDesc child : children) {
      if (!canPushAllChildren(child)) {
        return false;
      }
    }
    return true;
  }

  public HiveStoragePredicateHandler.DecomposedPredicate getDecomposedPredicate() {
    HiveStoragePredicateHandler.DecomposedPredicate decomposedPredicate = new HiveStoragePredicateHandler.DecomposedPredicate();

    // Folds each list into a left-deep AND: three entries a, b, c become AND(AND(a, b), c), a
    // single entry stays as it is, and an empty list gives null.
    ExprNodeGenericFuncDesc pushedExpr = pushed.size() == 0 ? null : pushed.get(0);
    if (pushed.size() > 1) {
      for (int i = 1; i < pushed.size(); i++) {
        List<ExprNodeDesc> children = new ArrayList<>();
        children.add(pushedExpr);
        children.add(pushed.get(i));
        pushedExpr = new ExprNodeGenericFuncDesc(
                TypeInfoFactory.booleanTypeInfo, FunctionRegistry.getGenericUDFForAnd(), children);
      }
    }

    ExprNodeGenericFuncDesc notPushedExpr = notPushed.size() == 0 ? null : notPushed.get(0);
    if (notPushed.size() > 1) {
      for (int i = 1; i < notPushed.size(); i++) {
        List<ExprNodeDesc> children = new ArrayList<>();
        children.add(notPushedExpr);
        children.add(notPushed.get(i));
        notPushedExpr = new ExprNodeGenericFuncDesc(
                TypeInfoFactory.booleanTypeInfo, FunctionRegistry.getGenericUDFForAnd(), children);
      }
    }

    decomposedPredicate.pushedPredicate = pushedExpr;
    decomposedPredicate.residualPredicate = notPushedExpr;
    return decomposedPredicate;
  }
}
