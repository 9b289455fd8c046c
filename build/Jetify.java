/*
 * Rewrites compiled class files in place so that references to two old support classes name their
 * AndroidX replacements instead. main walks the directory given as its first argument and hands
 * each .class file's bytes to rewrite. rewrite copies the header, re-encodes every constant pool
 * entry with its Utf8 strings renamed, and appends the rest of the file unchanged. Only files in
 * which some string changed are written back.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Build step, run by build/android.sh as `java build/Jetify.java <classes dir>`: GraphView 4.2.2
 * was built against the old support library, so its class files name two support classes whose
 * AndroidX equivalents are on the class path. This rewrites those names in each class file's
 * constant pool, as Gradle's jetifier does, and copies every other byte unchanged.
 */
public class Jetify {
  private static final String[][] RENAMES = {
    {"android/support/v4/view/ViewCompat", "androidx/core/view/ViewCompat"},
    {"android/support/v4/widget/EdgeEffectCompat", "androidx/core/widget/EdgeEffectCompat"},
  };

  public static void main(String[] args) throws IOException {
    List<Path> classes;
    // The walk is collected and its stream closed before any file is rewritten.
    try (Stream<Path> files = Files.walk(Paths.get(args[0]))) {
      classes = files.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
    }
    for (Path file : classes) {
      byte[] original = Files.readAllBytes(file);
      byte[] rewritten = rewrite(original);
      if (rewritten != null) {
        Files.write(file, rewritten);
      }
    }
  }

  /** Returns the rewritten class file, or null when it names none of the renamed classes. */
  private static byte[] rewrite(byte[] classFile) throws IOException {
    DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(classFile));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(in.readInt()); // magic
    out.writeInt(in.readInt()); // minor and major version
    int count = in.readUnsignedShort();
    out.writeShort(count);
    boolean changed = false;
    // Pool entries are numbered from 1, and count is one more than the last index, so a count of
    // 10 means entries 1 to 9.
    for (int i = 1; i < count; i++) {
      int tag = in.readUnsignedByte();
      out.writeByte(tag);
      switch (tag) {
        case 1: // Utf8
          // Class files store Utf8 constants in the same modified UTF-8 form with a two-byte
          // length that readUTF and writeUTF use. Substring replacement also renames the class
          // inside descriptors such as Landroid/support/v4/view/ViewCompat; in field and method
          // types.
          String text = in.readUTF();
          String renamed = text;
          for (String[] rename : RENAMES) {
            renamed = renamed.replace(rename[0], rename[1]);
          }
          changed |= !renamed.equals(text);
          out.writeUTF(renamed);
          break;
        case 5: // Long
        case 6: // Double: takes two entries
          out.writeLong(in.readLong());
          i++;
          break;
        case 7: case 8: case 16: case 19: case 20: // Class, String, MethodType, Module, Package
          out.writeShort(in.readUnsignedShort());
          break;
        case 15: // MethodHandle
          out.writeByte(in.readUnsignedByte());
          out.writeShort(in.readUnsignedShort());
          break;
        default: // Integer, Float, the refs, NameAndType, Dynamic, InvokeDynamic: four bytes
          out.writeInt(in.readInt());
          break;
      }
    }
    if (!changed) {
      return null;
    }
    // Everything after the pool refers to constants by index, and every entry kept its index, so
    // the remaining bytes stay valid as they are.
    in.transferTo(out);
    out.flush();
    return bytes.toByteArray();
  }
}
