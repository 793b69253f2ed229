/*
 * Android resource/AAR step of the Maven build, run by exec-maven-plugin at generate-sources
 * as a single-file Java program (java build-support/AndroidPrep.java key=value ...).
 *
 *  1. unpacks every AAR that Maven resolved (lists written by dependency:build-classpath),
 *  2. copies classes.jar (+ libs/*.jar) of each AAR into target/classes (main-scope AARs) or
 *     target/test-classes (test-only AARs), which Maven already puts on the class paths,
 *  3. rewrites the few aapt2-only constructs of library res/ that aapt 1 rejects, and builds
 *     framework-extras.apk: the framework resources newer than API 29 that the res/ trees
 *     refer to (android:lStar, @android:color/system_*...), as an "android" package with the
 *     real ids from android-all's android.R, so Debian's aapt 1 (API 29) can link them,
 *  4. runs aapt once over the app's res + every AAR's res (app first = highest priority),
 *     producing the resource APK for Robolectric and R.txt; writes R.java for the app (all
 *     symbols) and for every library package (symbols of the AAR's own R.txt, final ids)
 *     and compiles them into target/classes,
 *  5. writes com/android/tools/test_config.properties into target/test-classes,
 *  6. copies src/main/java into target/main-src, less the files named in the exclusion list
 *     (first-commit files that don't compile yet), for kotlinc, kapt and javac.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

public class AndroidPrep {
  static Map<String, String> opt = new HashMap<>();

  static String o(String k) {
    String v = opt.get(k);
    if (v == null) throw new IllegalArgumentException("missing option " + k);
    return v;
  }

  public static void main(String[] args) throws Exception {
    for (String a : args) {
      int i = a.indexOf('=');
      opt.put(a.substring(0, i), a.substring(i + 1));
    }
    long t0 = System.nanoTime();
    Path base = Paths.get(o("basedir"));
    copySources(base.resolve(o("srcIn")), Paths.get(o("srcOut")), base.resolve(o("excludes")));
    Path out = Paths.get(o("outDir"));                 // target/android
    Path classes = Paths.get(o("classesDir"));
    Path testClasses = Paths.get(o("testClassesDir"));
    Path manifest = base.resolve(o("manifest"));
    Path appRes = base.resolve(o("res"));
    Path assets = base.resolve(o("assets"));
    String aapt = o("aapt");
    try {
      capture(List.of(aapt, "version"));
    } catch (IOException e) {
      throw new IllegalStateException("aapt not found (" + aapt + "): apt-get install aapt android-framework-res", e);
    }
    Path frameworkApk = Paths.get(o("frameworkApk"));
    if (!Files.isRegularFile(frameworkApk))
      throw new IllegalStateException(frameworkApk + " missing: apt-get install android-framework-res");

    List<Path> mainAars = readList(Paths.get(o("aarsMain")));
    List<Path> allAars = readList(Paths.get(o("aarsTest")));
    Set<Path> mainSet = new HashSet<>(mainAars);
    List<Path> testOnly = allAars.stream().filter(p -> !mainSet.contains(p)).collect(Collectors.toList());

    Files.createDirectories(out);
    Files.createDirectories(classes);
    Files.createDirectories(testClasses);

    // 1 + 2: unpack AARs, copy their classes
    List<Path> resDirs = new ArrayList<>();
    Map<String, List<Path>> libSymbols = new LinkedHashMap<>();   // package -> R.txt files
    Set<String> seenKotlinModules = new HashSet<>();
    for (Path aar : mainAars) {
      Path dir = unpackAar(aar, out.resolve("aar"));
      copyClasses(dir, classes, seenKotlinModules);
      Path res = dir.resolve("res");
      if (Files.isDirectory(res) && hasFiles(res)) resDirs.add(res);
      String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
      if (pkg != null && Files.exists(dir.resolve("R.txt")))
        libSymbols.computeIfAbsent(pkg, k -> new ArrayList<>()).add(dir.resolve("R.txt"));
    }
    Set<String> seenTestModules = new HashSet<>(seenKotlinModules);
    for (Path aar : testOnly) {
      Path dir = unpackAar(aar, out.resolve("aar"));
      copyClasses(dir, testClasses, seenTestModules);
    }

    sanitizeResources(resDirs);

    // 3: framework resources newer than API 29, as an extra "android" package for aapt
    List<Path> allRes = new ArrayList<>();
    if (Files.isDirectory(appRes)) allRes.add(appRes);
    allRes.addAll(resDirs);
    Path extrasApk = buildFrameworkExtras(aapt, frameworkApk, Paths.get(o("androidAllJar")), manifest, allRes, out);

    // 4: aapt over app + library resources
    String appPkg = manifestPackage(manifest);
    libSymbols.remove(appPkg);
    Path gen = out.resolve("r-src"), aaptJ = out.resolve("aapt-r"), symDir = out.resolve("symbols");
    for (Path d : List.of(gen, aaptJ, symDir)) { deleteTree(d); Files.createDirectories(d); }
    Path resApk = out.resolve("resources.ap_");
    if (!Files.isDirectory(assets)) assets = Files.createDirectories(out.resolve("empty-assets"));
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "--no-version-vectors", "-M", manifest.toString(),
        "-I", frameworkApk.toString(),
        "-A", assets.toString(), "-J", aaptJ.toString(), "--output-text-symbols", symDir.toString(),
        "-F", resApk.toString()));
    // the extras package goes first: aapt 1 checks an attribute's entry index against the
    // first package of the "android" group, and the extras' attr type is the larger one
    if (extrasApk != null) { int i = cmd.indexOf("-I"); cmd.add(i, extrasApk.toString()); cmd.add(i, "-I"); }
    if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
    for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
    run(cmd);

    // R classes: the app's with every symbol, each library package's with the symbols of its
    // own R.txt (as the Android Gradle plugin does), all with the ids of this aapt run.
    // (aapt --extra-packages would give every package the full table: 78 x 7000 fields.)
    Map<String, String[]> table = new LinkedHashMap<>();
    for (String line : Files.readAllLines(symDir.resolve("R.txt"))) {
      String[] f = line.split(" ", 4);
      if (f.length == 4) table.put(f[1] + " " + f[2], f);
    }
    writeR(gen, appPkg, table.values());
    int missing = 0;
    for (Map.Entry<String, List<Path>> e : libSymbols.entrySet()) {
      Map<String, String[]> sub = new LinkedHashMap<>();
      for (Path rtxt : e.getValue()) for (String line : Files.readAllLines(rtxt)) {
        String[] f = line.split(" ", 4);
        if (f.length < 4) continue;
        String[] v = table.get(f[1] + " " + f[2]);
        if (v != null) sub.put(f[1] + " " + f[2], v); else missing++;
      }
      if (!sub.isEmpty()) writeR(gen, e.getKey(), sub.values());
    }
    if (missing > 0) System.out.println("[AndroidPrep] " + missing + " library R.txt symbols not in the final table (left out)");

    List<File> rFiles;
    try (Stream<Path> s = Files.walk(gen)) {
      rFiles = s.filter(p -> p.toString().endsWith(".java")).map(Path::toFile).collect(Collectors.toList());
    }
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
      List<String> jopts = List.of("-d", classes.toString(), "--release", "8", "-nowarn", "-Xlint:-options",
          "-encoding", "UTF-8", "-g:none", "-implicit:none");
      boolean ok = javac.getTask(null, fm, null, jopts, null, fm.getJavaFileObjectsFromFiles(rFiles)).call();
      if (!ok) throw new IllegalStateException("javac failed on generated R classes");
    }

    // 5: Robolectric's build-system properties
    Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Properties p = new Properties();
    p.setProperty("android_merged_manifest", manifest.toAbsolutePath().toString());
    p.setProperty("android_merged_assets", assets.toAbsolutePath().toString());
    p.setProperty("android_resource_apk", resApk.toAbsolutePath().toString());
    p.setProperty("android_custom_package", appPkg);
    try (Writer w = Files.newBufferedWriter(cfg)) { p.store(w, "written by build-support/AndroidPrep.java"); }

    System.out.printf("[AndroidPrep] %d main AARs (%d with res), %d test-only AARs, %d R classes, %.1fs%n",
        mainAars.size(), resDirs.size(), testOnly.size(), rFiles.size(),
        (System.nanoTime() - t0) / 1e9);
  }

  /** 6: the source tree for the compilers, without the excluded files (one path a line, relative to srcIn). */
  static void copySources(Path in, Path out, Path excludes) throws IOException {
    Set<String> skip = new HashSet<>();
    if (Files.exists(excludes)) for (String l : Files.readAllLines(excludes)) {
      l = l.trim();
      if (!l.isEmpty() && !l.startsWith("#")) skip.add(l);
    }
    deleteTree(out);
    int n = 0;
    try (Stream<Path> s = Files.walk(in)) {
      for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
        String rel = in.relativize(f).toString().replace(File.separatorChar, '/');
        if (skip.remove(rel)) continue;
        Path t = out.resolve(rel);
        Files.createDirectories(t.getParent());
        Files.copy(f, t, StandardCopyOption.COPY_ATTRIBUTES);
        n++;
      }
    }
    if (!skip.isEmpty()) throw new IllegalStateException("excluded sources that don't exist: " + skip);
    System.out.printf("[AndroidPrep] %d source files to compile%n", n);
  }

  /**
   * Library res/ trees are written for aapt2; rewrite (in place, idempotently) the few
   * aapt2-only constructs that aapt 1 rejects:
   *  - <macro name="m">v</macro> definitions (Material 1.5+): dropped, @macro/m replaced by v;
   *  - <id name="x"/> (lifecycle, activity, savedstate...): written as <item type="id" name="x"/>;
   *  - an attr listed twice in one declare-styleable (constraintlayout 2.0.x): keep the first;
   *    a format given to an android: attr in a styleable (constraintlayout) is dropped;
   *  - "@id/x" in layouts/drawables before x is declared: written as "@+id/x";
   *  - <dimen name="d">30%</dimen> (Material): written as <item type="dimen" format="fraction">.
   */
  static void sanitizeResources(List<Path> resDirs) throws IOException {
    Pattern macroDef = Pattern.compile("[ \\t]*<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>\\s*?\n?", Pattern.DOTALL);
    Map<String, String> macros = new HashMap<>();
    List<Path> xmls = new ArrayList<>();
    for (Path r : resDirs) try (Stream<Path> s = Files.walk(r)) {
      s.filter(p -> p.toString().endsWith(".xml")).forEach(xmls::add);
    }
    for (Path x : xmls) {
      if (!x.getParent().getFileName().toString().startsWith("values")) continue;
      Matcher m = macroDef.matcher(Files.readString(x));
      while (m.find()) macros.put(m.group(1), m.group(2).trim());
    }
    Pattern macroRef = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    Pattern pctDimen = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*(-?[0-9.]+%p?)\\s*</dimen>");
    Pattern idTag = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
    Pattern styleable = Pattern.compile("(<declare-styleable\\b[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
    Pattern attr = Pattern.compile("[ \\t]*(?:<attr\\b[^>]*?/>|<attr\\b[^>]*?>.*?</attr>)\\s*?\n?", Pattern.DOTALL);
    Pattern attrName = Pattern.compile("<attr\\b[^>]*?\\bname=\"([^\"]+)\"");
    int changed = 0;
    for (Path x : xmls) {
      String s = Files.readString(x), t = s;
      if (t.contains("<macro")) t = macroDef.matcher(t).replaceAll("");
      if (t.contains("@macro/")) {
        // macros may refer to macros
        for (int i = 0; i < 5 && t.contains("@macro/"); i++) {
          t = macroRef.matcher(t).replaceAll(mr -> {
            String v = macros.get(mr.group(1));
            if (v == null) throw new IllegalStateException("unknown macro " + mr.group() + " in " + x);
            return Matcher.quoteReplacement(v);
          });
        }
      }
      boolean values = x.getParent().getFileName().toString().startsWith("values");
      // aapt 1 wants an id created (@+id) before a layout refers to it; aapt2 does not
      if (!values && t.contains("\"@id/")) t = t.replace("\"@id/", "\"@+id/");
      if (values && t.contains("%</dimen>")) t = pctDimen.matcher(t).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
      if (t.contains("<id ")) t = idTag.matcher(t).replaceAll("<item name=\"$1\" type=\"id\"/>");
      if (t.contains("<declare-styleable")) {
        t = styleable.matcher(t).replaceAll(sm -> {
          Set<String> names = new HashSet<>();
          String body = attr.matcher(sm.group(2)).replaceAll(am -> {
            Matcher n = attrName.matcher(am.group());
            if (!n.find()) return Matcher.quoteReplacement(am.group());
            if (!names.add(n.group(1))) return "";
            String a = am.group();
            // a library cannot (re)define a framework attribute's format: aapt 1 says "already defined"
            if (n.group(1).startsWith("android:")) a = a.replaceAll("\\sformat=\"[^\"]*\"", "");
            return Matcher.quoteReplacement(a);
          });
          return Matcher.quoteReplacement(sm.group(1) + body + sm.group(3));
        });
      }
      if (!t.equals(s)) { Files.writeString(x, t); changed++; }
    }
    if (changed > 0) System.out.printf("[AndroidPrep] rewrote %d library resource files for aapt 1 (%d macros)%n", changed, macros.size());
  }

  /** Attribute formats for framework attrs newer than API 29 (default: permissive). */
  static final Map<String, String> ATTR_FORMATS = Map.of(
      "lStar", "float",
      "windowSplashScreenBackground", "color",
      "windowSplashScreenAnimatedIcon", "reference",
      "windowSplashScreenAnimationDuration", "integer",
      "windowSplashScreenIconBackgroundColor", "color",
      "windowSplashScreenBrandingImage", "reference",
      "fontVariationSettings", "string");

  /**
   * Debian's framework-res.apk is API 29; library resources refer to newer framework
   * resources (android:lStar in androidx.core >= 1.6, @android:color/system_* in Material).
   * Every referenced android: name that API 29 lacks is declared here in a resource package
   * named "android" (aapt -x: package id 0x01) whose ids are fixed by public.xml to the real
   * values read from android.R in android-all (the same ids Robolectric's SDK 35 has).
   * Given to aapt with -I before framework-res.apk, aapt resolves both.
   */
  static Path buildFrameworkExtras(String aapt, Path frameworkApk, Path androidAll, Path manifest,
                                   List<Path> resDirs, Path out) throws Exception {
    Set<String> known = new HashSet<>();
    Matcher km = Pattern.compile("spec resource 0x[0-9a-f]{8} android:([a-z]+/[^:\\s]+):")
        .matcher(capture(List.of(aapt, "dump", "resources", frameworkApk.toString())));
    while (km.find()) known.add(km.group(1));

    Set<String> refs = new TreeSet<>();
    List<Pattern> attrRefs = List.of(
        Pattern.compile("\\bandroid:([A-Za-z0-9_]+)\\s*=\\s*\""),
        Pattern.compile("<item\\b[^>]*\\bname=\"android:([A-Za-z0-9_]+)\""),
        Pattern.compile("<attr\\b[^>]*\\bname=\"android:([A-Za-z0-9_]+)\""),
        Pattern.compile("\\?android:(?:attr/)?([A-Za-z0-9_]+)"));
    Pattern otherRef = Pattern.compile("@android:([a-z]+)/([A-Za-z0-9_.]+)");
    List<Path> files = new ArrayList<>(List.of(manifest));
    for (Path r : resDirs) try (Stream<Path> s = Files.walk(r)) {
      s.filter(p -> p.toString().endsWith(".xml")).forEach(files::add);
    }
    for (Path f : files) {
      String s = Files.readString(f);
      if (!s.contains("android:")) continue;
      for (Pattern p : attrRefs) { Matcher m = p.matcher(s); while (m.find()) refs.add("attr/" + m.group(1)); }
      Matcher m = otherRef.matcher(s);
      while (m.find()) refs.add(m.group(1) + "/" + m.group(2));
    }
    refs.removeAll(known);
    if (refs.isEmpty()) return null;

    StringBuilder values = new StringBuilder("<resources>\n"), pub = new StringBuilder("<resources>\n");
    List<String> unknown = new ArrayList<>();
    try (java.net.URLClassLoader cl = new java.net.URLClassLoader(new java.net.URL[] {androidAll.toUri().toURL()}, null)) {
      for (String ref : refs) {
        String type = ref.substring(0, ref.indexOf('/')), name = ref.substring(ref.indexOf('/') + 1);
        int id;
        try {
          id = cl.loadClass("android.R$" + type).getField(name.replace('.', '_')).getInt(null);
        } catch (ReflectiveOperationException e) { unknown.add(ref); continue; }
        String decl;
        switch (type) {
          case "attr": decl = "<attr name=\"" + name + "\" format=\"" + ATTR_FORMATS.getOrDefault(name,
              "reference|string|color|dimension|boolean|integer|float|fraction") + "\"/>"; break;
          case "color": decl = "<color name=\"" + name + "\">#00000000</color>"; break;
          case "dimen": decl = "<dimen name=\"" + name + "\">0dp</dimen>"; break;
          case "string": decl = "<string name=\"" + name + "\">-</string>"; break;
          case "integer": decl = "<integer name=\"" + name + "\">0</integer>"; break;
          case "bool": decl = "<bool name=\"" + name + "\">false</bool>"; break;
          case "style": decl = "<style name=\"" + name + "\"/>"; break;
          case "drawable": decl = "<drawable name=\"" + name + "\">#00000000</drawable>"; break;
          case "id": decl = "<item type=\"id\" name=\"" + name + "\"/>"; break;
          default: unknown.add(ref); continue;
        }
        values.append("  ").append(decl).append('\n');
        pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id));
      }
    }
    if (!unknown.isEmpty()) System.out.println("[AndroidPrep] not in API 29 nor public in android-all: " + unknown);
    Path dir = out.resolve("framework-extras");
    deleteTree(dir);
    Files.createDirectories(dir.resolve("res/values"));
    Files.writeString(dir.resolve("AndroidManifest.xml"),
        "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
    Files.writeString(dir.resolve("res/values/extras.xml"), values.append("</resources>\n"));
    Files.writeString(dir.resolve("res/values/public.xml"), pub.append("</resources>\n"));
    Path apk = out.resolve("framework-extras.apk");
    run(List.of(aapt, "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
        "-S", dir.resolve("res").toString(), "-F", apk.toString()));
    System.out.println("[AndroidPrep] framework-extras.apk: " + (refs.size() - unknown.size())
        + " framework resources newer than API 29");
    return apk;
  }

  static String capture(List<String> cmd) throws IOException, InterruptedException {
    Process pr = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    String s = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (pr.waitFor() != 0) throw new IllegalStateException("failed: " + cmd);
    return s;
  }

  /** Writes package/R.java from R.txt lines ("int attr name 0x7f010000", "int[] styleable X { ... }"). */
  static void writeR(Path gen, String pkg, Collection<String[]> symbols) throws IOException {
    Map<String, StringBuilder> byType = new TreeMap<>();
    for (String[] f : symbols) {
      String value = f[0].equals("int[]") ? "{" + f[3].replaceAll("^\\{|\\}$", "").trim() + "}" : f[3];
      byType.computeIfAbsent(f[1], k -> new StringBuilder())
          .append("    public static final ").append(f[0]).append(' ').append(f[2]).append(" = ").append(value).append(";\n");
    }
    StringBuilder sb = new StringBuilder("/* generated by AndroidPrep from aapt's R.txt */\npackage ").append(pkg)
        .append(";\n\npublic final class R {\n  private R() {}\n");
    for (Map.Entry<String, StringBuilder> e : byType.entrySet()) {
      sb.append("  public static final class ").append(e.getKey()).append(" {\n    private ").append(e.getKey())
          .append("() {}\n").append(e.getValue()).append("  }\n");
    }
    Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(f.getParent());
    Files.writeString(f, sb.append("}\n"));
  }

  static List<Path> readList(Path f) throws IOException {
    String s = Files.readString(f).trim();
    if (s.isEmpty()) return List.of();
    List<Path> l = new ArrayList<>();
    for (String e : s.split(Pattern.quote(File.pathSeparator))) if (!e.isBlank() && !l.contains(Paths.get(e.trim()))) l.add(Paths.get(e.trim()));
    return l;
  }

  /** Unzips an .aar into outRoot/<file name without .aar>, once. */
  static Path unpackAar(Path aar, Path outRoot) throws IOException {
    String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
    Path dir = outRoot.resolve(name);
    Path stamp = dir.resolve(".unpacked");
    if (Files.exists(stamp) && Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) >= 0) return dir;
    deleteTree(dir);
    unzip(Files.newInputStream(aar), dir, n -> true, null);
    Files.writeString(stamp, aar.toString());
    return dir;
  }

  /** classes.jar and libs/*.jar of an unpacked AAR into a class directory. */
  static void copyClasses(Path aarDir, Path dest, Set<String> kotlinModules) throws IOException {
    List<Path> jars = new ArrayList<>();
    if (Files.exists(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
    Path libs = aarDir.resolve("libs");
    if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
      s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
    }
    for (Path j : jars) {
      unzip(Files.newInputStream(j), dest, n -> !n.equals("META-INF/MANIFEST.MF") && !n.endsWith("module-info.class")
          && !n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)"), (n, target) -> {
        // Kotlin finds top-level functions through META-INF/*.kotlin_module files: never let
        // two libraries' files overwrite each other (any name ending in .kotlin_module works).
        if (n.startsWith("META-INF/") && n.endsWith(".kotlin_module") && !kotlinModules.add(n)) {
          String alt = n.replace(".kotlin_module", "-" + aarDir.getFileName() + ".kotlin_module");
          return target.getParent().resolve(Paths.get(alt).getFileName().toString());
        }
        return target;
      });
    }
  }

  interface Rename { Path apply(String name, Path target) throws IOException; }
  interface Filter { boolean test(String name); }

  static void unzip(InputStream in, Path dest, Filter filter, Rename rename) throws IOException {
    try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(in))) {
      ZipEntry e;
      while ((e = z.getNextEntry()) != null) {
        String n = e.getName();
        if (e.isDirectory() || !filter.test(n)) continue;
        Path t = dest.resolve(n).normalize();
        if (!t.startsWith(dest)) throw new IOException("bad zip entry " + n);
        if (rename != null) t = rename.apply(n, t);
        Files.createDirectories(t.getParent());
        if (n.startsWith("META-INF/services/") && Files.exists(t)) {      // merge service files
          Files.write(t, ("\n" + new String(z.readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8),
              StandardOpenOption.APPEND);
        } else {
          Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  static String manifestPackage(Path manifest) throws IOException {
    if (!Files.exists(manifest)) return null;
    Matcher m = Pattern.compile("<manifest[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL)
        .matcher(Files.readString(manifest));
    return m.find() ? m.group(1) : null;
  }

  static boolean hasFiles(Path dir) throws IOException {
    try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
    }
  }

  static void run(List<String> cmd) throws IOException, InterruptedException {
    Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String outText = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = pr.waitFor();
    // aapt 1 prints harmless "ResourceType W ... entry count inconsistent" lines for the extras package
    String shown = outText.lines().filter(l -> !l.contains("ResourceType W") || System.getenv("AAPT_VERBOSE") != null)
        .collect(Collectors.joining("\n"));
    if (!shown.isBlank()) System.out.println(shown);
    if (rc != 0) throw new IllegalStateException("command failed (" + rc + "): " + String.join(" ", cmd));
  }
}
