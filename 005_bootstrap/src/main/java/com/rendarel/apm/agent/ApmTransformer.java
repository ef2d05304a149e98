/*
 * Rewrites classes as they are defined so that matched methods and constructors call the static
 * Dispatcher hooks. The constructor indexes listeners by registered name; transform then gathers
 * candidates by the class's own name and by interfaces found in its raw bytes, drops those whose
 * version condition fails, and weaves the rest in a per-loader Javassist pool. Each hooked target
 * gets an id from Dispatcher.register that is baked into the generated calls. Field and attribute
 * requests add interface methods after hooking. A thread-local flag stops nested transform calls
 * on the same thread, and returning null keeps the defined bytes unchanged.
 */
package com.rendarel.apm.agent;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.api.JavassistAPI;
import com.rendarel.apm.bootstrap.commons.ConditionOnVersion;
import com.rendarel.apm.bootstrap.core.Dispatcher;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.Util;

import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;
import javassist.Modifier;
import javassist.bytecode.AccessFlag;
import javassist.bytecode.Descriptor;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Weaves the listeners' hooks into classes as they are defined: classes by internal
 * name or by an interface they declare; methods by name and parameter list; onStart before the
 * body (after super() in constructors) with argument write-back, onError then rethrow, onFinally
 * always; fields through AttributeAccess, the attribute through TransformAccess; listeners under
 * @ConditionOnVersion only for matching jar versions. Any failure leaves the class as it was.
 */
final class ApmTransformer implements ClassFileTransformer {

    /**
     * Fully qualified name spliced into the generated source text, so the injected calls compile
     * without imports.
     */
    private static final String DISPATCHER = Dispatcher.class.getName();

    /**
     * Name of the volatile field that backs getLopsAttribute and setLopsAttribute in woven
     * classes.
     */
    private static final String ATTR_FIELD = "_$apm_attr";

    /**
     * Keys are compared with the slash-separated internal names the JVM passes to transform, so
     * registrations must use that form to match. A listener naming several classes sits in several
     * lists.
     */
    private final Map<String, List<NamedListener>> byName = new HashMap<String, List<NamedListener>>();

    /**
     * Built once from the keys of byName and passed to matchInterface on every transform to find
     * which registered names the class declares as interfaces.
     */
    private final List<String> allNames;

    private final JavassistAPI javassistApi;

    private final Instrumentation inst;

    /**
     * Named modules whose classes get woven are given a read edge to this module so the injected
     * Dispatcher calls can link.
     */
    private final Module bootModule = Dispatcher.class.getModule();

    /**
     * Concurrent set, so add returns true to exactly one caller and addTag runs at most once per
     * listener even when classes are woven in parallel.
     */
    private final Set<NamedListener> tagged = Collections.newSetFromMap(new ConcurrentHashMap<NamedListener, Boolean>());

    /**
     * One pool per loader, guarded by the synchronized pool method; weak keys do not keep a loader
     * reachable through this map.
     */
    private final Map<ClassLoader, ClassPool> pools = new WeakHashMap<ClassLoader, ClassPool>();

    /**
     * Pool for classes with a null loader, created lazily; it searches only the system class
     * loader.
     */
    private ClassPool bootPool;

    /**
     * Set while this thread is inside transform, so classes loaded during weaving are passed
     * through untouched instead of recursing.
     */
    private final ThreadLocal<Boolean> busy = new ThreadLocal<Boolean>();

    ApmTransformer(List<NamedListener> listeners, JavassistAPI javassistApi, Instrumentation inst) {
        this.javassistApi = javassistApi;
        this.inst = inst;
        // Listeners whose getClasses is null are never indexed and so never apply.
        for (NamedListener listener : listeners) {
            Set<String> classes = listener.getClasses();
            if (classes == null) {
                continue;
            }
            for (String name : classes) {
                byName.computeIfAbsent(name, k -> new ArrayList<NamedListener>()).add(listener);
            }
        }
        this.allNames = new ArrayList<String>(byName.keySet());
    }

