package com.zensario;

import java.io.File;

/**
 * A second instance for BackupAppJobTest, run as a child process (the program keeps its home and
 * singletons per JVM): TestServer's webapp on the home given as the first argument, installed behind
 * a "backup" licence object. Prints its base URL, then serves until stdin closes.
 */
public final class BackupInstance {

    public static void main(String[] args) throws Exception {
        File home = new File(args[0]);
        String url = TestServer.start(home);
        TestServer.install(home, "backup");
        System.out.println(url);
        System.out.flush();
        while (System.in.read() != -1) {
            // the test holds stdin open while it needs this instance
        }
        System.exit(0);
    }
}
