/*
 * Runs the generator end to end against a test database and checks the files it writes. Covered
 * are Java sources and mapper XML per table, existing files and unknown tables, template options,
 * per-type package and directory overrides, custom templates, the Markdown database document and
 * MyBatis-Plus templates, followed by a few naming rules checked directly. Each test builds a
 * fresh sample project in its own temporary directory via sampleProject, which also sets root and
 * out. Generated files are read back from out. The tables are created once for the whole class
 * before any test runs.
 */
package cn.jallavo.generator;

import cn.jallavo.generator.util.JdbcUtil;
import cn.jallavo.generator.util.NameUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 代码生成、自定义模版与数据库文档（需要测试数据库，见 README）
 */
class JallavoGenerateTest {

    /**
     * MULTILINE lets ^ match at the start of each line, so the package line is found even after
     * leading comments.
     */
    private static final Pattern PACKAGE = Pattern.compile("^package ([\\w.]+);", Pattern.MULTILINE);

    /**
     * An instance field, so JUnit gives each test method its own empty directory.
     */
    @TempDir
    Path dir;

    private String root;
    private String out;

    @BeforeAll
    static void createTables() throws Exception {
        SampleProject.createTables();
    }

    @AfterEach
    void clearBasedir() {
        // Removes the project.basedir system property after each test so that a value set during
        // one test cannot leak into the next.
        System.clearProperty("project.basedir");
    }

    private void sampleProject(String dependency) throws Exception {
        root = SampleProject.create(dir, dependency);
        // Generated files land under the project's .jallavo/output directory, which read resolves
        // paths against.
        out = root + "/.jallavo/output";
    }

    private String read(String path) throws Exception {
        return SampleProject.read(out + "/" + path);
    }

    @Test
    void generateWritesSixFilesPerTableWithMatchingPackages() throws Exception {
        sampleProject("mybatis-spring-boot-starter");
        // The * selects every table; the sys_ prefix is stripped from class names, and sys becomes
        // an extra package segment.
        Jallavo.generate().tables("*").tablePrefix("sys_").moduleName("sys").execute();

        String base = "com/acme/demo/";
        for (String name : new String[]{"User", "OrderItem"}) {
            // Four of the five Java files sit under the sys module segment, while the service
            // implementation is expected at service/impl directly below the base package.
            for (String path : new String[]{"sys/entity/" + name, "sys/mapper/" + name + "Mapper",
                    "sys/service/" + name + "Service", "service/impl/" + name + "ServiceImpl",
                    "sys/controller/" + name + "Controller"}) {
                assertTrue(SampleProject.exists(out + "/" + base + path + ".java"), path);
            }
            // Mapper XML goes to out/mapper under the class name, outside the package directories.
            assertTrue(SampleProject.exists(out + "/mapper/" + name + "Mapper.xml"));
        }
        List<Path> javaFiles;
        try (Stream<Path> files = Files.walk(Paths.get(out))) {
            javaFiles = files.filter(f -> f.toString().endsWith(".java")).collect(Collectors.toList());
        }
        // Ten is two tables times five Java files, so only User and OrderItem were generated and
        // nothing else ended in .java.
        assertEquals(10, javaFiles.size());
        for (Path file : javaFiles) {
            Matcher matcher = PACKAGE.matcher(new String(Files.readAllBytes(file), "UTF-8"));
            assertTrue(matcher.find(), file.toString());
            // Each file's package must equal its directory relative to out, with separators turned
            // into dots; out/com/acme/demo/sys/entity/User.java must declare
            // com.acme.demo.sys.entity.
            assertEquals(Paths.get(out).relativize(file.getParent()).toString().replace(File.separatorChar, '.'), matcher.group(1));
        }

        String entity = read(base + "sys/entity/User.java");
        // java.lang types such as String need no import, while BigInteger, BigDecimal and Date do;
        // the id column is BIGINT UNSIGNED and so becomes BigInteger.
        assertFalse(entity.contains("import java.lang."));
        for (String text : new String[]{"import java.math.BigInteger;", "import java.math.BigDecimal;", "import java.util.Date;", "@Data", "public class User {", "private BigInteger id;",
                "private String userName;", "private BigDecimal balance;", "private Date createTime;", "用户名"}) {
            assertTrue(entity.contains(text), text);
        }
        String impl = read(base + "service/impl/UserServiceImpl.java");
        // The implementation imports the mapper from the module package even though the
        // implementation itself sits outside the module segment.
        assertTrue(impl.contains("import com.acme.demo.sys.mapper.UserMapper;"));
        assertTrue(impl.contains("public User getById(BigInteger id)"));
        // The request path uses the object name, orderItem for order_item.
        assertTrue(read(base + "sys/controller/OrderItemController.java").contains("@RequestMapping(\"/orderItem\")"));
        String xml = read("mapper/UserMapper.xml");
        assertTrue(xml.startsWith("<?xml"));
        assertTrue(xml.contains("namespace=\"com.acme.demo.sys.mapper.UserMapper\""));
        assertTrue(xml.contains("resultType=\"com.acme.demo.sys.entity.User\""));
        // The update SET list leaves out the id key, quotes columns with backticks and keeps the
        // column order.
        assertTrue(xml.contains("SET `user_name` = #{userName}, `balance` = #{balance}, `create_time` = #{createTime}"));
        // order_item's key item_id is used as the WHERE column, bound to the property itemId.
        assertTrue(read("mapper/OrderItemMapper.xml").contains("WHERE `item_id` = #{itemId}"));
    }