    @Override
    public byte[] transform(Module module, ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain pd, byte[] bytes) {
        // Redefinitions and retransforms arrive with classBeingRedefined set and are left alone,
        // as are null names and skipped packages or loaders.
        if (className == null || classBeingRedefined != null || skipped(className, loader)
                || Boolean.TRUE.equals(busy.get())) {
            return null;
        }
        busy.set(Boolean.TRUE);
        try {
            List<NamedListener> candidates = candidates(className, bytes);
            if (candidates.isEmpty()) {
                return null;
            }
            // The jar version is read at most once per class, and only when some candidate carries
            // @ConditionOnVersion.
            String version = null;
            boolean versionRead = false;
            List<NamedListener> applied = new ArrayList<NamedListener>();
            for (NamedListener listener : candidates) {
                ConditionOnVersion condition = listener.getClass().getAnnotation(ConditionOnVersion.class);
                if (condition != null) {
                    if (!versionRead) {
                        version = Util.getJarVersionFromProtectionDomain(pd);
                        versionRead = true;
                    }
                    if (!VersionMatcher.matches(condition.versions(), version)) {
                        continue;
                    }
                }
                applied.add(listener);
            }
            if (applied.isEmpty()) {
                return null;
            }
            byte[] result = weave(loader, className, bytes, applied);
            if (result != null) {
                // The empty maps and sets leave exports, opens, uses and provides unchanged; only
                // the read of the Dispatcher module is added.
                if (module != null && module.isNamed() && !module.canRead(bootModule)) {
                    inst.redefineModule(module, Collections.singleton(bootModule), Collections.emptyMap(),
                            Collections.emptyMap(), Collections.emptySet(), Collections.emptyMap());
                }
                // Tagging happens only after weaving produced bytes; an addTag failure is logged
                // and the woven bytes are still returned.
                for (NamedListener listener : applied) {
                    if (tagged.add(listener)) {
                        try {
                            listener.addTag();
                        } catch (Throwable t) {
                            LogFactory.getLogger().log(Level.SEVERE, "addTag of " + listener.getClass().getName(), t);
                        }
                    }
                }
                LogFactory.getLogger().log(Level.INFO, "instrumented " + className);
            }
            return result;
        } catch (Throwable t) {
            LogFactory.getLogger().log(Level.SEVERE, "cannot instrument " + className, t);
            return null;
        } finally {
            // Cleared in finally so the flag is gone even when weaving throws.
            busy.remove();
        }
    }

    /**
     * The agent's own packages, Javassist, Gson, OpenTelemetry, lambda proxy classes and anything
     * from a plugin loader are never woven.
     */
    private boolean skipped(String className, ClassLoader loader) {
        return className.startsWith("com/rendarel/apm/") || className.startsWith("javassist/")
                || className.startsWith("com/google/gson/") || className.startsWith("io/opentelemetry/")
                || className.contains("$$Lambda") || loader instanceof PluginClassLoaders.PluginClassLoader;
    }

    private List<NamedListener> candidates(String className, byte[] bytes) {
        // Direct matches come first, then those of each matched interface; the LinkedHashSet keeps
        // first positions, so a listener matching both ways is woven once.
        Set<NamedListener> result = new LinkedHashSet<NamedListener>();
        List<NamedListener> direct = byName.get(className);
        if (direct != null) {
            result.addAll(direct);
        }
        for (String itf : javassistApi.matchInterface(allNames, bytes)) {
            result.addAll(byName.get(itf));
        }
        return new ArrayList<NamedListener>(result);
    }

    /**
     * Pools are built without the default system path, so lookups go to the class's own loader
     * first and then to the system class loader.
     */
    private synchronized ClassPool pool(ClassLoader loader) {
        if (loader == null) {
            if (bootPool == null) {
                bootPool = new ClassPool(false);
                bootPool.appendClassPath(new LoaderClassPath(ClassLoader.getSystemClassLoader()));
            }
            return bootPool;
        }
        ClassPool pool = pools.get(loader);
        if (pool == null) {
            pool = new ClassPool(false);
            pool.appendClassPath(new LoaderClassPath(loader));
            pool.appendClassPath(new LoaderClassPath(ClassLoader.getSystemClassLoader()));
            pools.put(loader, pool);
        }
        return pool;
    }

