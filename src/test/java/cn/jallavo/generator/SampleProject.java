/*
 * Builds a throwaway Spring Boot-style project on disk and resets a MySQL test schema for
 * generator tests. create writes a pom naming one dependency, a main class, and two YAML files in
 * which the active dev profile carries the datasource built from DB_URL, DB_USER and DB_PASSWORD.
 * createTables connects with those same three values, so the generated project and the tests point
 * at one database.
 */
package cn.jallavo.generator;

import cn.jallavo.generator.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 测试用的示例项目与数据库（数据库由环境变量 JALLAVO_TEST_DB_URL / _USER / _PASSWORD 指定）
 */
final class SampleProject {

    /**
     * Each setting uses its default when the environment variable is unset or empty.
     */
    static final String DB_URL = setting("JALLAVO_TEST_DB_URL", "jdbc:mysql://127.0.0.1:3306/jallavo_test");
    static final String DB_USER = setting("JALLAVO_TEST_DB_USER", "jallavo");
    static final String DB_PASSWORD = setting("JALLAVO_TEST_DB_PASSWORD", "jallavo");

    private SampleProject() {
    }

    private static String setting(String name, String defaultValue) {
        String value = System.getenv(name);
        return value != null && !value.isEmpty() ? value : defaultValue;
    }

    /**
     * 创建示例 Spring Boot 项目：主类、application.yml 激活 dev，数据源在 application-dev.yml 中
     */
    static String create(Path dir, String dependency) throws IOException {
        String root = dir.toString();
        write(root + "/pom.xml", "<project><dependencies><dependency><artifactId>" + dependency
                + "</artifactId></dependency></dependencies></project>");
        write(root + "/src/main/java/com/acme/demo/DemoApplication.java",
                "package com.acme.demo;\n\n@SpringBootApplication\npublic class DemoApplication {}\n");
        write(root + "/src/main/resources/application.yml", "spring:\n  profiles:\n    active: dev\n");
        // The password is single-quoted so YAML reads characters like colons or hashes as a plain
        // string.
        write(root + "/src/main/resources/application-dev.yml", "spring:\n  datasource:\n    url: " + DB_URL
                + "\n    username: " + DB_USER + "\n    password: '" + DB_PASSWORD + "'\n");
        // This is a JVM-wide property, so later tests in the same run see the most recently
        // created root.
        System.setProperty("project.basedir", root);
        return root;
    }

    static void write(String path, String content) throws IOException {
        FileUtil.writeFile(path, content);
    }

    static String read(String path) throws IOException {
        return FileUtil.readFile(path);
    }

    static boolean exists(String path) {
        // Returns false for directories as well as for missing paths.
        return new File(path).isFile();
    }

    /**
     * 重建测试表：sys_user（无符号BIGINT主键、DECIMAL、DATETIME、列注释）与 order_item
     */
    static void createTables() throws SQLException {
        try (Connection connection = DriverManager.getConnection(DB_URL, DB_USER, DB_PASSWORD);
             Statement statement = connection.createStatement()) {
            // Drops come before creates so reruns start from empty tables, and IF EXISTS keeps the
            // first run from failing.
            for (String sql : new String[]{
                    "DROP TABLE IF EXISTS sys_user",
                    "DROP TABLE IF EXISTS order_item",
                    "CREATE TABLE sys_user (id BIGINT UNSIGNED NOT NULL PRIMARY KEY COMMENT '用户ID', "
                            + "user_name VARCHAR(64) NOT NULL COMMENT '用户名', balance DECIMAL(10,2) COMMENT '余额', "
                            + "create_time DATETIME COMMENT '创建时间')",
                    "CREATE TABLE order_item (item_id INT NOT NULL PRIMARY KEY, `order` VARCHAR(32), amount DOUBLE)"}) {
                statement.execute(sql);
            }
        }
    }
}
