// The build's resource step (run by exec-maven-plugin at generate-sources, as a JDK single-file program):
// aapt2 compiles every AAR's res/ and src/main/res, links them into one resources apk against the
// android-all 14 framework table, and writes R (the app's, and each library's with its final ids),
// the merged manifest and Robolectric's test config.
// usage: java Resources.java PROJECT_DIR AAR_DIR FRAMEWORK_JAR TARGET_DIR
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * main runs its steps in a fixed order: compile each library and the app, merge the manifest, link
 * once, then write library R classes from the link's R.txt and finally the test config. Each later
 * step reads files that an earlier one writes.
 */
public class Resources {
    /**
     * Besides naming the generated R, this package replaces ${applicationId} in library manifests
     * and is written into the test config.
     */
    static final String APP_PACKAGE = "de.garverex.android.map";
    /** The other packages the sources import an R from: they get the app's R too. */
    static final String[] EXTRA_PACKAGES = {"de.garverex.android", "app", "resources", "de.garverex.app.bgm"};

    public static void main(String[] args) throws Exception {
        // The arguments are positional and all four are required; fewer than four ends in an array
        // index exception before any work is done.
        Path project = Paths.get(args[0]), aars = Paths.get(args[1]), framework = Paths.get(args[2]), target = Paths.get(args[3]);
        Path work = target.resolve("res"), flat = work.resolve("flat"), gen = target.resolve("generated-sources/r");
        // flat keeps the compiled zips between runs, while gen is wiped each time, so R files for
        // libraries that are gone do not linger.
        Files.createDirectories(flat);
        deleteTree(gen);
        Files.createDirectories(gen);

        // AARs in closure order (dependencies first), so later ones overlay earlier ones
        List<Path> libs = new ArrayList<>();
        // The library list comes from the dest attributes of the unpack step in aars/pom.xml, in
        // file order; for example, dest="${aar.dir}/foo" adds AAR_DIR/foo.
        Matcher unzip = Pattern.compile("dest=\"\\$\\{aar.dir}/([^\"]+)\"")
                .matcher(Files.readString(project.resolve("aars/pom.xml")));
        while (unzip.find()) libs.add(aars.resolve(unzip.group(1)));
        List<String> inputs = new ArrayList<>();
        for (Path lib : libs) {
            Path res = lib.resolve("res");
            // A library whose res holds no regular file at any depth adds no input to the link.
            if (!Files.isDirectory(res) || isEmpty(res)) continue;
            Path zip = flat.resolve(lib.getFileName() + ".zip");
            // A library zip that already exists is reused as it is, so a changed AAR is only
            // compiled again after its zip in flat is deleted.
            if (!Files.exists(zip)) {
                Path src = expandMacros(res, work.resolve("expanded").resolve(lib.getFileName().toString()));
                run("aapt2", "compile", "--dir", src.toString(), "-o", zip.toString());
            }
            inputs.add(zip.toString());
        }
        Path appRes = project.resolve("src/main/res");
        Path appZip = flat.resolve("app.zip");
        // The app zip is always rebuilt, and it is removed when src/main/res is empty, so a stale
        // app zip never reaches the link.
        Files.deleteIfExists(appZip);
        if (Files.isDirectory(appRes) && !isEmpty(appRes)) {
            run("aapt2", "compile", "--dir", appRes.toString(), "-o", appZip.toString());
        }

        Path manifest = work.resolve("AndroidManifest.xml");
        // The merge must run before the link, which reads the merged file through --manifest.
        Files.writeString(manifest, mergeManifest(project.resolve("src/main/AndroidManifest.xml"), libs));

        Path apk = work.resolve("resources.apk"), rtxt = work.resolve("R.txt");
        // The --java option writes an R for the custom package and for each extra package into
        // gen. The R.txt file lists every linked symbol with its final id, which writeLibraryRs
        // depends on.
        List<String> link = new ArrayList<>(List.of("aapt2", "link", "-o", apk.toString(), "-I", framework.toString(),
                "--manifest", manifest.toString(), "--auto-add-overlay", "--java", gen.toString(),
                "--custom-package", APP_PACKAGE, "--extra-packages", String.join(":", EXTRA_PACKAGES),
                "--output-text-symbols", rtxt.toString()));
        Path stableIds = project.resolve("src/main/stable-ids.txt");
        if (Files.exists(stableIds)) link.addAll(List.of("--stable-ids", stableIds.toString()));
        Path assets = project.resolve("src/main/assets");
        if (Files.isDirectory(assets)) link.addAll(List.of("-A", assets.toString()));
        // The first compiled input is passed plain and every later one after -R as an overlay, so
        // a later library, and last of all the app, overrides same-named resources from earlier
        // ones. The --auto-add-overlay option lets overlays add new names.
        boolean first = true;
        for (String in : inputs) {
            if (!first) link.add("-R");
            link.add(in);
            first = false;
        }
        if (Files.exists(appZip)) {
            if (!first) link.add("-R");
            link.add(appZip.toString());
        }
        run(link.toArray(new String[0]));

        // This step must follow the link because it reads the R.txt that the link writes.
        writeLibraryRs(libs, rtxt, gen);

        Path config = target.resolve("test-config/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The assets path is written even when the directory does not exist, whereas the link only
        // passes -A when it does.
        Files.writeString(config, "android_resource_apk=" + apk + "\n"
                + "android_merged_manifest=" + manifest + "\n"
                + "android_merged_assets=" + assets + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /** This aapt2 knows no {@code <macro>}: each {@code @macro/x} is replaced by its value and the macros dropped. */
    static Path expandMacros(Path res, Path out) throws IOException {
        // All XML files of one library feed a single map, so a macro name defined twice keeps
        // whichever definition is read last.
        Map<String, String> macros = new HashMap<>();
        Pattern def = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path f : files) {
            if (!f.toString().endsWith(".xml")) continue;
            Matcher m = def.matcher(Files.readString(f, StandardCharsets.UTF_8));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        // With no macros, the original res directory is compiled directly and nothing is copied.
        if (macros.isEmpty()) return res;
        // The output is cleared first, so files that were removed from the AAR do not survive in
        // the expanded copy.
        deleteTree(out);
        for (Path f : files) {
            Path dst = out.resolve(res.relativize(f).toString());
            Files.createDirectories(dst.getParent());
            if (!f.toString().endsWith(".xml")) {
                Files.copy(f, dst);
                continue;
            }
            // Macro definitions are removed from the text before substitution, so none of them
            // reach aapt2.
            String text = def.matcher(Files.readString(f, StandardCharsets.UTF_8)).replaceAll("");
            // Up to five passes resolve a macro whose value is itself a macro reference. For
            // example, with a = @macro/b and b = 8dp, @macro/a becomes @macro/b and then 8dp.
            // Deeper chains keep the reference that is left.
            for (int i = 0; i < 5 && text.contains("@macro/"); i++) {
                for (Map.Entry<String, String> e : macros.entrySet()) {
                    // A reference is replaced only when it is the whole text of an element or the
                    // end of an attribute value, that is, when it is followed by < or ". This way
                    // macro a does not hit @macro/ab.
                    text = text.replace("@macro/" + e.getKey() + "<", e.getValue() + "<")
                            .replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"");
                }
            }
            Files.writeString(dst, text, StandardCharsets.UTF_8);
        }
        return out;
    }

    /** The app's manifest with the {@code <application>} children of every AAR manifest merged in by name. */
    static String mergeManifest(Path appManifest, List<Path> libs) throws Exception {
        String androidNs = "http://schemas.android.com/apk/res/android";
        javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        org.w3c.dom.Document app = factory.newDocumentBuilder().parse(appManifest.toFile());
        // Library children are appended under the first application element of the app manifest.
        org.w3c.dom.Element application = (org.w3c.dom.Element) app.getElementsByTagName("application").item(0);
        Map<String, org.w3c.dom.Element> byName = new HashMap<>();
        for (Path lib : libs) {
            Path m = lib.resolve("AndroidManifest.xml");
            if (!Files.exists(m)) continue;
            // The placeholder is replaced in the raw text before parsing.
            String text = Files.readString(m, StandardCharsets.UTF_8).replace("${applicationId}", APP_PACKAGE);
            org.w3c.dom.Document doc = factory.newDocumentBuilder().parse(new org.xml.sax.InputSource(new StringReader(text)));
            org.w3c.dom.NodeList apps = doc.getElementsByTagName("application");
            if (apps.getLength() == 0) continue;
            for (org.w3c.dom.Node n = apps.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof org.w3c.dom.Element)) continue;
                // importNode copies the node into the app document, which appendChild requires.
                org.w3c.dom.Element e = (org.w3c.dom.Element) app.importNode(n, true);
                stripTools(e);
                // The key is the tag plus android:name, for example "activity com.x.Foo". Elements
                // without android:name get an empty name, so every such element with the same tag
                // merges into the first one.
                String key = e.getTagName() + " " + e.getAttributeNS(androidNs, "name");
                org.w3c.dom.Element existing = byName.get(key);
                // The first occurrence is appended. A later one with the same key only gives up
                // its children, and its own attributes are dropped.
                if (existing == null) {
                    byName.put(key, e);
                    application.appendChild(e);
                } else {
                    while (e.getFirstChild() != null) existing.appendChild(e.getFirstChild());
                }
            }
        }
        StringWriter out = new StringWriter();
        javax.xml.transform.TransformerFactory.newInstance().newTransformer()
                .transform(new javax.xml.transform.dom.DOMSource(app), new javax.xml.transform.stream.StreamResult(out));
        return out.toString();
    }

