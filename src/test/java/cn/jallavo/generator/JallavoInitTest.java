/*
 * Tests Jallavo.init together with the detection and properties rules it relies on. init is
 * checked on a sample Spring Boot project for the work area it creates, and for leaving an
 * existing setup untouched. It is also checked for rejecting bad inputs and for finding the right
 * module when given a class from a multi-module build. Separate tests cover package detection
 * order, datasource lookup in profile and main Spring Boot files, framework detection from build
 * files, and variable resolution and round-trip saving in PropertiesUtil. ProbeLoader defines
 * Probe so that its class location points into a chosen module directory.
 */
package cn.jallavo.generator;

import cn.jallavo.generator.util.FrameworkDetector;
import cn.jallavo.generator.util.FrameworkDetector.FrameworkType;
import cn.jallavo.generator.util.PackageDetector;
import cn.jallavo.generator.util.PropertiesUtil;
import cn.jallavo.generator.util.SpringBootConfigUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 初始化（Jallavo.init）及其依赖的检测与配置规则
 */
class JallavoInitTest {

    /**
     * The seven template files that init must place, each non-empty, in .jallavo/template.
     */
    private static final String[] TEMPLATES = {
            "entity.btl", "mapper.btl", "mapper.xml.btl", "service.btl", "serviceImpl.btl", "controller.btl", "database.btl"};

    @AfterEach
    void clearBasedir() {
        System.clearProperty("project.basedir");
    }

    @Test
    void initLaysOutWorkAreaFromSpringBootProject(@TempDir Path dir) throws Exception {
        String root = SampleProject.create(dir, "mybatis-spring-boot-starter");
        Jallavo.init(root);

        String home = root + "/.jallavo";
        assertTrue(new File(home + "/template").isDirectory());
        assertTrue(new File(home + "/output").isDirectory());
        String file = home + "/jallavo.properties";
        List<String> keys = new ArrayList<>();
        // Collects keys in file order from lines that are not comments and contain an = sign.
        for (String line : SampleProject.read(file).split("\\R")) {
            if (!line.startsWith("#") && line.contains("=")) {
                keys.add(line.substring(0, line.indexOf('=')));
            }
        }
        // init must write exactly these 21 keys, in this order.
        assertEquals(Arrays.asList("jallavo.home", "jallavo.template.dir", "jallavo.output.dir",
                "jallavo.template.file.suffix", "jallavo.generate.package", "jallavo.generate.module.name",
                "jallavo.generate.entity.package", "jallavo.generate.entity.output",
                "jallavo.generate.mapper.package", "jallavo.generate.mapper.output",
                "jallavo.generate.mapperXml.package", "jallavo.generate.mapperXml.output",
                "jallavo.generate.service.package", "jallavo.generate.service.output",
                "jallavo.generate.serviceImpl.package", "jallavo.generate.serviceImpl.output",
                "jallavo.generate.controller.package", "jallavo.generate.controller.output",
                "jallavo.database.url", "jallavo.database.username", "jallavo.database.password"), keys);

        Properties properties = PropertiesUtil.load(file);
        assertEquals("com.acme.demo", properties.getProperty("jallavo.generate.package"));
        assertEquals(SampleProject.DB_URL, properties.getProperty("jallavo.database.url"));
        assertEquals(SampleProject.DB_USER, properties.getProperty("jallavo.database.username"));
        // The file keeps ${...} references unresolved; they are resolved only after loading.
        assertEquals("${jallavo.home}/template", properties.getProperty("jallavo.template.dir"));
        // With no fixed values, ${jallavo.home} resolves from the jallavo.home entry written into
        // the same file.
        PropertiesUtil.replaceVariables(properties);
        // An empty module name leaves no empty package segment
        assertEquals("com.acme.demo.service.impl", properties.getProperty("jallavo.generate.serviceImpl.package"));
        // The mapper XML package is just mapper, matching the out/mapper location that the
        // generator tests expect.
        assertEquals("mapper", properties.getProperty("jallavo.generate.mapperXml.package"));
        // Output paths resolve through jallavo.home to the project's .jallavo/output.
        assertEquals(home + "/output/src/main/java", properties.getProperty("jallavo.generate.entity.output"));
        for (String template : TEMPLATES) {
            assertFalse(SampleProject.read(home + "/template/" + template).trim().isEmpty(), template);
        }

        // A second init must leave an existing properties file and an existing template untouched.
        SampleProject.write(file, "jallavo.generate.package=edited\n");
        SampleProject.write(home + "/template/entity.btl", "edited");
        Jallavo.init(root);
        assertEquals("jallavo.generate.package=edited\n", SampleProject.read(file));
        assertEquals("edited", SampleProject.read(home + "/template/entity.btl"));
    }

