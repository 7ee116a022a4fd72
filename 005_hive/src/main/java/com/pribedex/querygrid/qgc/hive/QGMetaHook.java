/*
 * Passes Hive insert lifecycle events for a table to a loader; table create and drop events are
 * accepted and do nothing. preInsertTable builds a key suffix from the database and table name and
 * reads the jar list, soJar and cache key stored under it in the configuration given at
 * construction. It fetches the loader and keeps it. commitInsertTable reuses that stored loader,
 * so preInsertTable must have run on the same instance first. A rolled-back insert always ends in
 * an exception.
 */
package com.pribedex.querygrid.qgc.hive;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.DefaultHiveMetaHook;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.Table;

public class QGMetaHook extends DefaultHiveMetaHook {

  private QGHiveLoader loader;
  private Configuration conf;

  public QGMetaHook(Configuration conf) {
    this.conf = conf;
  }

  @Override
  public void preCreateTable(Table table) throws MetaException {
    // called before create DDL executed
  }

  @Override
  public void rollbackCreateTable(Table table) throws MetaException {
    // called when create DDL fails
  }

  @Override
  public void commitCreateTable(Table table) throws MetaException {
    // called when create DDL succeeds
  }

  @Override
  public void preDropTable(Table table) throws MetaException {
    // called before drop DDL executed
  }

  @Override
  public void rollbackDropTable(Table table) throws MetaException {
    // called when drop DDL fails
  }

  @Override
  public void commitDropTable(Table table, boolean deleteData) throws MetaException {
    // called when drop DDL succeeds
  }

  @Override
  public void commitInsertTable(Table table,
      boolean overwrite) throws MetaException {
    loader.commitInsertTable();
  }

  @Override
  public void preInsertTable(Table table, boolean overwrite) throws MetaException {
    try {
      // For database "sales" and table "orders" the suffix is "sales.orders", which gives keys
      // such as "jarssales.orders".
      String name = table.getDbName()+"."+table.getTableName();
      loader = QGConstants.getLoader("com.pribedex.querygrid.qgc.hive.loader.QGMetaHookLoader",
          conf.get("jars"+name).split(":"), conf.get("soJar"+name), conf.get("cacheKey"+name));
      // The configuration and the combined name are passed on, so the loader can read its own
      // suffixed settings.
      loader.preInsertTable(conf, name);
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  @Override
  public void rollbackInsertTable(Table table,
      boolean overwrite) throws MetaException {
    // Always thrown, whatever the table or overwrite flag.
    throw new RuntimeException("Unknown error during export - consult target connector logs for more information");
  }
}