    @Test
    void existingFilesAreKeptUnlessOverwriteAndMissingTablesAreSkipped() throws Exception {
        sampleProject("mybatis-spring-boot-starter");
        // Without a prefix option, sys_user becomes SysUser with no module segment, and the
        // unknown table no_such_table produces no file and no error.
        Jallavo.generate().tables("sys_user", "no_such_table").execute();
        String entity = "com/acme/demo/entity/SysUser.java";
        assertTrue(read(entity).contains("public class SysUser"));
        try (Stream<Path> files = Files.walk(Paths.get(out))) {
            assertEquals(0, files.filter(f -> f.getFileName().toString().startsWith("NoSuchTable")).count());
        }

        SampleProject.write(out + "/" + entity, "edited");
        // A second run without isOverwrite leaves the edited file as it is; only isOverwrite(true)
        // replaces it.
        Jallavo.generate().tables("sys_user").execute();
        assertEquals("edited", read(entity));
        Jallavo.generate().tables("sys_user").isOverwrite(true).execute();
        assertTrue(read(entity).contains("public class SysUser"));

        // Running with no tables selected must fail with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> Jallavo.generate().execute());
    }

    @Test
    void templateOptionsShapeTheGeneratedCode() throws Exception {
        sampleProject("mybatis-spring-boot-starter");
        // Of the two prefixes only sys_ matches sys_user, which gives User.
        Jallavo.generate().tables("sys_user").tablePrefix("t_", "sys_")
                .entityConfig(e -> e.lombok(false).swagger(true).superClass(java.io.File.class))
                .mapperConfig(m -> m.baseResultMap(true))
                .controllerConfig(c -> c.superClass(Thread.class))
                .execute();

        String entity = read("com/acme/demo/entity/User.java");
        assertFalse(entity.contains("@Data"));
        // A superclass appears by its fully qualified name in the extends clause, and with Lombok
        // off the entity gets explicit getters and setters.
        for (String text : new String[]{"public class User extends java.io.File {", "@ApiModel(\"User\")",
                "@ApiModelProperty(\"余额\")", "public BigDecimal getBalance() {", "public void setUserName(String userName) {"}) {
            assertTrue(entity.contains(text), text);
        }
        assertTrue(read("com/acme/demo/controller/UserController.java").contains("public class UserController extends java.lang.Thread {"));
        String xml = read("mapper/UserMapper.xml");
        // baseResultMap adds a result map with the key column as id and makes selects use it.
        assertTrue(xml.contains("<resultMap id=\"BaseResultMap\" type=\"com.acme.demo.entity.User\">"));
        assertTrue(xml.contains("<id column=\"id\" property=\"id\"/>"));
        assertTrue(xml.contains("<select id=\"selectAll\" resultMap=\"BaseResultMap\">"));
    }

