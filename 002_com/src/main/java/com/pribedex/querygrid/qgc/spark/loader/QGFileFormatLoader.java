package com.pribedex.querygrid.qgc.spark.loader;

import com.pribedex.querygrid.qgc.spark.QGSparkLoader;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.sql.types.StructType;

/**
 * QGFileFormat's read in each run of its task: starts the import data exec for the requested columns.
 */
public class QGFileFormatLoader implements QGSparkLoader {

    @Override
    public void buildReader(StructType requiredSchema, Configuration conf) {
        // A new helper each call: this loader keeps no state between reads.
        new QGFileFormatHelper().buildReader(requiredSchema, conf);
    }
}
