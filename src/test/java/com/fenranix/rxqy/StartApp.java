package com.fenranix.rxqy;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Starts the app in its host, Robolectric: mvn -q test-compile exec:java -Dexec.mainClass=com.fenranix.rxqy.StartApp */
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