    private byte[] weave(ClassLoader loader, String className, byte[] bytes, List<NamedListener> listeners)
            throws Exception {
        ClassPool pool = pool(loader);
        // Weaving is serialized per pool, so two threads never change the same pool's cached
        // classes at once.
        synchronized (pool) {
            // Parsed from the bytes being defined, since the class is not yet loadable through its
            // loader.
            CtClass cc = pool.makeClass(new ByteArrayInputStream(bytes));
            try {
                // Interfaces and annotations are never woven, even when listeners matched them.
                if (cc.isInterface() || cc.isAnnotation()) {
                    return null;
                }
                // Field names from all listeners are concatenated in listener order; one listener
                // asking for the attribute is enough to add it.
                List<String> fields = new ArrayList<String>();
                boolean attribute = false;
                for (NamedListener listener : listeners) {
                    List<String> f = listener.getFields();
                    if (f != null) {
                        fields.addAll(f);
                    }
                    attribute |= listener.hasAttribute();
                }
                for (NamedListener listener : listeners) {
                    List<TransformerMethod> methods = listener.getTransformerMethod();
                    if (methods == null) {
                        continue;
                    }
                    for (TransformerMethod tm : methods) {
                        hook(loader, className, cc, tm);
                    }
                }
                if (!fields.isEmpty()) {
                    addFields(pool, cc, fields);
                }
                if (attribute) {
                    addAttribute(pool, cc);
                }
                return cc.toBytecode();
            } finally {
                // Detached in every case so the pool does not keep this CtClass and a later
                // makeClass of the same name parses afresh.
                cc.detach();
            }
        }
    }

    private void hook(ClassLoader loader, String className, CtClass cc, TransformerMethod tm) throws Exception {
        List<CtBehavior> targets = new ArrayList<CtBehavior>();
        if (tm.isConstructor()) {
            // Constructors match on parameter types only; the listener's method name is not
            // compared.
            for (CtConstructor c : cc.getDeclaredConstructors()) {
                if (paramsMatch(c, tm.getParamTypes())) {
                    targets.add(c);
                }
            }
        } else {
            for (CtMethod m : cc.getDeclaredMethods()) {
                int mod = m.getModifiers();
                // Abstract and native methods have no body to instrument, and bridge methods are
                // skipped, leaving the real implementation as the target.
                if (!m.getName().equals(tm.getMethodName()) || Modifier.isAbstract(mod) || Modifier.isNative(mod)
                        || (m.getMethodInfo().getAccessFlags() & AccessFlag.BRIDGE) != 0) {
                    continue;
                }
                if (paramsMatch(m, tm.getParamTypes())) {
                    targets.add(m);
                }
            }
        }
        // Inherited overrides are generated only for methods, and only when the class declares no
        // matching one.
        if (targets.isEmpty() && !tm.isConstructor()) {
            targets.addAll(inheritedOverrides(cc, tm));
        }
        if (targets.isEmpty()) {
            return;
        }
        // An id is registered only when there is at least one target, and is shared by all targets
        // of this TransformerMethod.
        int id = Dispatcher.register(loader, tm.getInterceptorClass());
        for (CtBehavior b : targets) {
            insert(className, b, id, tm);
        }
    }

