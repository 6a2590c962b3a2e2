import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Build tool: writes PACKAGE's R.java from an AAR's R.txt (java RTxtToJava.java R.txt PACKAGE OUTDIR).
 * Resource ids get unique non-zero values from 0x7e000001 on; styleable indices and arrays stay as given.
 */
public class RTxtToJava {
  public static void main(String[] args) throws Exception {
    Map<String, StringBuilder> types = new LinkedHashMap<>();
    int id = 0x7e000000;
    for (String line : Files.readAllLines(Path.of(args[0]))) {
      String[] p = line.trim().split(" ", 4);
      if (p.length < 4) continue;
      StringBuilder body = types.computeIfAbsent(p[1], t -> new StringBuilder());
      String value = p[3];
      if (p[0].equals("int") && !p[1].equals("styleable")) {
        value = "0x" + Integer.toHexString(++id);
      }
      body.append("    public static ").append(p[0]).append(' ').append(p[2]).append(" = ").append(value).append(";\n");
    }
    StringBuilder out = new StringBuilder("package " + args[1] + ";\n\npublic final class R {\n");
    types.forEach((type, body) -> out.append("  public static final class ").append(type).append(" {\n").append(body).append("  }\n"));
    Path dir = Path.of(args[2], args[1].split("\\."));
    Files.createDirectories(dir);
    Files.writeString(dir.resolve("R.java"), out.append("}\n").toString());
  }
}
