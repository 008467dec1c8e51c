/*
 * Sorts each AAR in target/aar-test as main when a file of the same name is also in target/aar,
 * and as test-only otherwise. Every AAR is unpacked, and its jars go into the matching class
 * folder. Only main AARs with a non-empty R.txt add a -S res folder and a manifest package to the
 * single aapt command built up in command, which runs last.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/* Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied (classes
 * into target/classes, test-only ones into target/test-classes) and makes R and resources.ap_
 * with Debian's aapt from the app's res and the libraries' res. */
public class PrepareAndroid {

    /**
     * args[0] is the project base folder and args[1] the build output folder. target/aar-test must
     * exist as a folder, since listFiles gives null otherwise and the loop throws a
     * NullPointerException.
     */
    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]), target = Path.of(args[1]);
        Path mainAars = target.resolve("aar"), testAars = target.resolve("aar-test");
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        List<String> packages = new ArrayList<>();
        for (File aar : testAars.toFile().listFiles()) {
            boolean main = Files.exists(mainAars.resolve(aar.getName()));
            Path dir = target.resolve("aar-unpacked").resolve(aar.getName());
            unzip(aar.toPath(), dir);
            Path classes = target.resolve(main ? "classes" : "test-classes");
            List<Path> jars = new ArrayList<>(List.of(dir.resolve("classes.jar")));
            if (Files.isDirectory(dir.resolve("libs"))) {
                Files.list(dir.resolve("libs")).forEach(jars::add);
            }
            for (Path jar : jars) {
                if (Files.exists(jar)) unzip(jar, classes);
            }
            Path rTxt = dir.resolve("R.txt");
            // The classes are already unpacked by this point, so a test-only AAR, or one without
            // resources, still reaches the class path; it only adds no -S folder and no package.
            if (!main || !Files.exists(rTxt) || Files.size(rTxt) == 0) continue;
            if (Files.isDirectory(dir.resolve("res"))) {
                command.addAll(List.of("-S", dir.resolve("res").toString()));
            }
            Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                    .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            if (m.find()) packages.add(m.group(1));
        }
        Path generated = target.resolve("generated-sources/r");
        Files.createDirectories(generated);
        // -m with -J writes each R.java under folders that follow its package. The library
        // packages are joined with colons, so a.b and c.d give a.b:c.d, and no libraries give an
        // empty value.
        command.addAll(List.of("-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", target.resolve("resources.ap_").toString(), "-m", "-J", generated.toString(),
                "--extra-packages", String.join(":", packages)));
        int exit = new ProcessBuilder(command).inheritIO().start().waitFor();
        if (exit != 0) throw new IllegalStateException("aapt failed: " + exit);
    }

    /**
     * Existing files are overwritten, so where two jars hold the same entry the one unpacked later
     * wins; classes.jar goes before the libs jars.
     */
    private static void unzip(Path zip, Path into) throws IOException {
        try (ZipFile file = new ZipFile(zip.toFile())) {
            for (ZipEntry entry : file.stream().toList()) {
                Path out = into.resolve(entry.getName());
                if (entry.isDirectory()) continue;
                Files.createDirectories(out.getParent());
                try (InputStream in = file.getInputStream(entry)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