    @Test
    void perTypeOverridesMoveFilesButNotTheMapperXml() throws Exception {
        sampleProject("mybatis-spring-boot-starter");
        String modelDir = root + "/model";
        // Entity and mapper get their own output directories and the service gets its own package;
        // the other types keep the global package com.other and the default output.
        Jallavo.generate().tables("sys_user").tablePrefix("sys_").packageName("com.other")
                .entityConfig(e -> e.packageName("com.other.model").outputDir(modelDir))
                .mapperConfig(m -> m.outputDir(root + "/mappers"))
                .serviceConfig(s -> s.packageName("com.other.svc"))
                .execute();

        assertTrue(SampleProject.read(modelDir + "/com/other/model/User.java").contains("package com.other.model;"));
        // The mapper Java file follows its outputDir and imports the entity from the entity's
        // overridden package.
        assertTrue(SampleProject.read(root + "/mappers/com/other/mapper/UserMapper.java").contains("import com.other.model.User;"));
        // The mapper XML stays in out/mapper even though the mapper's outputDir changed, and its
        // namespace uses the global package.
        assertTrue(read("mapper/UserMapper.xml").contains("namespace=\"com.other.mapper.UserMapper\""));
        String impl = read("com/other/svc/impl/UserServiceImpl.java");
        assertTrue(impl.contains("package com.other.svc.impl;"));
        // The implementation moves with the service package, and the controller imports the
        // service from there too.
        assertTrue(impl.contains("import com.other.svc.UserService;"));
        assertTrue(read("com/other/controller/UserController.java").contains("import com.other.svc.UserService;"));
    }

    @Test
    void customTemplatesRenderPerTableWithTheirParams() throws Exception {
        sampleProject("mybatis-spring-boot-starter");
        // init creates the .jallavo/template directory that the custom templates are written into.
        Jallavo.init(root);
        String templates = root + "/.jallavo/template/";
        // The template uses a global parameter, an optional per-template one written with Beetl's
        // ! so that it prints nothing when absent, and the nameUtil helper.
        SampleProject.write(templates + "dto.btl",
                "package ${packageName}.dto;\n// ${author} ${suffix!} ${nameUtil.simplifyTypeName(\"a.b.C\")}\nclass ${table.className}Dto {}\n");
        SampleProject.write(root + "/custom/userMapper.btl", "mapper ${table.tableName}");
        SampleProject.write(templates + "myImpl.btl", "impl ${table.className}");

        // Four templates are added: dto.btl twice with different outputs and parameters, one given
        // by absolute path, and one with its own package.
        Jallavo.generate().tables("sys_user").tablePrefix("sys_")
                .extraParams(Collections.singletonMap("author", "global"))
                .addTemplate(t -> t.templateFile("dto.btl").extraParams(Collections.singletonMap("suffix", "own")))
                .addTemplate(t -> t.templateFile("dto.btl").outputDir("${project.basedir}/dto-out")
                        .extraParams(Collections.singletonMap("author", "local")))
                .addTemplate(t -> t.templateFile(root + "/custom/userMapper.btl").outputDir(root + "/custom-out"))
                .addTemplate(t -> t.templateFile("myImpl.btl").packageName("com.impl"))
                .execute();

        // The file lands under the packageName directories even though the template text declares
        // a .dto package, so its location does not come from the rendered text; C is what nameUtil
        // leaves of a.b.C.
        assertEquals("package com.acme.demo.dto;\n// global own C\nclass UserDto {}\n", read("com/acme/demo/UserDto.java"));
        // With an outputDir the file sits directly in it, with no package directories.
        // ${project.basedir} was replaced by the project root, and the local author overrides the
        // global one.
        assertTrue(SampleProject.read(root + "/dto-out/UserDto.java").contains("// local"));
        // userMapper.btl gives UserMapper.java, and table.tableName renders the raw table name.
        assertEquals("mapper sys_user", SampleProject.read(root + "/custom-out/UserMapper.java"));
        assertEquals("impl User", read("com/impl/UserServiceImpl.java"));
    }

