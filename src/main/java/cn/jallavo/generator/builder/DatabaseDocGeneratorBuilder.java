/*
 * Builds a GeneratorConfig for database documentation and passes it to DatabaseDocGenerator when
 * execute() runs. The config is loaded once, lazily, from .jallavo/jallavo.properties under the
 * project root, by the first config() call or else by execute(). Its template and output
 * directories have path variables resolved just before generation. Unlike the code builder, it
 * reads no package or module settings and lets the generator's checked exceptions propagate from
 * execute().
 */
package cn.jallavo.generator.builder;

import cn.jallavo.generator.config.GeneratorConfig;
import cn.jallavo.generator.core.DatabaseDocGenerator;
import cn.jallavo.generator.core.Initializer;
import cn.jallavo.generator.util.FileUtil;
import cn.jallavo.generator.util.PropertiesUtil;

import java.io.File;
import java.io.IOException;

/**
 * 数据库文档生成器Builder
 */
public class DatabaseDocGeneratorBuilder {

    private GeneratorConfig generatorConfig;
    
    /**
     * Set only by create(Class); when null, the root comes from the project.basedir or user.dir
     * system property, or the working directory.
     */
    private Class<?> projectClass;

    public static DatabaseDocGeneratorBuilder create() {
        return new DatabaseDocGeneratorBuilder();
    }
    
    public static DatabaseDocGeneratorBuilder create(Class<?> clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("Class参数不能为null");
        }
        DatabaseDocGeneratorBuilder builder = new DatabaseDocGeneratorBuilder();
        builder.projectClass = clazz;
        return builder;
    }

    /**
     * 配置模板目录和输出目录
     */
    public DatabaseDocGeneratorBuilder config(java.util.function.Consumer<GeneratorConfig> configConsumer) {
        if (generatorConfig == null) {
            // Loading on first use means the consumer's changes sit on top of the file values and
            // execute() does not overwrite them.
            generatorConfig = loadDefaultConfig();
        }
        configConsumer.accept(generatorConfig);
        return this;
    }

    /**
     * 执行文档生成
     */
    public void execute() throws Exception {
        // 确保初始化
        ensureInitialized();

        // 如果 generatorConfig 为空，尝试加载默认配置
        if (generatorConfig == null) {
            // Only reached when config() was never called.
            generatorConfig = loadDefaultConfig();
        }

        // 获取项目根目录和.loomc目录
        String projectBasedir = getProjectBasedir();
        String jallavoHome = projectBasedir + "/.jallavo";

        // 替换 generatorConfig 中的变量
        replaceConfigVariables(generatorConfig, projectBasedir, jallavoHome);

        // 创建并执行文档生成器
        DatabaseDocGenerator generator = DatabaseDocGenerator.create()
                .setGeneratorConfig(generatorConfig);

        // Any exception from generation, checked or not, reaches the caller unchanged because
        // execute() declares throws Exception.
        generator.execute();
    }

    /**
     * 加载默认配置
     */
    private GeneratorConfig loadDefaultConfig() {
        GeneratorConfig config = new GeneratorConfig();

        // 获取项目根目录和.loomc目录
        String projectBasedir = getProjectBasedir();
        String jallavoHome = projectBasedir + "/.jallavo";

        // 加载配置文件
        String configFile = jallavoHome + "/jallavo.properties";
        try {
            // If this load throws IOException, none of the property-based settings below apply and
            // the catch block sets the defaults instead.
            java.util.Properties properties = PropertiesUtil.load(configFile);

            // 使用统一的变量替换方法
            // Unlike the code builder, the root and .jallavo paths are passed in here, so property
            // values may refer to them directly.
            PropertiesUtil.replaceVariables(properties, projectBasedir, jallavoHome);

            // 设置模板目录
            config.setTemplateDir(PropertiesUtil.getProperty(properties, "jallavo.template.dir", jallavoHome + "/template"));
            config.setOutputDir(PropertiesUtil.getProperty(properties, "jallavo.output.dir", projectBasedir));
            config.setTemplateFileSuffix(PropertiesUtil.getProperty(properties, "jallavo.template.file.suffix", ".btl"));

            // 设置数据库配置
            config.setDatabaseUrl(PropertiesUtil.getProperty(properties, "jallavo.database.url", ""));
            config.setDatabaseUsername(PropertiesUtil.getProperty(properties, "jallavo.database.username", ""));
            config.setDatabasePassword(PropertiesUtil.getProperty(properties, "jallavo.database.password", ""));

        } catch (IOException e) {
            // 如果配置文件加载失败，使用默认值
            config.setTemplateDir(jallavoHome + "/template");
            // On this path the database URL and credentials are left unset.
            config.setOutputDir(projectBasedir);  // 默认输出到项目根目录
            config.setTemplateFileSuffix(".btl");
        }

        return config;
    }

    /**
     * 替换 GeneratorConfig 中的配置变量
     */
    private void replaceConfigVariables(GeneratorConfig config, String projectBasedir, String jallavoHome) {
        // 替换模板目录中的变量
        if (config.getTemplateDir() != null) {
            // Runs after any config() consumer, so directories set by hand get the same variable
            // resolution as those from the file.
            config.setTemplateDir(FileUtil.replacePathVariables(config.getTemplateDir(), projectBasedir, jallavoHome));
        }

        // 替换输出目录中的变量
        if (config.getOutputDir() != null) {
            config.setOutputDir(FileUtil.replacePathVariables(config.getOutputDir(), projectBasedir, jallavoHome));
        }
    }

    /**
     * 确保已初始化
     */
    private void ensureInitialized() {
        Initializer.ensureInitialized(projectClass);
    }

    /**
     * 获取项目根目录
     */
    private String getProjectBasedir() {
        // 优先使用 Class 方式
        if (projectClass != null) {
            // An IOException here ends the lookup, and the system-property fallbacks below are not
            // tried.
            try {
                return Initializer.getProjectBasedirFromClass(projectClass);
            } catch (IOException e) {
                throw new RuntimeException("无法从Class获取项目根目录: " + e.getMessage(), e);
            }
        }

        // 从系统属性获取
        String basedir = System.getProperty("project.basedir");
        // Empty values are treated like absent ones.
        if (basedir != null && !basedir.isEmpty()) {
            return basedir;
        }

        // 从当前工作目录获取
        String userDir = System.getProperty("user.dir");
        if (userDir != null && !userDir.isEmpty()) {
            return userDir;
        }

        // 最后尝试使用当前目录
        return new File("").getAbsolutePath();
    }
}
