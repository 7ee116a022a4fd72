/*
 * Stand-in for hive-exec 3.1.3's IOContextMap (same binary name, put ahead of hive-exec on the Hive
 * host's class path). That one keeps one IOContext per input name ("Map 1") for the whole JVM, as
 * each Tez task of a cluster has a container of its own. On this host Tez runs locally, so the tasks
 * of two queries at once (a query on a remote table and the import or export it starts on this same
 * server) share the JVM and would share "Map 1"'s context: a task then sees the other query's input
 * path ("Invalid input path"). Here the context is kept per query id and input name. Written from
 * the calls made on it (get, clear, setThreadAttemptId, clearThreadAttempt; see javap).
 */
package org.apache.hadoop.hive.ql.io;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;

public class IOContextMap {
  public static final String DEFAULT_CONTEXT = "";

  private static final Map<String, IOContext> globalMap = new ConcurrentHashMap<>();
  private static final ThreadLocal<IOContext> sparkThreadLocal = ThreadLocal.withInitial(IOContext::new);
  private static final Map<String, Map<String, IOContext>> attemptMap = new ConcurrentHashMap<>();
  private static final InheritableThreadLocal<String> threadAttemptId = new InheritableThreadLocal<>();

  public static void setThreadAttemptId(String attemptId) {
    threadAttemptId.set(attemptId);
  }

  public static void clearThreadAttempt(String attemptId) {
    attemptMap.remove(attemptId);
    threadAttemptId.remove();
  }

  public static IOContext get(Configuration conf) {
    if (HiveConf.getVar(conf, HiveConf.ConfVars.HIVE_EXECUTION_ENGINE).equals("spark")) {
      return sparkThreadLocal.get();
    }
    String inputName = conf.get("iocontext.input.name", DEFAULT_CONTEXT);
    String attemptId = threadAttemptId.get();
    Map<String, IOContext> map = attemptId == null ? globalMap
        : attemptMap.computeIfAbsent(attemptId, k -> new ConcurrentHashMap<>());
    // Only contexts outside a thread attempt get the query id in their key; per-attempt maps keep
    // hive-exec's bare input name.
    String key = attemptId == null ? conf.get(HiveConf.ConfVars.HIVEQUERYID.varname, "") + "/" + inputName : inputName;
    return map.computeIfAbsent(key, k -> new IOContext());
  }

  public static void clear() {
    sparkThreadLocal.remove();
    globalMap.clear();
  }
}
