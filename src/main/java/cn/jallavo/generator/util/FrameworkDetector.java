package cn.jallavo.generator.util;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * 框架检测工具类
 * 
 * <p>自动检测项目使用的 ORM 框架（MyBatis-Plus、JPA 或默认模板）。</p>
 */
public class FrameworkDetector {
    
    /**
     * 支持的框架类型
     */
    public enum FrameworkType {
        /**
         * MyBatis-Plus 框架
         */
        MYBATIS_PLUS,
        /**
         * JPA 框架
         */
        JPA,
        /**
         * 默认框架（使用内置模板）
         */
        DEFAULT
    }
    
    /**
     * 检测项目使用的框架类型
     * 
     * <p>检测优先级：
     * <ol>
     *   <li>检查 pom.xml 中的依赖</li>
     *   <li>如果 pom.xml 不存在或未找到，检查 build.gradle</li>
     *   <li>都未找到则返回 DEFAULT（使用内置模板）</li>
     * </ol>
     * </p>
     * 
     * @param projectBasedir 项目根目录
     * @return 框架类型
     */
    public static FrameworkType detectFramework(String projectBasedir) {
        // 检测 pom.xml（Maven 项目）
        String pomPath = projectBasedir + "/pom.xml";
        // The pom.xml is checked before build.gradle, so a project with both files takes the Maven
        // result unless that result is DEFAULT.
        if (FileUtil.exists(pomPath)) {
            FrameworkType type = detectFromPom(pomPath);
            // DEFAULT from pom.xml does not end detection, so a pom without a known dependency
            // still lets build.gradle decide.
            if (type != FrameworkType.DEFAULT) {
                return type;
            }
        }
        
        // 检测 build.gradle（Gradle 项目）
        String gradlePath = projectBasedir + "/build.gradle";
        if (FileUtil.exists(gradlePath)) {
            FrameworkType type = detectFromGradle(gradlePath);
            if (type != FrameworkType.DEFAULT) {
                return type;
            }
        }
        
        // Reached when neither file exists, or neither names a matched dependency, or both reads
        // failed.
        return FrameworkType.DEFAULT;
    }
    
    /**
     * 从 pom.xml 检测框架类型
     * 
     * <p>检测逻辑：
     * <ul>
     *   <li>优先匹配 mybatis-plus</li>
     *   <li>然后匹配 spring-boot-starter-data-jpa、spring-data-jpa 或 hibernate-core</li>
     *   <li>不区分大小写，支持多种依赖名称变体</li>
     * </ul>
     * </p>
     * 
     * @param pomPath pom.xml 文件路径
     * @return 检测到的框架类型，未找到返回 DEFAULT
     */
    private static FrameworkType detectFromPom(String pomPath) {
        // A read failure is swallowed and ends as DEFAULT, the same as finding no dependency.
        try {
            String content = FileUtil.readFile(pomPath);
            
            // 优先检测 mybatis-plus
            // 支持：mybatis-plus, mybatis-plus-boot-starter, mybatis-plus-boot-starter-jdbc 等
            Pattern mybatisPlusPattern = Pattern.compile(
                "mybatis-plus(-boot-starter)?",
                Pattern.CASE_INSENSITIVE
            );
            // find() matches anywhere in the text, so a mention in a comment or a property also
            // counts; the optional group adds nothing to what matches.
            if (mybatisPlusPattern.matcher(content).find()) {
                return FrameworkType.MYBATIS_PLUS;
            }
            
            // 检测 JPA / Spring Data JPA
            // 支持：spring-boot-starter-data-jpa, spring-data-jpa, hibernate-core
            Pattern jpaPattern = Pattern.compile(
                "(spring-boot-starter-data-jpa|spring-data-jpa|hibernate-core)",
                Pattern.CASE_INSENSITIVE
            );
            // Only reached when no mybatis-plus text was found, so a project naming both
            // frameworks is reported as MYBATIS_PLUS.
            if (jpaPattern.matcher(content).find()) {
                return FrameworkType.JPA;
            }
        } catch (IOException e) {
            // 读取失败，返回默认
        }
        
        // Also the result when the file could not be read.
        return FrameworkType.DEFAULT;
    }
    
    /**
     * 从 build.gradle 检测框架类型
     * 
     * <p>检测逻辑：
     * <ul>
     *   <li>优先匹配 mybatis-plus（优先级更高）</li>
     *   <li>然后匹配 spring-boot-starter-data-jpa、spring-data-jpa 或 hibernate-core</li>
     *   <li>不区分大小写，支持多种依赖名称变体</li>
     * </ul>
     * </p>
     * 
     * @param gradlePath build.gradle 文件路径
     * @return 检测到的框架类型，未找到返回 DEFAULT
     */
    private static FrameworkType detectFromGradle(String gradlePath) {
        // Same rules and order as detectFromPom; any IOException gives DEFAULT.
        try {
            String content = FileUtil.readFile(gradlePath);
            
            // 优先检测 mybatis-plus
            // 支持：mybatis-plus, mybatis-plus-boot-starter, mybatis-plus-boot-starter-jdbc 等
            Pattern mybatisPlusPattern = Pattern.compile(
                "mybatis-plus(-boot-starter)?",
                Pattern.CASE_INSENSITIVE
            );
            // MyBatis-Plus wins over JPA when both appear in the script.
            if (mybatisPlusPattern.matcher(content).find()) {
                return FrameworkType.MYBATIS_PLUS;
            }
            
            // 检测 JPA / Spring Data JPA
            // 支持：spring-boot-starter-data-jpa, spring-data-jpa, hibernate-core
            Pattern jpaPattern = Pattern.compile(
                "(spring-boot-starter-data-jpa|spring-data-jpa|hibernate-core)",
                Pattern.CASE_INSENSITIVE
            );
            if (jpaPattern.matcher(content).find()) {
                return FrameworkType.JPA;
            }
        } catch (IOException e) {
            // 读取失败，返回默认
        }
        
        // Also the result when the script could not be read.
        return FrameworkType.DEFAULT;
    }
    
    /**
     * 获取模板目录
     * 
     * <p>根据框架类型返回对应的模板目录路径。</p>
     * 
     * @param frameworkType 框架类型
     * @return 模板目录路径，DEFAULT 时为空字符串
     */
    public static String getTemplateDir(FrameworkType frameworkType) {
        // A null argument throws NullPointerException at the switch; DEFAULT gives an empty
        // directory name, not null.
        switch (frameworkType) {
            case MYBATIS_PLUS:
                return "mybatis-plus";
            case JPA:
                return "jpa";
            case DEFAULT:
            default:
                return "";
        }
    }
}