    @Test
    void databaseDocumentListsEveryTableWithItsColumns() throws Exception {
        sampleProject("mybatis-spring-boot-starter");
        // Writes database-doc.md into the output directory, covering every table of the database.
        Jallavo.generateDbDoc().execute();

        String doc = read("database-doc.md");
        // The document title is the database name taken from the URL.
        assertTrue(doc.startsWith("# " + JdbcUtil.extractDatabaseName(SampleProject.DB_URL) + "\n"));
        assertTrue(doc.contains("## sys_user\n"));
        assertTrue(doc.contains("## order_item\n"));
        // Each column row gives the name, the type name, 是 for a primary key or blank otherwise,
        // and the remarks.
        assertTrue(doc.contains("| id | BIGINT UNSIGNED | 是 | 用户ID |"));
        assertTrue(doc.contains("| balance | DECIMAL |  | 余额 |"));
    }

    @Test
    void mybatisPlusProjectGetsItsOwnTemplates() throws Exception {
        sampleProject("mybatis-plus-boot-starter");
        // After init in a project that depends on mybatis-plus-boot-starter, the generated code
        // must use MyBatis-Plus annotations and base types.
        Jallavo.init(root);
        Jallavo.generate().tables("sys_user").tablePrefix("sys_").execute();

        String entity = read("com/acme/demo/entity/User.java");
        assertTrue(entity.contains("@TableName(\"sys_user\")"));
        // The @TableId line must be followed by a newline and the field indented by four spaces.
        assertTrue(entity.contains("@TableId(\"id\")\n    private BigInteger id;"));
        assertTrue(read("com/acme/demo/mapper/UserMapper.java").contains("interface UserMapper extends BaseMapper<User>"));
        assertTrue(read("com/acme/demo/service/UserService.java").contains("interface UserService extends IService<User>"));
        assertTrue(read("com/acme/demo/service/impl/UserServiceImpl.java")
                .contains("class UserServiceImpl extends ServiceImpl<UserMapper, User> implements UserService"));
        assertTrue(read("com/acme/demo/controller/UserController.java").contains("return userService.removeById(id);"));
        assertTrue(read("mapper/UserMapper.xml").contains("namespace=\"com.acme.demo.mapper.UserMapper\""));
    }

    @Test
    void namingRulesBehindTheGeneratedFiles() {
        // A slash in the query string does not disturb the database name, and a URL ending in a
        // slash gives null.
        assertEquals("jallavo", JdbcUtil.extractDatabaseName("jdbc:mysql://127.0.0.1:3306/jallavo?useSSL=false&a=/b"));
        assertNull(JdbcUtil.extractDatabaseName("jdbc:mysql://127.0.0.1:3306/"));
        // Both prefixes match sys_user_role, yet the result UserRole shows that sys_ was removed
        // rather than the longer sys_user_.
        assertEquals("UserRole", NameUtil.tableNameToClassName("sys_user_role", "sys_", "sys_user_"));
        assertEquals("userRole", NameUtil.tableNameToObjectName("sys_user_role", "sys_"));
        // Unsigned types widen to the next larger Java type: BIGINT UNSIGNED to BigInteger and INT
        // UNSIGNED to Long.
        assertEquals("java.math.BigInteger", NameUtil.jdbcTypeToJavaType(java.sql.Types.BIGINT, "BIGINT UNSIGNED"));
        assertEquals("java.lang.Long", NameUtil.jdbcTypeToJavaType(java.sql.Types.INTEGER, "INT UNSIGNED"));
    }
}
