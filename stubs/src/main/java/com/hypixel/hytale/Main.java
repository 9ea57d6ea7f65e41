/*
 * The stand-in Hytale server's start (not a Hytale class the plugin sees):
 *   java -jar hytale-server.jar --mods PATH... [--dir DIR]
 * boots HytaleServer, then reads standard input one line at a time and hands each line to
 * HytaleServer.handleLine; "stop" or the end of input shuts the server down and exits.
 */
package com.hypixel.hytale;

import com.hypixel.hytale.server.core.HytaleServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Command-line start of the stand-in server. */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        List<Path> mods = new ArrayList<>();
        Path dir = Path.of(".");
        String option = null;
        for (String arg : args) {
            if (arg.startsWith("--")) {
                option = arg;
                if (!option.equals("--mods") && !option.equals("--dir")) {
                    usage("unknown option " + arg);
                }
            } else if ("--mods".equals(option)) {
                mods.add(Path.of(arg));
            } else if ("--dir".equals(option)) {
                dir = Path.of(arg);
                option = null;
            } else {
                usage("unexpected argument " + arg);
            }
        }
        HytaleServer server;
        try {
            server = HytaleServer.boot(mods, dir);
        } catch (IOException | RuntimeException e) {
            System.err.println("Cannot start: " + e);
            e.printStackTrace(System.err);
            System.exit(1);
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!server.handleLine(line)) {
                break;
            }
        }
        server.shutdown();
        System.out.flush();
        System.exit(0);
    }

    private static void usage(String problem) {
        System.err.println(problem);
        System.err.println("usage: java -jar hytale-server.jar --mods PATH... [--dir DIR]");
        System.exit(2);
    }
}
