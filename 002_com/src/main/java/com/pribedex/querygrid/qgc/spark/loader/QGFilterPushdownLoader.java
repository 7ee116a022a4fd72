/*
 * Builds the remote WHERE text from Spark's pushed filters, one top-level filter at a time. toText
 * handles each filter type: comparisons, IN lists, null tests, LIKE patterns and nested And, Or
 * and Not. It returns null whenever the filter, its literal or its condition is not allowed, and a
 * null anywhere in a nested filter drops the whole top-level filter. allows checks each condition
 * against the set parsed from conf, where All grants every condition.
 */
package com.pribedex.querygrid.qgc.spark.loader;

import com.pribedex.querygrid.qgc.spark.QGSparkLoader;
import com.pribedex.querygrid.qgi.common.Conditions;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.sql.sources.And;
import org.apache.spark.sql.sources.EqualTo;
import org.apache.spark.sql.sources.Filter;
import org.apache.spark.sql.sources.GreaterThan;
import org.apache.spark.sql.sources.GreaterThanOrEqual;
import org.apache.spark.sql.sources.In;
import org.apache.spark.sql.sources.IsNotNull;
import org.apache.spark.sql.sources.IsNull;
import org.apache.spark.sql.sources.LessThan;
import org.apache.spark.sql.sources.LessThanOrEqual;
import org.apache.spark.sql.sources.Not;
import org.apache.spark.sql.sources.Or;
import org.apache.spark.sql.sources.StringContains;
import org.apache.spark.sql.sources.StringEndsWith;
import org.apache.spark.sql.sources.StringStartsWith;

/**
 * Turns the filters Spark pushes to a read into the WHERE text that QGFileFormatHelper appends to
 * the remote SELECT, e.g. " WHERE \"a\" = 1 AND \"b\" IS NOT NULL". Only the conditions the remote
 * side lists in its metadata response ("conds") are used; a filter that cannot be written stays
 * with Spark alone, which applies every filter to the rows again.
 */
public class QGFilterPushdownLoader implements QGSparkLoader {
    /**
     * Holds the conditions named in conds. getFilterText fills it before any toText call reads it.
     */
    private final Set<Conditions> conditions = EnumSet.noneOf(Conditions.class);

    @Override
    public String getFilterText(Filter[] filters, Configuration conf) {
        String conds = conf.get("conds");
        // When disablePushdown is "true" in any case, or conds is missing or empty, the result is
        // no WHERE text.
        if ("true".equalsIgnoreCase(conf.get("disablePushdown")) || conds == null || conds.isEmpty()) {
            return "";
        }
        // conds holds integer codes separated by semicolons, for example "1;4". A code that is not
        // a number throws NumberFormatException out of the call.
        for (String cond : conds.split(";")) {
            conditions.add(Conditions.fromInt(Integer.parseInt(cond)));
        }
        List<String> pushed = new ArrayList<>();
        // Example: [EqualTo(a, 1), StringContains(b, "x_y")] gives " WHERE \"a\" = 1", because the
        // underscore drops the second filter.
        for (Filter filter : filters) {
            String text = toText(filter);
            if (text != null) {
                pushed.add(text);
            }
        }
        if (pushed.isEmpty()) {
            return "";
        }
        // Spark's filters all hold at once; without AND only the first one goes.
        return " WHERE " + (allows(Conditions.And) ? String.join(" AND ", pushed) : pushed.get(0));
    }

    private boolean allows(Conditions c) {
        // All stands for every condition, so the link does not have to list each one.
        return conditions.contains(Conditions.All) || conditions.contains(c);
    }