    @Test
    void initRejectsMissingDirectoryFileAndNullClass(@TempDir Path dir) throws Exception {
        // init wraps the failure in a RuntimeException; the cause's message tells a missing path
        // apart from a plain file.
        RuntimeException missing = assertThrows(RuntimeException.class, () -> Jallavo.init(dir + "/absent"));
        assertTrue(missing.getCause().getMessage().startsWith("指定的项目根目录不存在"));
        SampleProject.write(dir + "/plain.txt", "x");
        RuntimeException notDir = assertThrows(RuntimeException.class, () -> Jallavo.init(dir + "/plain.txt"));
        assertTrue(notDir.getCause().getMessage().startsWith("指定的路径不是目录"));
        // A null class is rejected with IllegalArgumentException rather than wrapped.
        assertThrows(IllegalArgumentException.class, () -> Jallavo.init((Class<?>) null));
    }

    @Test
    void initFromClassFindsModuleOfMultiModuleBuild(@TempDir Path dir) throws Exception {
        String root = dir.toString();
        // A parent pom lists the module app, which has its own pom and compiled classes directory.
        SampleProject.write(root + "/pom.xml", "<project><modules><module>app</module></modules></project>");
        SampleProject.write(root + "/app/pom.xml", "<project/>");
        new File(root + "/app/target/classes").mkdirs();
        URL location = new File(root + "/app/target/classes").toURI().toURL();

        // Probe's code source is app/target/classes, so init must place .jallavo in the app module
        // and not at the build root.
        Jallavo.init(new ProbeLoader(location).probe());

        assertTrue(new File(root + "/app/.jallavo/jallavo.properties").isFile());
        assertFalse(new File(root + "/.jallavo").exists());
    }

    @Test
    void packageDetectionFollowsItsOrder(@TempDir Path dir) throws Exception {
        String root = dir.toString();
        String java = root + "/src/main/java/";
        // All candidate sources are set up at once and then removed one by one, so each step shows
        // the next rule in order: @SpringBootApplication, then @MapperScan, then the entries in
        // application.properties, then a source package.
        SampleProject.write(java + "com/a/App.java", "package com.a;\n@SpringBootApplication\nclass App {}\n");
        SampleProject.write(java + "com/b/config/Config.java", "package com.b.config;\n@MapperScan(\"com.b.mapper\")\nclass Config {}\n");
        SampleProject.write(java + "z/Top.java", "package z;\nclass Top {}\n");
        SampleProject.write(root + "/src/main/resources/application.properties",
                "jallavo.generate.package=com.c\njallavo.generate.module.name=sys\n");
        assertEquals("com.a", PackageDetector.detectPackageInfo(root).getPackageName());

        new File(java + "com/a/App.java").delete();
        // With the application class gone, the @MapperScan configuration gives com.b.
        assertEquals("com.b", PackageDetector.detectPackageInfo(root).getPackageName());

        new File(java + "com/b/config/Config.java").delete();
        PackageDetector.PackageInfo info = PackageDetector.detectPackageInfo(root);
        assertEquals("com.c", info.getPackageName());
        // The properties source also yields the module name.
        assertEquals("sys", info.getModuleName());

        new File(root + "/src/main/resources/application.properties").delete();
        // Last comes the package of a source file, z here.
        assertEquals("z", PackageDetector.detectPackageInfo(root).getPackageName());
    }

    @Test
    void datasourceComesFromProfileThenMainFileInEachForm(@TempDir Path dir) throws Exception {
        String root = dir.toString();
        String resources = root + "/src/main/resources/";
        // A project with no resources gives an empty map rather than null or an exception.
        assertTrue(SpringBootConfigUtil.getDatabaseConfig(root).isEmpty());

        SampleProject.write(resources + "application.properties",
                "spring.profiles.active=test\nspring.datasource.primary.url=jdbc:mysql://h/main\nspring.datasource.primary.username=u\n");
        // The active profile test has no file yet, so the values come from the main file, under
        // the nested datasource name primary.
        Map<String, String> config = SpringBootConfigUtil.getDatabaseConfig(root);
        assertEquals("jdbc:mysql://h/main", config.get("url"));
        assertEquals("u", config.get("username"));
        // A missing password comes back as an empty string.
        assertEquals("", config.get("password"));

        // Dashes in a comment rule or a value do not split the document
        SampleProject.write(resources + "application-test.yml", "# ------------\n"
                + "spring:\n  datasource:\n    master:\n      jdbc-url: jdbc:mysql://h/test\n      username: t\n      password: p---q\n");
        // Once application-test.yml exists, its values win over the main file, and jdbc-url is
        // accepted as the URL key.
        config = SpringBootConfigUtil.getDatabaseConfig(root);
        assertEquals("jdbc:mysql://h/test", config.get("url"));
        assertEquals("p---q", config.get("password"));
    }