    /**
     * A hooked method the class only inherits: an override that calls the superclass's method is
     * added to the class and hooked instead (nearest superclass first, one per signature).
     */
    private static List<CtBehavior> inheritedOverrides(CtClass cc, TransformerMethod tm) throws Exception {
        // Holds the JVM signatures already taken, so an overload found again farther up is not
        // added twice.
        List<CtBehavior> added = new ArrayList<CtBehavior>();
        Set<String> seen = new java.util.HashSet<String>();
        CtClass c = superclass(cc);
        while (c != null && !"java.lang.Object".equals(c.getName())) {
            for (CtMethod m : c.getDeclaredMethods()) {
                int mod = m.getModifiers();
                // seen.add runs before the modifier checks, so a final or non-public method in a
                // nearer superclass still claims its signature and blocks the same signature
                // farther up.
                if (!m.getName().equals(tm.getMethodName()) || !paramsMatch(m, tm.getParamTypes())
                        || !seen.add(m.getSignature()) || Modifier.isStatic(mod) || Modifier.isFinal(mod)
                        || Modifier.isAbstract(mod) || Modifier.isNative(mod)
                        || !(Modifier.isPublic(mod) || Modifier.isProtected(mod))
                        || (m.getMethodInfo().getAccessFlags() & AccessFlag.BRIDGE) != 0) {
                    continue;
                }
                // The delegator's body calls the superclass method; it is added to cc so it can be
                // hooked like a declared method.
                CtMethod override = CtNewMethod.delegator(m, cc);
                cc.addMethod(override);
                added.add(override);
            }
            c = superclass(c);
        }
        return added;
    }

    /**
     * Returns null when the superclass cannot be resolved, which ends the walks in
     * inheritedOverrides and findField.
     */
    private static CtClass superclass(CtClass c) {
        try {
            return c.getSuperclass();
        } catch (javassist.NotFoundException e) {
            return null;
        }
    }

    /**
     * A null parameter list matches every overload. Example: descriptor (ILjava/lang/String;)V
     * becomes "(int,java.lang.String)" after removing spaces and equals the list [int,
     * java.lang.String] joined with commas.
     */
    private static boolean paramsMatch(CtBehavior b, List<String> params) {
        if (params == null) {
            return true;
        }
        String actual = Descriptor.toString(b.getSignature()).replace(" ", "");
        return actual.equals("(" + String.join(",", params) + ")");
    }

    private void insert(String className, CtBehavior b, int id, TransformerMethod tm) throws Exception {
        boolean isStatic = Modifier.isStatic(b.getModifiers());
        boolean isConstructor = b instanceof CtConstructor;
        // $0 is the receiver in Javassist source; static methods pass null instead.
        String self = isStatic ? "null" : "$0";
        String methodName = isConstructor ? tm.getMethodName() : b.getName();
        String tail = "\"" + className + "\", \"" + methodName + "\"";
        List<String> params = paramNames(b.getSignature());
        StringBuilder before = new StringBuilder();
        before.append("{ Object[] __r = ").append(DISPATCHER).append(".onStart(").append(id).append(", ")
                .append(self).append(", $args, ").append(tail).append(");");
        if (!params.isEmpty()) {
            // Arguments are written back only when onStart returns an array of exactly the
            // parameter count. A failing cast or unboxing of null is swallowed and the remaining
            // assignments are skipped. Example: for (int,String) and {5,"x"}, $1 becomes
            // ((Integer)__r[0]).intValue() and $2 becomes (String)__r[1].
            before.append(" if (__r != null && __r.length == ").append(params.size()).append(") { try {");
            for (int i = 0; i < params.size(); i++) {
                before.append(' ').append(assign(i, params.get(i)));
            }
            before.append(" } catch (Throwable __t) { } }");
        }
        before.append(" }");
        // onError receives the throwable, then rethrows it, so callers see the same exception.
        String error = "{ " + DISPATCHER + ".onError(" + id + ", " + self + ", $args, $e, " + tail + "); throw $e; }";
        String after = "{ " + DISPATCHER + ".onFinally(" + id + ", " + self + ", $args, ($w)$_, " + tail + "); }";
        // Constructor code goes after the super() or this() call; no catch is added to
        // constructors, so onError never fires for them.
        if (isConstructor) {
            ((CtConstructor) b).insertBeforeBody(before.toString());
        } else {
            b.insertBefore(before.toString());
            b.addCatch(error, b.getDeclaringClass().getClassPool().get("java.lang.Throwable"));
        }
        // Inserted as a finally block, so onFinally runs on both normal and exceptional exit; ($w)
        // boxes a primitive result.
        b.insertAfter(after, true);
    }

    private static List<String> paramNames(String descriptor) {
        String s = Descriptor.toString(descriptor).replace(" ", "");
        // Strips the parentheses; "()" leaves an empty string, which yields an empty list rather
        // than one blank name.
        s = s.substring(1, s.length() - 1);
        List<String> result = new ArrayList<String>();
        if (!s.isEmpty()) {
            Collections.addAll(result, s.split(","));
        }
        return result;
    }