    private String toText(Filter f) {
        if (f instanceof EqualTo) {
            return compare(((EqualTo) f).attribute(), "=", ((EqualTo) f).value(), Conditions.Eq);
        } else if (f instanceof GreaterThan) {
            return compare(((GreaterThan) f).attribute(), ">", ((GreaterThan) f).value(), Conditions.Gt);
        } else if (f instanceof GreaterThanOrEqual) {
            return compare(((GreaterThanOrEqual) f).attribute(), ">=", ((GreaterThanOrEqual) f).value(), Conditions.Ge);
        } else if (f instanceof LessThan) {
            return compare(((LessThan) f).attribute(), "<", ((LessThan) f).value(), Conditions.Lt);
        } else if (f instanceof LessThanOrEqual) {
            return compare(((LessThanOrEqual) f).attribute(), "<=", ((LessThanOrEqual) f).value(), Conditions.Le);
        } else if (f instanceof In) {
            return in(((In) f).attribute(), " IN (", ((In) f).values(), Conditions.In);
        } else if (f instanceof IsNull) {
            return allows(Conditions.IsNULL) ? column(((IsNull) f).attribute()) + " IS NULL" : null;
        } else if (f instanceof IsNotNull) {
            // IS NOT NULL needs both the null test and Not to be allowed.
            return allows(Conditions.IsNULL) && allows(Conditions.Not)
                    ? column(((IsNotNull) f).attribute()) + " IS NOT NULL" : null;
        } else if (f instanceof StringStartsWith) {
            // Example: StringStartsWith("n", "ab") gives "n" LIKE 'ab%'. Ends-with puts the %
            // first, and contains puts it on both sides.
            return like(((StringStartsWith) f).attribute(), "", ((StringStartsWith) f).value(), "%");
        } else if (f instanceof StringEndsWith) {
            return like(((StringEndsWith) f).attribute(), "%", ((StringEndsWith) f).value(), "");
        } else if (f instanceof StringContains) {
            return like(((StringContains) f).attribute(), "%", ((StringContains) f).value(), "%");
        } else if (f instanceof And || f instanceof Or) {
            boolean and = f instanceof And;
            String left = toText(and ? ((And) f).left() : ((Or) f).left());
            String right = toText(and ? ((And) f).right() : ((Or) f).right());
            // Both sides must convert. An Or missing one side would leave out rows that the other
            // side matches, and an And is kept whole the same way.
            if (left == null || right == null || !allows(and ? Conditions.And : Conditions.Or)) {
                return null;
            }
            return "(" + left + (and ? " AND " : " OR ") + right + ")";
        } else if (f instanceof Not) {
            Filter child = ((Not) f).child();
            // The negations of EqualTo and In have their own operators and condition codes, so
            // they do not need Not itself. Other children are wrapped in NOT (...) and do need it.
            if (child instanceof EqualTo) {
                return compare(((EqualTo) child).attribute(), "<>", ((EqualTo) child).value(), Conditions.Ne);
            } else if (child instanceof In) {
                return in(((In) child).attribute(), " NOT IN (", ((In) child).values(), Conditions.NotIn);
            }
            String text = toText(child);
            return text != null && allows(Conditions.Not) ? "NOT (" + text + ")" : null;
        }
        return null;
    }

    private String compare(String attribute, String op, Object value, Conditions c) {
        String lit = literal(value);
        return lit != null && allows(c) ? column(attribute) + " " + op + " " + lit : null;
    }

    private String in(String attribute, String op, Object[] values, Conditions c) {
        // An empty value list would give "IN ()", so it is not written. One unwritable value drops
        // the whole list.
        if (!allows(c) || values.length == 0) {
            return null;
        }
        // Example: In("c", [1, 2]) gives "c" IN (1, 2).
        StringJoiner list = new StringJoiner(", ", column(attribute) + op, ")");
        for (Object value : values) {
            String lit = literal(value);
            if (lit == null) {
                return null;
            }
            list.add(lit);
        }
        return list.toString();
    }

    private String like(String attribute, String before, String value, String after) {
        // A value holding a wildcard of its own would need an escape clause.
        if (!allows(Conditions.Like) || value.contains("%") || value.contains("_")) {
            return null;
        }
        return column(attribute) + " LIKE " + literal(before + value + after);
    }

    private static String column(String name) {
        // The name is placed between double quotes as it stands.
        return "\"" + name + "\"";
    }

    /**
     * Strings, numbers and dates; anything else (booleans, timestamps, binary, null) is not
     * written.
     */
    private static String literal(Object v) {
        if (v instanceof String) {
            // Embedded single quotes are doubled, so it's becomes 'it''s'.
            return "'" + ((String) v).replace("'", "''") + "'";
        } else if (v instanceof BigDecimal) {
            // toPlainString avoids exponent notation, so 1E+3 is written as 1000.
            return ((BigDecimal) v).toPlainString();
        } else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            // NaN and infinities have no SQL literal. Other values use Java's toString, so 1e10 is
            // written as 1.0E10.
            return Double.isNaN(d) || Double.isInfinite(d) ? null : v.toString();
        } else if (v instanceof Number) {
            return v.toString();
        } else if (v instanceof java.sql.Date || v instanceof LocalDate) {
            // A date prints in ISO yyyy-mm-dd form inside a DATE literal.
            return "DATE '" + v + "'";
        }
        return null;
    }
}
