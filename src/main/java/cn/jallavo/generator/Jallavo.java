/*
 * Static entry points that either prepare the project root through Initializer or hand back a
 * fresh builder for code or database-document generation. The init methods turn the checked
 * IOException into an unchecked one, and each method taking a Class rejects null itself before
 * delegating.
 */
package cn.jallavo.generator;

import cn.jallavo.generator.builder.CodeGeneratorBuilder;
import cn.jallavo.generator.builder.DatabaseDocGeneratorBuilder;
import cn.jallavo.generator.core.Initializer;

import java.io.IOException;

/**
 * 简化调用类，提供流式API
 */
public class Jallavo {

    /**
     * 显式初始化（自动获取项目根目录）
     */
    public static void init() {
        try {
            Initializer.init();
        } catch (IOException e) {
            // Wrapping keeps init free of a throws clause, and the original IOException stays
            // reachable as the cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * 显式初始化（指定项目根目录）
     */
    public static void init(String projectBasedir) {
        try {
            Initializer.init(projectBasedir);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 显式初始化（通过Class自动获取项目根目录）
     * @param clazz 用于获取类文件位置的Class
     */
    public static void init(Class<?> clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("Class参数不能为null");
        }
        try {
            Initializer.init(clazz);
        } catch (IOException e) {
            // Unlike the other two init variants, the wrapper's message also carries the cause's
            // text.
            throw new RuntimeException("初始化失败: " + e.getMessage(), e);
        }
    }

    /**
     * 开始构建代码生成器
     */
    public static CodeGeneratorBuilder generate() {
        // Each call returns a new builder, so nothing configured for one generation run carries
        // into the next.
        return CodeGeneratorBuilder.create();
    }

    /**
     * 开始构建代码生成器（通过Class自动获取项目根目录）
     * @param clazz 用于获取类文件位置的Class
     */
    public static CodeGeneratorBuilder generate(Class<?> clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("Class参数不能为null");
        }
        return CodeGeneratorBuilder.create(clazz);
    }

    /**
     * 开始构建数据库文档生成器
     */
    public static DatabaseDocGeneratorBuilder generateDbDoc() {
        // Without a Class, the builder later finds the project root from the project.basedir or
        // user.dir system property, or the working directory.
        return DatabaseDocGeneratorBuilder.create();
    }

    /**
     * 开始构建数据库文档生成器（通过Class自动获取项目根目录）
     * @param clazz 用于获取类文件位置的Class
     */
    public static DatabaseDocGeneratorBuilder generateDbDoc(Class<?> clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("Class参数不能为null");
        }
        return DatabaseDocGeneratorBuilder.create(clazz);
    }
}
