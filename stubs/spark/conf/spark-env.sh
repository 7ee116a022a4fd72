# Spark host stand-in, sourced by bin/spark-class: Spark's own addresses stay on the loopback interface.
export SPARK_LOCAL_IP=127.0.0.1