    static void stripTools(org.w3c.dom.Element e) {
        org.w3c.dom.NamedNodeMap attrs = e.getAttributes();
        // The loop runs backwards because removing an attribute shifts the indices of the later
        // ones.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            org.w3c.dom.Node a = attrs.item(i);
            if ("http://schemas.android.com/tools".equals(a.getNamespaceURI())) e.removeAttributeNode((org.w3c.dom.Attr) a);
        }
        for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof org.w3c.dom.Element) stripTools((org.w3c.dom.Element) n);
        }
    }

    /** Each library's R, with the names of its R.txt and the final ids of the linked table. */
    static void writeLibraryRs(List<Path> libs, Path rtxt, Path gen) throws IOException {
        Map<String, String> finals = new HashMap<>();
        // An R.txt line such as "int drawable icon 0x7f080001" becomes the key "drawable icon"
        // with the value "int 0x7f080001". The split limit of four keeps a styleable array's whole
        // brace list in p[3].
        for (String line : Files.readAllLines(rtxt)) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) finals.put(p[1] + " " + p[2], p[0] + " " + p[3]);
        }
        // These packages already got an R from the link through --custom-package and
        // --extra-packages, so writing another would duplicate the class.
        Set<String> own = new HashSet<>(List.of(EXTRA_PACKAGES));
        own.add(APP_PACKAGE);
        Map<String, Set<String>> byPackage = new TreeMap<>();
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        for (Path lib : libs) {
            Path r = lib.resolve("R.txt"), m = lib.resolve("AndroidManifest.xml");
            if (!Files.exists(r) || !Files.exists(m)) continue;
            Matcher matcher = pkg.matcher(Files.readString(m, StandardCharsets.UTF_8));
            // The package is the first package="..." match in the manifest text, and a manifest
            // without one is skipped.
            if (!matcher.find() || own.contains(matcher.group(1))) continue;
            // Libraries that share a package merge their names into one set. The sorted set and
            // map make the generated source identical from run to run.
            Set<String> names = byPackage.computeIfAbsent(matcher.group(1), k -> new TreeSet<>());
            for (String line : Files.readAllLines(r)) {
                String[] p = line.split(" ", 4);
                if (p.length == 4) names.add(p[1] + " " + p[2]);
            }
        }
        for (Map.Entry<String, Set<String>> e : byPackage.entrySet()) {
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String key : e.getValue()) {
                String value = finals.get(key);
                // A name in a library's R.txt that the linked table lacks is left out of that
                // library's R.
                if (value == null) continue;
                String[] k = key.split(" "), v = value.split(" ", 2);
                // An int[] entry uses its R.txt brace list, for example "{ 0x7f040001, 0x7f040002
                // }", directly as the array initializer.
                String decl = v[0].equals("int[]")
                        ? "public static final int[] " + k[1] + " = " + v[1] + ";"
                        : "public static final int " + k[1] + " = " + v[1] + ";";
                types.computeIfAbsent(k[0], t -> new StringBuilder()).append("    ").append(decl).append('\n');
            }
            StringBuilder src = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
                src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
            }
            src.append("}\n");
            Path file = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, src);
        }
    }

    static boolean isEmpty(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.noneMatch(Files::isRegularFile);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order lists children before their parents, so every directory is already
            // empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static void run(String... cmd) throws IOException, InterruptedException {
        // inheritIO sends the tool's output to the build log, and a nonzero exit stops the build
        // with an exception.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd).substring(0, 200));
    }
}
