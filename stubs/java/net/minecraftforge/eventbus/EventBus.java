// Stand-in for Forge's event bus implementation: a plain synchronous bus (the host makes one per mod, plus the Forge bus).
package net.minecraftforge.eventbus;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.SourceInterpreter;
import org.objectweb.asm.tree.analysis.SourceValue;

public class EventBus implements IEventBus {

    private record Listener(Class<?> eventType, Consumer<Event> call) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Set<Object> registered = Collections.newSetFromMap(new IdentityHashMap<>());

    @Override
    public void register(Object target) {
        synchronized (registered) {
            if (!registered.add(target)) {
                return;
            }
        }
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Method method : subscriberMethods(type, statics)) {
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method
                    + " must take exactly one Event parameter");
            }
            method.setAccessible(true);
            Object receiver = statics ? null : target;
            listeners.add(new Listener(params[0], event -> invoke(method, receiver, event)));
        }
    }

    /** The annotated static (or instance) methods of a class and its superclasses; an override hides what it overrides. */
    private static List<Method> subscriberMethods(Class<?> type, boolean statics) {
        List<Method> found = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.isAnnotationPresent(SubscribeEvent.class) || Modifier.isStatic(m.getModifiers()) != statics) {
                    continue;
                }
                if (seen.add(m.getName() + Arrays.toString(m.getParameterTypes()))) {
                    found.add(m);
                }
            }
            if (statics) {
                break;
            }
        }
        return found;
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) {
                throw r;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        Class<?> eventType = eventTypeOf(listener);
        listeners.add(new Listener(eventType, event -> ((Consumer<Event>) listener).accept(event)));
    }

    @Override
    public void post(Event event) {
        for (Listener listener : listeners) {
            if (listener.eventType().isInstance(event)) {
                listener.call().accept(event);
            }
        }
    }

    // ---- finding the event type of a Consumer --------------------------------------------------

    /**
     * A lambda or method reference keeps no generic type at run time, so the type is read from the
     * caller's bytecode: the LambdaMetafactory call that made the Consumer passed to addListener
     * names the instantiated parameter type. A named class implementing {@code Consumer<E>} is read
     * from its generic interfaces.
     */
    private static Class<?> eventTypeOf(Consumer<?> listener) {
        Class<?> fromClass = fromGenericInterfaces(listener.getClass());
        if (fromClass != null) {
            return fromClass;
        }
        StackWalker.StackFrame caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
            .walk(frames -> frames
                .filter(f -> !IEventBus.class.isAssignableFrom(f.getDeclaringClass()))
                .findFirst()
                .orElseThrow());
        try {
            String internal = fromCallerBytecode(caller);
            if (internal != null) {
                Class<?> type = Class.forName(internal.replace('/', '.'), false, caller.getDeclaringClass().getClassLoader());
                if (Event.class.isAssignableFrom(type)) {
                    return type;
                }
            }
        } catch (IOException | AnalyzerException | ClassNotFoundException | RuntimeException e) {
            throw new IllegalArgumentException("cannot tell the event type of the listener added at " + caller, e);
        }
        throw new IllegalArgumentException("cannot tell the event type of the listener added at " + caller);
    }

    private static Class<?> fromGenericInterfaces(Class<?> type) {
        if (type.isSynthetic() || type.isHidden()) {
            return null;
        }
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces()) {
                if (t instanceof ParameterizedType p && p.getRawType() == Consumer.class
                    && p.getActualTypeArguments()[0] instanceof Class<?> arg && Event.class.isAssignableFrom(arg)) {
                    return arg;
                }
            }
        }
        return null;
    }

    /** A label the class reader creates, remembering its bytecode offset. */
    private static final class OffsetLabel extends Label {
        final int offset;

        OffsetLabel(int offset) {
            this.offset = offset;
        }
    }

    /** The internal name of the event type, or null when the caller's code does not show it. */
    private static String fromCallerBytecode(StackWalker.StackFrame caller) throws IOException, AnalyzerException {
        Class<?> owner = caller.getDeclaringClass();
        String resource = owner.getName().replace('.', '/') + ".class";
        ClassLoader loader = owner.getClassLoader() != null ? owner.getClassLoader() : ClassLoader.getSystemClassLoader();
        String methodName = caller.getMethodName();
        String methodDesc = caller.getDescriptor();
        MethodNode[] found = new MethodNode[1];
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) {
                return null;
            }
            new ClassReader(in) {
                @Override
                protected Label readLabel(int bytecodeOffset, Label[] labels) {
                    if (labels[bytecodeOffset] == null) {
                        labels[bytecodeOffset] = new OffsetLabel(bytecodeOffset);
                    }
                    return labels[bytecodeOffset];
                }
            }.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                                                 String[] exceptions) {
                    if (!name.equals(methodName) || !descriptor.equals(methodDesc)) {
                        return null;
                    }
                    found[0] = new MethodNode(Opcodes.ASM9, access, name, descriptor, signature, exceptions) {
                        // Keeps the reader's labels, so their offsets can be read.
                        @Override
                        protected LabelNode getLabelNode(Label label) {
                            if (!(label.info instanceof LabelNode)) {
                                label.info = new LabelNode(label);
                            }
                            return (LabelNode) label.info;
                        }
                    };
                    return found[0];
                }
            }, 0);
        }
        MethodNode method = found[0];
        if (method == null) {
            return null;
        }
        // The addListener(Consumer) calls after the last label at or before the caller's bytecode
        // index and before the next one: the caller's call is one of them.
        int bci = caller.getByteCodeIndex();
        List<MethodInsnNode> calls = new ArrayList<>();
        boolean inSegment = false;
        for (AbstractInsnNode insn : method.instructions) {
            if (insn instanceof LabelNode l && l.getLabel() instanceof OffsetLabel ol) {
                if (ol.offset <= bci) {
                    calls.clear();
                    inSegment = true;
                } else if (inSegment) {
                    break;
                }
            } else if (inSegment && insn instanceof MethodInsnNode m && m.name.equals("addListener")
                && m.desc.equals("(Ljava/util/function/Consumer;)V")) {
                calls.add(m);
            }
        }
        if (calls.size() != 1) {
            return null;
        }
        Frame<SourceValue>[] frames = new Analyzer<>(new SourceInterpreter())
            .analyze(owner.getName().replace('.', '/'), method);
        int index = method.instructions.indexOf(calls.get(0));
        Frame<SourceValue> frame = frames[index];
        return lambdaType(method, frames, frame.getStack(frame.getStackSize() - 1), 0);
    }

    /** Follows a stack value back to the lambda factory that made it, through local variables. */
    private static String lambdaType(MethodNode method, Frame<SourceValue>[] frames, SourceValue value, int depth) {
        if (value.insns.size() != 1 || depth > 8) {
            return null;
        }
        AbstractInsnNode source = value.insns.iterator().next();
        if (source instanceof InvokeDynamicInsnNode indy && indy.bsm.getOwner().equals("java/lang/invoke/LambdaMetafactory")
            && indy.bsmArgs.length >= 3 && indy.bsmArgs[2] instanceof org.objectweb.asm.Type instantiated) {
            org.objectweb.asm.Type[] args = instantiated.getArgumentTypes();
            return args.length == 1 && args[0].getSort() == org.objectweb.asm.Type.OBJECT ? args[0].getInternalName() : null;
        }
        if (source instanceof VarInsnNode load && load.getOpcode() == Opcodes.ALOAD) {
            Frame<SourceValue> frame = frames[method.instructions.indexOf(load)];
            SourceValue stored = frame.getLocal(load.var);
            if (stored.insns.size() != 1) {
                return null;
            }
            AbstractInsnNode store = stored.insns.iterator().next();
            if (store instanceof VarInsnNode s && s.getOpcode() == Opcodes.ASTORE) {
                Frame<SourceValue> before = frames[method.instructions.indexOf(store)];
                return lambdaType(method, frames, before.getStack(before.getStackSize() - 1), depth + 1);
            }
        }
        return null;
    }
}
