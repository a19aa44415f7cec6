// Build helper (run by pom.xml): rewrites AARs built against android.support.* to androidx.*, in place.
// Usage: java -cp <jetifier-processor and its dependencies> build/Jetify.java DIR...
// Only AARs whose classes name android/support/ and not androidx/ are rewritten; once done they no
// longer name android/support/, so running again leaves them alone.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Jetify {
    @SuppressWarnings("deprecation") // createProcessor3: the newer one only adds a timestamps policy
    public static void main(String[] args) throws IOException {
        Processor processor = null;
        for (String dir : args) {
            if (!Files.isDirectory(Path.of(dir))) continue;
            List<Path> aars;
            try (Stream<Path> s = Files.walk(Path.of(dir))) {
                aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
            }
            for (Path aar : aars) {
                boolean[] names = new boolean[2]; // android/support/, androidx/
                try (InputStream in = Files.newInputStream(aar)) {
                    scan(in, names);
                }
                if (!names[0] || names[1]) continue;
                if (processor == null) {
                    processor = Processor.Companion.createProcessor3(
                            ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null);
                }
                File out = new File(aar + ".jetified");
                processor.transform2(Set.of(new FileMapping(aar.toFile(), out)), true, false);
                Files.move(out.toPath(), aar, StandardCopyOption.REPLACE_EXISTING);
                System.out.println("jetified " + aar.getFileName());
            }
        }
    }

    /** Looks through the classes of an AAR or JAR (and of the JARs inside it) for the two prefixes. */
    private static void scan(InputStream in, boolean[] names) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            if (e.getName().endsWith(".jar")) {
                scan(new ByteArrayInputStream(zip.readAllBytes()), names);
            } else if (e.getName().endsWith(".class")) {
                String text = new String(zip.readAllBytes(), StandardCharsets.ISO_8859_1);
                names[0] |= text.contains("android/support/");
                names[1] |= text.contains("androidx/");
            }
        }
    }
}
