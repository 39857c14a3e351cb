// Part of the stand-in host: the start command. It loads the mods and starts the server (Host), then runs the
// server's tick loop at 20 ticks a second and reads console commands from standard input, one a line, printing
// their feedback; "stop" (or the end of input) stops the server. "world <name>" stops the server and starts another
// on the world in the folder <name> (created if new) in the same game, as single player's "open another world" does.
//   options: --gameDir <folder> (default: run)   --with <mod,mod> host mods to report loaded (sable, create, jade)
//            --client  run the console player's client in this process too, as in single player
package net.neoforged.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.neoforged.api.distmarker.Dist;

public final class Launcher {
    private static final String END = "stop";
    private static final String WORLD = "world ";

    private Launcher() {}

    public static void main(String[] args) throws InterruptedException {
        Path gameDir = Path.of("run");
        List<String> hostMods = new ArrayList<>();
        Dist side = Dist.DEDICATED_SERVER;
        // Options may also come as one argument (Maven's exec:exec passes -Dlauncher.args that way).
        args = String.join(" ", args).strip().split("\\s+");
        for (int i = 0; i < args.length && !args[i].isEmpty(); i++) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = Path.of(args[++i]);
                case "--with" -> hostMods.addAll(List.of(args[++i].split(",")));
                case "--client" -> side = Dist.CLIENT;
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        Host host = Host.start(gameDir, hostMods, side);
        System.out.println("Done: the server is running with " + Host.mods().size() + " mod(s); type a command, or "
                + END + " to end");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // The end of input stops the server like "stop".
            }
            lines.add(END);
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime();
        while (true) {
            String line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == null) {
                host.tick(1);
                nextTick += TimeUnit.MILLISECONDS.toNanos(50);
                continue;
            }
            if (line.strip().equals(END)) {
                break;
            }
            if (line.strip().startsWith(WORLD)) {
                String world = line.strip().substring(WORLD.length()).strip();
                host.stop();
                host = Host.start(gameDir, hostMods, side, world);
                System.out.println("Stopped the server; opened the world " + world);
                continue;
            }
            if (!line.isBlank()) {
                host.console().execute(line);
            }
        }
        host.stop();
        System.out.println("Stopped the server");
    }
}
