package host;

import android.os.Looper;

import com.pelleren.launcher.view.BitmapCache;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the stub server on a copy of stubs/data, with the proxy settings pointed at it. Each test is a
 * fresh start of the app's process, so the bitmap memory cache starts empty.
 */
public class StubServerRule extends ExternalResource {

    private final TemporaryFolder folder = new TemporaryFolder();
    public StubServer server;
    public File data;

    @Override
    protected void before() throws Throwable {
        folder.create();
        data = folder.newFolder("data");
        Path source = new File("stubs/data").toPath();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = data.toPath().resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        Field cache = BitmapCache.class.getDeclaredField("instance");
        cache.setAccessible(true);
        cache.set(null, null);
        server = new StubServer(0, data);
        server.useAsProxy();
    }

    @Override
    protected void after() {
        server.stop();
        folder.delete();
    }

    public void write(String name, String text) throws IOException {
        Files.write(new File(data, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the condition holds, failing after 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idleFor(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the main looper for the given real time, letting background tasks post their results. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
