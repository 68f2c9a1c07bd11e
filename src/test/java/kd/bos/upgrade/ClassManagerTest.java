/*
 * Builds a jar holding two nested test classes and a text resource, stores it through ExtJarApi
 * under tenant1, and checks how ClassManager loads classes, singletons and resources through an
 * ExtClassLoader. Each test starts after ExtJarApi.clear and a reset of both tenants, so loaders
 * and jars from one test do not reach the next.
 */
package kd.bos.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;

class ClassManagerTest {
    /**
     * Child extends Base so a test can see which loader supplies the superclass of a class loaded
     * from the jar.
     */
    public static class Base {
    }

    public static class Child extends Base {
    }

    /**
     * Adds one entry; the next putNextEntry or the stream's close ends it.
     */
    private static void put(JarOutputStream out, String entry, byte[] bytes) throws Exception {
        out.putNextEntry(new ZipEntry(entry));
        out.write(bytes);
    }

    /**
     * Reads a class's compiled bytes from the test classpath by its resource path, such as
     * /kd/bos/upgrade/ClassManagerTest$Child.class.
     */
    private static byte[] classBytes(Class<?> cls) throws Exception {
        try (InputStream in = cls.getResourceAsStream("/" + cls.getName().replace('.', '/') + ".class")) {
            return in.readAllBytes();
        }
    }

    @BeforeEach
    void storeJarAndReset() throws Exception {
        // Clearing the context first lets clear run with no user, which ExtJarApiTest shows is
        // allowed.
        RequestContext.set(null);
        ExtJarApi.clear();
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(jar)) {
            // Entry names are binary names with slashes, the form JarFileManager turns back into
            // class names.
            put(out, Base.class.getName().replace('.', '/') + ".class", classBytes(Base.class));
            put(out, Child.class.getName().replace('.', '/') + ".class", classBytes(Child.class));
            put(out, "ext/hello.txt", "hello".getBytes(StandardCharsets.UTF_8));
        }
        // The jar is saved under tenant1, then both tenants are reset so the next lookup reads the
        // jar table anew.
        RequestContext.set(new RequestContext("tenant1", "0"));
        ExtJarApi.save("fixture", "classes", jar.toByteArray(), "bos", "test");
        ExtJarApi.reset("tenant1");
        ExtJarApi.reset("tenant2");
    }

    @Test
    void forNameLoadsFromTheAccountsJarsAndFallsBackToTheParent() {
        // Child resolves to a new class defined by ExtClassLoader from the jar bytes, distinct
        // from the test's own Child.
        Class<?> child = ClassManager.forName(Child.class.getName());
        assertInstanceOf(ExtClassLoader.class, child.getClassLoader());
        assertNotSame(Child.class, child);
        // Its superclass Base also comes from the jar through the same loader.
        assertSame(child.getClassLoader(), child.getSuperclass().getClassLoader());
        // A class that is in none of the jars comes from the parent, as the very same ArrayList
        // class.
        assertSame(ArrayList.class, ClassManager.forName("java.util.ArrayList"));
        // An unknown name fails with a message containing "bos" and the class name.
        RuntimeException e = assertThrows(RuntimeException.class, () -> ClassManager.forName("no.such.Clazz"));
        assertTrue(e.getMessage().contains("bos") && e.getMessage().contains("no.such.Clazz"), e.getMessage());
    }

    @Test
    void disabledJarIsNotLoadedAfterTheNextReset() throws Exception {
        // Disabling the only jar takes effect once the account is reset, after which Child comes
        // from the parent.
        ExtJarApi.disable((Long) ExtJarApi.list().get(0).get("id"));
        ExtJarApi.reset("tenant1");
        assertSame(Child.class, ClassManager.forName(Child.class.getName()));
    }

    @Test
    void singletonsPerAccountForJarClassesAndSharedForOthers() {
        // A jar class gets one instance per account, while a class from the parent shares one
        // instance across accounts.
        Object one = ClassManager.getSingleton(Child.class.getName());
        Object shared = ClassManager.getSingleton("java.util.ArrayList");
        assertSame(one, ClassManager.getSingleton(Child.class.getName()));
        assertEquals(Child.class.getName(), one.getClass().getName());
        assertInstanceOf(ArrayList.class, shared);
        RequestContext.set(new RequestContext("tenant2", "0"));
        // Under tenant2 the same jar class name yields a different instance, but the ArrayList
        // instance is shared.
        assertNotSame(one, ClassManager.getSingleton(Child.class.getName()));
        assertSame(shared, ClassManager.getSingleton("java.util.ArrayList"));
    }

    @Test
    void resourcesComeFromTheJarsThenTheParent() throws Exception {
        // The loader of a jar-loaded class serves the jar's resource through both getResource and
        // getResourceAsStream.
        ClassLoader loader = ClassManager.forName(Child.class.getName()).getClassLoader();
        try (InputStream in = loader.getResource("ext/hello.txt").openStream()) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (InputStream in = loader.getResourceAsStream("ext/hello.txt")) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // A resource not in the jars falls back to the parent, which finds schema.sql as a file on
        // the test classpath.
        assertTrue(loader.getResource("schema.sql").toString().startsWith("file:"));
    }
}