    /**
     * Wrapper class and unboxing accessor for each primitive, used when writing back arguments
     * from the Object[] that onStart returns.
     */
    private static final Map<String, String[]> PRIMITIVES = new HashMap<String, String[]>();

    static {
        PRIMITIVES.put("int", new String[] { "java.lang.Integer", "intValue" });
        PRIMITIVES.put("long", new String[] { "java.lang.Long", "longValue" });
        PRIMITIVES.put("boolean", new String[] { "java.lang.Boolean", "booleanValue" });
        PRIMITIVES.put("byte", new String[] { "java.lang.Byte", "byteValue" });
        PRIMITIVES.put("short", new String[] { "java.lang.Short", "shortValue" });
        PRIMITIVES.put("char", new String[] { "java.lang.Character", "charValue" });
        PRIMITIVES.put("float", new String[] { "java.lang.Float", "floatValue" });
        PRIMITIVES.put("double", new String[] { "java.lang.Double", "doubleValue" });
    }

    private static String assign(int index, String type) {
        // Javassist numbers parameters from $1, so index 0 maps to $1.
        String target = "$" + (index + 1);
        String value = "__r[" + index + "]";
        String[] prim = PRIMITIVES.get(type);
        if (prim != null) {
            return target + " = ((" + prim[0] + ") " + value + ")." + prim[1] + "();";
        }
        return target + " = (" + type + ") " + value + ";";
    }

    private static void addFields(ClassPool pool, CtClass cc, List<String> fields) throws Exception {
        // Values keep the order of the field names. Missing or unreadable fields give null;
        // primitives are boxed. Example: [count, name] with int count gives {($w) this.count,
        // this.name}.
        StringBuilder body = new StringBuilder("public Object[] getLopsFileds() { return new Object[] {");
        for (int i = 0; i < fields.size(); i++) {
            if (i > 0) {
                body.append(", ");
            }
            CtField field = findField(cc, fields.get(i));
            if (field == null) {
                body.append("null");
            } else if (field.getType().isPrimitive()) {
                body.append("($w) this.").append(field.getName());
            } else {
                body.append("this.").append(field.getName());
            }
        }
        body.append("}; }");
        cc.addInterface(pool.get(AttributeAccess.class.getName()));
        cc.addMethod(CtNewMethod.make(body.toString(), cc));
    }

    /**
     * The named field of the class or a superclass, if this class can read it.
     */
    private static CtField findField(CtClass cc, String name) {
        CtClass c = cc;
        while (c != null) {
            try {
                CtField f = c.getDeclaredField(name);
                // The class's own field is returned whatever its modifiers; an inherited one must
                // be non-private and public, protected or in the same package, where two
                // default-package classes count as the same.
                if (c == cc || !Modifier.isPrivate(f.getModifiers())
                        && (Modifier.isPublic(f.getModifiers()) || Modifier.isProtected(f.getModifiers())
                        || c.getPackageName() == null && cc.getPackageName() == null
                        || c.getPackageName() != null && c.getPackageName().equals(cc.getPackageName()))) {
                    return f;
                }
                // The first class that declares the name decides, so a hidden unreadable field
                // ends the search with null.
                return null;
            } catch (javassist.NotFoundException e) {
                c = superclass(c);
            }
        }
        return null;
    }

    private static void addAttribute(ClassPool pool, CtClass cc) throws Exception {
        // Volatile, so a value set on one thread is visible to readers on others.
        CtField field = CtField.make("private volatile Object " + ATTR_FIELD + ";", cc);
        cc.addField(field);
        cc.addInterface(pool.get(TransformAccess.class.getName()));
        cc.addMethod(CtNewMethod.make("public Object getLopsAttribute() { return this." + ATTR_FIELD + "; }", cc));
        cc.addMethod(CtNewMethod.make("public void setLopsAttribute(Object value) { this." + ATTR_FIELD
                + " = value; }", cc));
    }
}
