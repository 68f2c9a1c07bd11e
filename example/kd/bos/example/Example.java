/*
 * Runs the library end to end on the main thread: it sets a request context, packs the bytes of
 * its nested Greeting class into an in-memory jar, stores that jar with ExtJarApi and loads the
 * class back by name through ClassManager. It then saves and reads an operation rule set for a
 * bill, converts the current time to another zone, and deletes the rule set and the stored jar.
 */
package kd.bos.example;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import kd.bos.context.RequestContext;
import kd.bos.entity.OpBizRuleSetReader;
import kd.bos.entity.OpBizRuleSetWriter;
import kd.bos.time.TimeService;
import kd.bos.upgrade.ClassManager;
import kd.bos.upgrade.ExtJarApi;

/**
 * Calls the library as the platform would, against the PostgreSQL and Redis named in the README.
 */
public class Example {
    public static class Greeting {
        @Override
        public String toString() {
            // Names the class of the loader that defined this class, so the printed instance shows
            // which loader served it.
            return "hello from " + getClass().getClassLoader().getClass().getSimpleName();
        }
    }

    public static void main(String[] args) throws Exception {
        // Set before any library call, since the library reads the context of the calling thread.
        RequestContext.set(new RequestContext("example", "0"));

        // A binary name such as kd.bos.example.Example$Greeting becomes
        // kd/bos/example/Example$Greeting.class, the path of its class file inside a jar.
        String entry = Greeting.class.getName().replace('.', '/') + ".class";
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        // The leading slash resolves the name from the classpath root; the block must end before
        // toByteArray, because closing the jar stream writes the archive's closing records.
        try (JarOutputStream out = new JarOutputStream(jar); InputStream in = Example.class.getResourceAsStream("/" + entry)) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(in.readAllBytes());
        }
        ExtJarApi.save("example-greeting", "an example extension", jar.toByteArray(), "bos", "example");
        System.out.println("stored jars: " + ExtJarApi.list());
        ExtJarApi.reset("example");
        Class<?> cls = ClassManager.forName(Greeting.class.getName());
        System.out.println("loaded " + cls.getName() + ": " + cls.getDeclaredConstructor().newInstance());

        OpBizRuleSetWriter.saveOpBizRuleSet("example_bill", "example_rule", Arrays.asList("save", "submit"));
        System.out.println("rules for example_bill SAVE: " + OpBizRuleSetReader.getOpBizRuleSet("example_bill", "SAVE"));
        System.out.println("rules for example_bill audit: " + OpBizRuleSetReader.getOpBizRuleSet("example_bill", "audit"));

        TimeService time = new TimeService();
        Date newYork = time.convertTime(new Date(), TimeZone.getDefault(), TimeZone.getTimeZone("America/New_York"));
        System.out.println("now in New York: " + time.formatDate(newYork) + ", in Shanghai: " + time.formatDate(time.getCurrentUserTime()));

        OpBizRuleSetWriter.deleteOpBizRuleSet("example_bill", "example_rule");
        // Each array in the list holds the name the jar was saved under.
        ExtJarApi.delete(Collections.singletonList(new Object[]{"example-greeting"}));
    }
}