    @Test
    void frameworkDetectionPrefersMybatisPlusAndFallsBackToGradle(@TempDir Path dir) throws Exception {
        String root = dir.toString();
        // An empty directory with no build files gives DEFAULT.
        assertEquals(FrameworkType.DEFAULT, FrameworkDetector.detectFramework(root));
        SampleProject.write(root + "/pom.xml", "<artifactId>mybatis-spring-boot-starter</artifactId>");
        SampleProject.write(root + "/build.gradle", "implementation 'org.springframework.boot:spring-boot-starter-data-jpa'");
        // The Maven file names only the plain MyBatis starter, and the expected JPA comes from the
        // Gradle file.
        assertEquals(FrameworkType.JPA, FrameworkDetector.detectFramework(root));
        SampleProject.write(root + "/pom.xml", "<artifactId>hibernate-core</artifactId><artifactId>MyBatis-Plus-boot-starter</artifactId>");
        // MyBatis-Plus is matched regardless of case and wins over hibernate-core in the same
        // file.
        assertEquals(FrameworkType.MYBATIS_PLUS, FrameworkDetector.detectFramework(root));
    }

    @Test
    void propertiesResolveNestedReferencesAndSurviveSaving(@TempDir Path dir) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("jallavo.generate.package", "com.acme");
        properties.setProperty("jallavo.generate.module.name", "sys");
        // service.package refers to two entries and serviceImpl.package refers to service.package,
        // so resolving serviceImpl.package takes two levels.
        properties.setProperty("jallavo.generate.service.package", "${jallavo.generate.package}.${jallavo.generate.module.name}.service");
        properties.setProperty("jallavo.generate.serviceImpl.package", "${jallavo.generate.service.package}.impl");
        properties.setProperty("jallavo.output.dir", "${jallavo.home}/output");
        properties.setProperty("unknown", "${nowhere}/x");
        // A self reference; replaceVariables must still return, stopping at its depth limit.
        properties.setProperty("loop", "${loop}");
        // Cloned before resolving because replaceVariables changes the Properties in place.
        Properties copy = (Properties) properties.clone();

        PropertiesUtil.replaceVariables(properties);
        assertEquals("com.acme.sys.service.impl", properties.getProperty("jallavo.generate.serviceImpl.package"));
        // Without fixed values and with no jallavo.home entry, the reference is kept as written.
        assertEquals("${jallavo.home}/output", properties.getProperty("jallavo.output.dir"));
        assertEquals("${nowhere}/x", properties.getProperty("unknown"));
        PropertiesUtil.replaceVariables(copy, "/p", "/p/.jallavo");
        // Given fixed values, ${jallavo.home} takes /p/.jallavo from the argument.
        assertEquals("/p/.jallavo/output", copy.getProperty("jallavo.output.dir"));

        Properties odd = new Properties();
        // These values contain characters that need escaping in a properties file (colons, equals
        // signs, leading and trailing spaces, a backslash, # and !), plus an empty value, and all
        // must survive save and load.
        odd.setProperty("b.key", "jdbc:mysql://h:3306/db?a=1&b=2");
        odd.setProperty("a.key", " 中文 \\ #!");
        odd.setProperty("c.key", "");
        String file = dir + "/saved.properties";
        PropertiesUtil.save(odd, file, "注释", new String[]{"b.key", "a.key"});
        // Properties equality compares the entries, so this checks that every key and value came
        // back unchanged.
        assertEquals(odd, PropertiesUtil.load(file));
        String text = SampleProject.read(file);
        // b.key and a.key follow keyOrder, and c.key, which is not listed, comes after them.
        assertTrue(text.indexOf("b.key") < text.indexOf("a.key") && text.indexOf("a.key") < text.indexOf("c.key"));
    }

    /**
     * 从指定位置加载 Probe 类，模拟多模块项目中某个模块的编译输出
     */
    private static final class ProbeLoader extends ClassLoader {
        private final URL location;

        ProbeLoader(URL location) {
            // Passing null makes the bootstrap loader the parent instead of the application class
            // loader.
            super(null);
            this.location = location;
        }

        Class<?> probe() throws Exception {
            String name = Probe.class.getName();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads the compiled bytes of Probe from the test classpath.
            try (InputStream in = Probe.class.getResourceAsStream("/" + name.replace('.', '/') + ".class")) {
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            byte[] code = bytes.toByteArray();
            // The ProtectionDomain carries a CodeSource at the given location, which is what the
            // defined Probe class reports as its code source.
            return defineClass(name, code, 0, code.length,
                    new ProtectionDomain(new CodeSource(location, (Certificate[]) null), null));
        }
    }

    /**
     * Has no members; only the location its class reports as loaded from matters.
     */
    static final class Probe {
    }
}
