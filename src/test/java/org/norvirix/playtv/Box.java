package org.norvirix.playtv;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Runs stubs/BoxStub.java for the tests on a data file of their own. The stand-in reads the file
 * at each request, so serve() only rewrites it while the stand-in runs.
 */
final class Box {

    /** Heure UTC (à l'heure pile) commencée il y a une à deux heures : les programmes de 3 h qui en partent sont en cours. */
    static final long START = System.currentTimeMillis() / 1000 / 3600 * 3600 - 3600;

    private static Process process;
    private static Path data;

    static void serve(String... channels) throws Exception {
        if (data == null) {
            data = Files.createTempFile("box", ".json");
        }
        Files.writeString(data, "{\"channels\": [" + String.join(",", channels) + "]}");
        if (process != null && process.isAlive()) {
            return;
        }
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/BoxStub.java", data.toString()).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", 80), 1000);
                return;
            } catch (java.io.IOException e) {
                if (!process.isAlive()) {
                    throw new IllegalStateException("BoxStub stopped: is port 80 taken?");
                }
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("BoxStub does not answer");
    }

    static void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            process.waitFor();
        }
    }

    static String channel(String uuid, String name, boolean available, String... programmes) {
        return String.format("{\"uuid\": \"%s\", \"name\": \"%s\", \"logo_url\": \"/logos/%s.png\", \"available\": %s, \"programmes\": [%s]}",
                uuid, name, uuid, available, String.join(",", programmes));
    }

    /** Un programme de 3 h en cours, avec les champs JSON donnés (title, sub_title, category_name, picture). */
    static String onAir(String fields) {
        return String.format("{\"id\": \"p%d\", \"start\": \"%02d:00\", \"duration\": 10800%s}",
                fields.hashCode(), START % 86400 / 3600, fields.isEmpty() ? "" : ", " + fields);
    }
}
