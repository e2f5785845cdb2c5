// Stand-in for the monitoring agent's weaving: a Java agent that merges the plug-in's @Weaving templates
// into the classes of the same name when they load. Its argument names the plug-in's jar or classes folder.
package valvadex.agent.weaving;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class WeavingAgent implements ClassFileTransformer, Opcodes {
    private static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
    private static final String ORIGIN = "valvadex/agent/api/weaving/OriginMethod";
    private static final String[] BOXES = {null, "java/lang/Boolean", "java/lang/Character", "java/lang/Byte",
            "java/lang/Short", "java/lang/Integer", "java/lang/Float", "java/lang/Long", "java/lang/Double"};

    private final Map<String, ClassReader> templates = new HashMap<String, ClassReader>();

    public static void premain(String plugin, Instrumentation inst) throws IOException {
        WeavingAgent agent = new WeavingAgent();
        File file = new File(plugin);
        if (file.isDirectory()) {
            // A classes folder must be on the class path already, after log4j (as in the tests).
            try (Stream<Path> paths = Files.walk(file.toPath())) {
                for (Path path : (Iterable<Path>) paths::iterator) {
                    if (path.toString().endsWith(".class")) {
                        agent.add(new ClassReader(Files.readAllBytes(path)));
                    }
                }
            }
        } else {
            JarFile jar = new JarFile(file);
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.getName().endsWith(".class")) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        agent.add(new ClassReader(in));
                    }
                }
            }
            // After the application's own class path, so that org.apache.log4j resolves to log4j.
            inst.appendToSystemClassLoaderSearch(jar);
        }
        inst.addTransformer(agent);
    }

    private void add(ClassReader reader) {
        ClassNode node = new ClassNode();
        reader.accept(node, ClassReader.SKIP_CODE);
        // @Weaving has CLASS retention, so javac records it among the invisible annotations.
        if (node.invisibleAnnotations == null) {
            return;
        }
        for (AnnotationNode annotation : node.invisibleAnnotations) {
            if (annotation.desc.equals(WEAVING)) {
                templates.put(node.name, reader);
            }
        }
    }

    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        ClassReader template = templates.get(name);
        if (template == null) {
            return null;
        }
        try {
            return weave(new ClassReader(bytes), template);
        } catch (Throwable t) {
            System.err.println("[weaving] " + name + " was not woven");
            t.printStackTrace();
            return null;
        }
    }

    static byte[] weave(ClassReader target, ClassReader template) {
        ClassNode cls = new ClassNode();
        ClassNode tpl = new ClassNode();
        target.accept(cls, ClassReader.SKIP_FRAMES);
        template.accept(tpl, ClassReader.SKIP_FRAMES);
        for (FieldNode field : tpl.fields) {
            if (cls.fields.stream().noneMatch(f -> f.name.equals(field.name))) {
                cls.fields.add(field);
            }
        }
        for (MethodNode method : tpl.methods) {
            if ((method.access & ACC_ABSTRACT) != 0 || method.name.equals("<init>")) {
                continue;
            }
            MethodNode own = cls.methods.stream()
                    .filter(m -> m.name.equals(method.name) && m.desc.equals(method.desc)).findFirst().orElse(null);
            if (method.name.equals("<clinit>")) {
                method.name = "weave$clinit";
                method.access = ACC_PRIVATE | ACC_STATIC;
                if (own == null) {
                    own = new MethodNode(ACC_STATIC, "<clinit>", "()V", null, null);
                    own.instructions.add(new InsnNode(RETURN));
                    cls.methods.add(own);
                }
                own.instructions.insert(new MethodInsnNode(INVOKESTATIC, cls.name, method.name, "()V", false));
            } else if (own != null) {
                own.name = method.name + "$origin";
                own.access = own.access & ~(ACC_PUBLIC | ACC_PROTECTED) | ACC_PRIVATE;
                callOrigin(cls.name, method, own);
            }
            cls.methods.add(method);
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cls.accept(writer);
        return writer.toByteArray();
    }

    /** Replaces each OriginMethod.call() in the method by a call of the original with the same arguments. */
    private static void callOrigin(String owner, MethodNode method, MethodNode origin) {
        boolean isStatic = (method.access & ACC_STATIC) != 0;
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (!(insn instanceof MethodInsnNode) || !((MethodInsnNode) insn).owner.equals(ORIGIN)) {
                continue;
            }
            InsnList call = new InsnList();
            int slot = 0;
            if (!isStatic) {
                call.add(new VarInsnNode(ALOAD, slot++));
            }
            for (Type arg : Type.getArgumentTypes(method.desc)) {
                call.add(new VarInsnNode(arg.getOpcode(ILOAD), slot));
                slot += arg.getSize();
            }
            call.add(new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, owner, origin.name, origin.desc, false));
            Type result = Type.getReturnType(method.desc);
            if (result.getSort() == Type.VOID) {
                call.add(new InsnNode(ACONST_NULL));
            } else if (result.getSort() < Type.ARRAY) {
                String box = BOXES[result.getSort()];
                call.add(new MethodInsnNode(INVOKESTATIC, box, "valueOf", "(" + result.getDescriptor() + ")L" + box + ";", false));
            }
            method.instructions.insert(insn, call);
            method.instructions.remove(insn);
        }
    }
}
