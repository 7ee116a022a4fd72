/*
 * Starts the Spark application. It reads key:value arguments, loads SparkApplication through a
 * QGClassLoader over two jars, and reflectively calls executeSqlQueries with the Hive-support
 * flag.
 */
package com.pribedex.querygrid.qgc.spark;

import java.lang.reflect.Method;

public class SparkApplicationFactory {

    private SparkApplicationFactory() {}

    public static void main(String[] args) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException {
        Boolean enableHiveSupport = true;
        // Hive support stays on unless an enableHiveSupport argument is false. The loop below
        // checks every argument.
        if (args.length > 1) {
            String enableHiveSupportString[] = (args[0]).split(":");
            if ("enableHiveSupport".equals(enableHiveSupportString[0]) && "false".equals(enableHiveSupportString[1])) {
                enableHiveSupport = false;
            }
        }
        String[] urls = new String[2];
        for (String arg : args) {
            if (arg.startsWith("enableHiveSupport") && arg.split(":")[1].equals("false")) {
                enableHiveSupport = false;
            }
            if (arg.startsWith("sparkAppJar")) {
                // The value is the text after the first colon up to any next colon. A missing jar
                // argument leaves its slot null.
                urls[0] = arg.split(":")[1];
            }
            if (arg.startsWith("tdqgiJar")) {
                urls[1] = arg.split(":")[1];
            }
        }
        QGClassLoader qgClassLoader = new QGClassLoader(Thread.currentThread().getContextClassLoader(), urls, "");
        Object sparkApp = qgClassLoader.loadClass("com.pribedex.querygrid.qgc.spark.sparkapplication.SparkApplication").newInstance();
        // The method must be declared on SparkApplication itself and take a boxed Boolean.
        Method method = sparkApp.getClass().getDeclaredMethod("executeSqlQueries", Boolean.class);
        try {
            method.invoke(sparkApp, (Boolean) enableHiveSupport);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
