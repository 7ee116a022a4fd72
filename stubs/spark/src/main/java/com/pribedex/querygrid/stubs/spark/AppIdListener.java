/*
 * Stand-in part of YARN (there is no YARN here): YARN reports to the launching SparkLauncher the same
 * application id that the application sees as spark.app.id. ClusterModeRunner adds this listener to the
 * application it runs (spark.extraListeners); it writes the id to the file named by QG_APP_ID_FILE, and the
 * runner reports it.
 */
package com.pribedex.querygrid.stubs.spark;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.spark.scheduler.SparkListener;
import org.apache.spark.scheduler.SparkListenerApplicationStart;

public class AppIdListener extends SparkListener {
    static final String FILE_ENV = "QG_APP_ID_FILE";

    @Override
    public void onApplicationStart(SparkListenerApplicationStart start) {
        String file = System.getenv(FILE_ENV);
        if (file != null && start.appId().isDefined()) {
            try {
                Files.writeString(Paths.get(file), start.appId().get());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
