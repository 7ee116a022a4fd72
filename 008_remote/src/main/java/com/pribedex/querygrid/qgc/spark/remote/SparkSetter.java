/*
 * Lists the setter kinds this package names for Spark launch settings.
 */
package com.pribedex.querygrid.qgc.spark.remote;

enum SparkSetter {
    setConf, addSparkArg, setPropertiesFile, 
    addJar
  }
