/*
 * Plugs the query grid's input format, output format and SerDe into Hive tables and copies each
 * table's name into the job properties for reads and writes. Predicate pushdown is handed to a
 * loader, which is looked up by class name using jar paths and keys stored in the job
 * configuration under the table's name. A metastore hook is built lazily from the current Hive
 * session's configuration and cached in a field.
 */
package com.pribedex.querygrid.qgc.hive;

import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaHook;
import org.apache.hadoop.hive.ql.metadata.Hive;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.metadata.HiveStorageHandler;
import org.apache.hadoop.hive.ql.metadata.HiveStoragePredicateHandler;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.TableDesc;
import org.apache.hadoop.hive.ql.security.authorization.HiveAuthorizationProvider;
import org.apache.hadoop.hive.serde2.AbstractSerDe;
import org.apache.hadoop.hive.serde2.Deserializer;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputFormat;

public class QGStorageHandler implements HiveStorageHandler, HiveStoragePredicateHandler{

    /**
     * Stays null when the Hive 3 and init checks fail, so getMetaHook checks them again on every
     * call until a hook has been built.
     */
    private HiveMetaHook hook;
    /**
     * Filled from the current Hive session in getMetaHook, not through setConf.
     */
    private HiveConf conf;
    /**
     * Replaced with a freshly obtained loader on every decomposePredicate call.
     */
    private QGHiveLoader loader;

    @Override
    public Configuration getConf()
    {
        throw new RuntimeException("getConf");
    }

    @Override
    public void setConf(Configuration conf)
    {}

    @Override
    public void configureInputJobProperties(TableDesc tableDesc, Map<String, String> jobProperties)
    {
        Properties tblProps = tableDesc.getProperties();
        // The table's "name" property is published under the key "sh.tbl.name".
        jobProperties.put("sh.tbl.name", tblProps.getProperty("name"));
    }

    @Override
    public void configureJobConf(TableDesc tableDesc, JobConf jobConf)
    {}

    @Override
    public void configureOutputJobProperties(TableDesc tableDesc, Map<String, String> jobProperties)
    {
        Properties tblProps = tableDesc.getProperties();

        // Uses the same key as the input side, so reads and writes expose the table name
        // identically.
        jobProperties.put("sh.tbl.name", tblProps.getProperty("name"));
    }

    @Override
    public void configureTableJobProperties(TableDesc tableDesc, Map<String, String> jobProperties)
    {
        throw new RuntimeException("configureTableJobProperties");
    }

    @Override
    public HiveAuthorizationProvider getAuthorizationProvider()
            throws HiveException
    {
        throw new RuntimeException("getAuthorizationProvider");
    }

    @Override
    public Class<? extends InputFormat> getInputFormatClass()
    {
        return QGInputFormat.class;
    }

    @Override
    public HiveMetaHook getMetaHook()
    {
        // Example: on Hive 3 with tdqg.remote.configs unset, the first call builds and caches the
        // hook, and later calls return the cached hook. If the remote configs are set, null is
        // returned and nothing is cached.
        if(hook == null){
            try{
                this.conf = Hive.get().getConf();
            } catch(HiveException e){
                e.printStackTrace();
            }
            // A meta hook is only used on Hive 3 before the remote configs are set
            boolean isHive3 = conf.getBoolean("isHive3", false);
            // "Init" means the remote configs key is still absent.
            boolean isInit = conf.get("tdqg.remote.configs") == null;
            if(isHive3 && isInit){
                hook = new QGMetaHook(this.conf);
                return hook;
            } else{
                return null;
            }
        }
        return hook;
    }

    @Override
    public Class<? extends OutputFormat> getOutputFormatClass()
    {
        return QGOutputFormat.class;
    }

    @Override
    public Class<? extends AbstractSerDe> getSerDeClass()
    {
        return QGSerDe.class;
    }

    @Override
    public DecomposedPredicate decomposePredicate(JobConf jobConf, Deserializer deserializer, ExprNodeDesc exprNodeDesc)
    {
            try {
                // Per-table settings are found by appending the table name to each key: for a
                // table "t", the keys read are "jarst" (a colon-separated list), "soJart" and
                // "cacheKeyt".
                String name = jobConf.get("name");
                loader = QGConstants.getLoader("com.pribedex.querygrid.qgc.hive.loader.QGStorageHandlerLoader",
                        jobConf.get("jars" + name).split(":"), jobConf.get("soJar" + name), jobConf.get("cacheKey" + name));
                // The split into pushed and residual predicates comes entirely from the loader.
                // Any failure here is rethrown unchecked, which aborts planning.
                return loader.decomposePredicate(jobConf, exprNodeDesc);
            } catch(Exception e){
                e.printStackTrace();
                throw new RuntimeException(e);
            }

    }

    @Override
    public void configureInputJobCredentials(TableDesc tableDesc, Map<String, String> map)
    {}

}
