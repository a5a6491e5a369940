// Stand-in for the APM agent's weaver: merges each @Weaving class of the plug-in jar into the class of the same name.
package valvadex.agent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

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

public class Weaver implements ClassFileTransformer, Opcodes {
    private static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
    private static final String SKIP_METHOD = "Lvalvadex/agent/api/weaving/SkipMethod;";
    private static final String ORIGIN_METHOD = "valvadex/agent/api/weaving/OriginMethod";

    /** The plug-in's @Weaving classes by internal name. */
    private final Map<String, byte[]> weaves = new HashMap<>();

    public static void premain(String pluginJar, Instrumentation inst) throws IOException {
        Configure.getInstance(); // the agent reads its settings when it starts
        JarFile jar = new JarFile(pluginJar);
        inst.appendToSystemClassLoaderSearch(jar);
        Weaver weaver = new Weaver();
        for (JarEntry entry : Collections.list(jar.entries())) {
            if (entry.getName().endsWith(".class")) {
                try (InputStream in = jar.getInputStream(entry)) {
                    ClassReader reader = new ClassReader(in);
                    if (has(read(reader).invisibleAnnotations, WEAVING)) {
                        weaver.weaves.put(reader.getClassName(), reader.b);
                    }
                }
            }
        }
        inst.addTransformer(weaver);
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        byte[] weave = weaves.get(className);
        if (weave == null) {
            return null;
        }
        try {
            ClassNode target = read(new ClassReader(bytes));
            merge(read(new ClassReader(weave)), target);
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            target.accept(writer);
            return writer.toByteArray();
        } catch (Throwable t) {
            Logger.println("weaver", t);
            return null;
        }
    }

    private static ClassNode read(ClassReader reader) {
        ClassNode node = new ClassNode();
        reader.accept(node, 0);
        return node;
    }

    private static boolean has(List<AnnotationNode> annotations, String desc) {
        return annotations != null && annotations.stream().anyMatch(a -> a.desc.equals(desc));
    }

    private static void merge(ClassNode weave, ClassNode target) {
        for (FieldNode field : weave.fields) {
            if (target.fields.stream().noneMatch(f -> f.name.equals(field.name))) {
                target.fields.add(field);
            }
        }
        for (MethodNode method : weave.methods) {
            if ((method.access & ACC_ABSTRACT) != 0 || method.name.equals("<clinit>") || has(method.invisibleAnnotations, SKIP_METHOD)) {
                continue;
            }
            MethodNode original = target.methods.stream()
                    .filter(m -> m.name.equals(method.name) && m.desc.equals(method.desc)).findFirst().orElse(null);
            if (method.name.equals("<init>")) {
                if (original != null) {
                    appendInitializers(method, original);
                }
            } else if (original == null) {
                target.methods.add(method);
            } else {
                String renamed = original.name + "$origin";
                callOriginal(method, target.name, renamed);
                method.access = original.access;
                method.signature = original.signature;
                method.exceptions = original.exceptions;
                original.name = renamed;
                original.access = original.access & ~(ACC_PUBLIC | ACC_PROTECTED) | ACC_PRIVATE;
                target.methods.add(method);
            }
        }
    }

    /** Replaces each OriginMethod.call() with a call of the renamed original, with this and all parameters. */
    private static void callOriginal(MethodNode method, String owner, String renamed) {
        boolean isStatic = (method.access & ACC_STATIC) != 0;
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals(ORIGIN_METHOD)) {
                InsnList call = new InsnList();
                int slot = isStatic ? 0 : 1;
                if (!isStatic) {
                    call.add(new VarInsnNode(ALOAD, 0));
                }
                for (Type arg : Type.getArgumentTypes(method.desc)) {
                    call.add(new VarInsnNode(arg.getOpcode(ILOAD), slot));
                    slot += arg.getSize();
                }
                call.add(new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, owner, renamed, method.desc, false));
                if (Type.getReturnType(method.desc) == Type.VOID_TYPE) {
                    call.add(new InsnNode(ACONST_NULL));
                }
                method.instructions.insert(insn, call);
                method.instructions.remove(insn);
            }
        }
    }

    /** Puts the weave constructor's field initialisers, the code after its super() call, before each return. */
    private static void appendInitializers(MethodNode weaveInit, MethodNode init) {
        List<AbstractInsnNode> initializers = new ArrayList<>();
        boolean afterSuper = false;
        for (AbstractInsnNode insn : weaveInit.instructions) {
            int type = insn.getType();
            if (afterSuper && insn.getOpcode() != RETURN && type != AbstractInsnNode.LABEL
                    && type != AbstractInsnNode.LINE && type != AbstractInsnNode.FRAME) {
                initializers.add(insn);
            }
            afterSuper |= insn.getOpcode() == INVOKESPECIAL && ((MethodInsnNode) insn).name.equals("<init>");
        }
        for (AbstractInsnNode insn : init.instructions.toArray()) {
            if (insn.getOpcode() == RETURN) {
                InsnList copy = new InsnList();
                initializers.forEach(i -> copy.add(i.clone(Collections.emptyMap())));
                init.instructions.insertBefore(insn, copy);
            }
        }
    }
}
