/*
 * Writes the running JDK's FileDescriptor class to the first argument's directory, adding public
 * getInt$ and setInt$ that read and write its int fd field.
 */
package host;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Host stand-in, run by the build before the tests: writes java/io/FileDescriptor.class of the
 * running JDK with Android's getInt$() and setInt$(int) added, for the tests' --patch-module
 * java.base. SocketServer reaches these two methods by reflection, which Robolectric can't shadow.
 */
public class PatchFileDescriptor {
    public static void main(String[] args) throws IOException {
        Path in = FileSystems.getFileSystem(URI.create("jrt:/")).getPath("modules", "java.base", "java/io/FileDescriptor.class");
        ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        new ClassReader(Files.readAllBytes(in)).accept(new ClassVisitor(Opcodes.ASM9, out) {
            @Override
            public void visitEnd() {
                MethodVisitor get = cv.visitMethod(Opcodes.ACC_PUBLIC, "getInt$", "()I", null, null);
                get.visitCode();
                get.visitVarInsn(Opcodes.ALOAD, 0);
                get.visitFieldInsn(Opcodes.GETFIELD, "java/io/FileDescriptor", "fd", "I");
                get.visitInsn(Opcodes.IRETURN);
                get.visitMaxs(0, 0);
                get.visitEnd();
                MethodVisitor set = cv.visitMethod(Opcodes.ACC_PUBLIC, "setInt$", "(I)V", null, null);
                set.visitCode();
                set.visitVarInsn(Opcodes.ALOAD, 0);
                set.visitVarInsn(Opcodes.ILOAD, 1);
                set.visitFieldInsn(Opcodes.PUTFIELD, "java/io/FileDescriptor", "fd", "I");
                set.visitInsn(Opcodes.RETURN);
                set.visitMaxs(0, 0);
                set.visitEnd();
                super.visitEnd();
            }
        }, 0);
        Path target = Paths.get(args[0], "java/io/FileDescriptor.class");
        Files.createDirectories(target.getParent());
        Files.write(target, out.toByteArray());
    }
}
