/*
 * Collects tables, naming and per-layer settings through chained calls and hands them all to
 * CodeGenerator when execute() runs. The GeneratorConfig is created lazily from
 * .jallavo/jallavo.properties under the project root, either by the first config() call, so the
 * consumer edits values already read from the file, or by execute() if config() was never called.
 * execute() then resolves path variables in the directories, applies the builder's package, module
 * and overwrite choices over the file values, and wraps the generator's SQL and IO errors in
 * unchecked exceptions. The project root lookup prefers the Class given to create(Class).
 */
package cn.jallavo.generator.builder;

import cn.jallavo.generator.config.ControllerConfig;
import cn.jallavo.generator.config.EntityConfig;
import cn.jallavo.generator.config.GeneratorConfig;
import cn.jallavo.generator.config.MapperConfig;
import cn.jallavo.generator.config.ServiceConfig;
import cn.jallavo.generator.config.TemplateConfig;
import cn.jallavo.generator.core.CodeGenerator;
import cn.jallavo.generator.core.Initializer;
import cn.jallavo.generator.util.FileUtil;
import cn.jallavo.generator.util.PropertiesUtil;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 代码生成器Builder
 */
public class CodeGeneratorBuilder {

    /**
     * Every tables() call appends to this list in order, and duplicates and null elements are kept
     * as given.
     */
    private List<String> tables = new ArrayList<>();
    /**
     * Holds the varargs array itself, so a later tablePrefix() call replaces the prefixes rather
     * than adding to them.
     */
    private String[] tablePrefixes;
    private GeneratorConfig generatorConfig;  // 延迟初始化
    private EntityConfig entityConfig = new EntityConfig();
    private MapperConfig mapperConfig = new MapperConfig();
    private ServiceConfig serviceConfig = new ServiceConfig();
    private ControllerConfig controllerConfig = new ControllerConfig();
    private Map<String, Object> extraParams = new HashMap<>();
    private String packageName;
    private String moduleName;
    /**
     * execute() always copies this into the config, so the generator gets false unless
     * isOverwrite(true) was called.
     */
    private Boolean isOverwrite = false;  
    private List<TemplateConfig> customTemplates = new ArrayList<>();  

    /**
     * Set only by create(Class); when null, the project root comes from system properties or the
     * working directory.
     */
    private Class<?> projectClass;

    public static CodeGeneratorBuilder create() {
        return new CodeGeneratorBuilder();
    }

    public static CodeGeneratorBuilder create(Class<?> clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("Class参数不能为null");
        }
        CodeGeneratorBuilder builder = new CodeGeneratorBuilder();
        builder.projectClass = clazz;
        return builder;
    }

    public CodeGeneratorBuilder tables(String... tables) {
        // A null varargs array is ignored, and tables added earlier stay in place.
        if (tables != null) {
            for (String table : tables) {
                this.tables.add(table);
            }
        }
        return this;
    }

    public CodeGeneratorBuilder tablePrefix(String... prefixes) {
        this.tablePrefixes = prefixes;
        return this;
    }

    public CodeGeneratorBuilder packageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public CodeGeneratorBuilder moduleName(String moduleName) {
        this.moduleName = moduleName;
        return this;
    }

    public CodeGeneratorBuilder isOverwrite(boolean isOverwrite) {
        this.isOverwrite = isOverwrite;
        return this;
    }

    /**
     * 配置模板目录和输出目录
     */
    public CodeGeneratorBuilder config(java.util.function.Consumer<GeneratorConfig> configConsumer) {
        // 延迟初始化：在第一次调用config方法时加载默认配置
        if (generatorConfig == null) {
            // Because loading happens here, the consumer's changes sit on top of the file values
            // and survive, since execute() loads only while the config is still null.
            generatorConfig = loadDefaultConfig();
        }
        configConsumer.accept(generatorConfig);
        return this;
    }

    /**
     * 配置实体类生成
     */
    public CodeGeneratorBuilder entityConfig(java.util.function.Consumer<EntityConfig> configConsumer) {
        // The consumer edits the one EntityConfig held by this builder, so repeated calls pile
        // their changes onto the same object; the other layer configs behave the same way.
        configConsumer.accept(entityConfig);
        return this;
    }

    /**
     * 配置Mapper生成
     */
    public CodeGeneratorBuilder mapperConfig(java.util.function.Consumer<MapperConfig> configConsumer) {
        configConsumer.accept(mapperConfig);
        return this;
    }

    /**
     * 配置Service生成
     */
    public CodeGeneratorBuilder serviceConfig(java.util.function.Consumer<ServiceConfig> configConsumer) {
        configConsumer.accept(serviceConfig);
        return this;
    }

    /**
     * 配置Controller生成
     */
    public CodeGeneratorBuilder controllerConfig(java.util.function.Consumer<ControllerConfig> configConsumer) {
        configConsumer.accept(controllerConfig);
        return this;
    }

    /**
     * 添加额外参数
     */
    public CodeGeneratorBuilder extraParams(Map<String, Object> extraParams) {
        if (extraParams != null) {
            // The given map replaces the current one outright instead of merging, and a null
            // argument leaves the previous map untouched. The reference is kept, so later edits
            // the caller makes to the map show up at execute().
            this.extraParams = extraParams;
        }
        return this;
    }

    /**
     * 添加自定义模板配置
     * @param configConsumer 模板配置consumer
     */
    public CodeGeneratorBuilder addTemplate(java.util.function.Consumer<TemplateConfig> configConsumer) {
        // Each call configures a fresh TemplateConfig and appends it, so templates reach the
        // generator in the order they were added.
        TemplateConfig templateConfig = new TemplateConfig();
        configConsumer.accept(templateConfig);
        this.customTemplates.add(templateConfig);
        return this;
    }

    /**
     * 执行代码生成
     */
    public void execute() {
        // 确保初始化
        ensureInitialized();

        // 如果 generatorConfig 为空，尝试加载默认配置
        if (generatorConfig == null) {
            // Reached only if config() was never called, so in that case the project root is
            // looked up after ensureInitialized has run.
            generatorConfig = loadDefaultConfig();
        }

        // 获取项目根目录和.loomc目录
        String projectBasedir = getProjectBasedir();
        // The .jallavo folder under the project root is where the properties file and default
        // templates are looked up.
        String jallavoHome = projectBasedir + "/.jallavo";

        // 替换 generatorConfig 中的变量
        replaceConfigVariables(generatorConfig, projectBasedir, jallavoHome);
        
        // Precedence for the package: builder value, then the value from the properties file, then
        // the fixed fallback "cn.jallavo". Blank strings count as unset.
        if (packageName != null && !packageName.trim().isEmpty()) {
            generatorConfig.setPackageName(packageName.trim());
        } else if (generatorConfig.getPackageName() == null || generatorConfig.getPackageName().trim().isEmpty()) {
            generatorConfig.setPackageName("cn.jallavo");
        }
        // A blank or missing module name leaves the config's current module name, taken from the
        // properties file or set in a config() consumer, and that value may be null.
        if (moduleName != null && !moduleName.trim().isEmpty()) {
            generatorConfig.setModuleName(moduleName.trim());
        }
        generatorConfig.setIsOverwrite(isOverwrite);
        
        // 替换自定义模板配置中的变量
        for (TemplateConfig templateConfig : customTemplates) {
            // Templates without an output directory are skipped, and only the output directory of
            // each template is rewritten.
            if (templateConfig.getOutputDir() != null) {
                templateConfig.outputDir(FileUtil.replacePathVariables(templateConfig.getOutputDir(), projectBasedir, jallavoHome));
            }
        }

        // 创建并执行代码生成器
        CodeGenerator generator = CodeGenerator.create()
                .setGeneratorConfig(generatorConfig)
                .setEntityConfig(entityConfig)
                .setMapperConfig(mapperConfig)
                .setServiceConfig(serviceConfig)
                .setControllerConfig(controllerConfig)
                .setTables(tables)
                .setTablePrefixes(tablePrefixes)
                .setExtraParams(extraParams)
                .setCustomTemplates(customTemplates);  
        try {
            // Both checked failures are rethrown unchecked with the original exception as cause,
            // so callers of execute() need no throws clause.
            generator.execute();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 加载默认配置
     */
    private GeneratorConfig loadDefaultConfig() {
        GeneratorConfig config = new GeneratorConfig();

        // 获取项目根目录和.loomc目录
        String projectBasedir = getProjectBasedir();
        // Worked example: a root of /work/app gives /work/app/.jallavo, so the file read is
        // /work/app/.jallavo/jallavo.properties and the default template folder is
        // /work/app/.jallavo/template.
        String jallavoHome = projectBasedir + "/.jallavo";

        // 加载配置文件
        String configFile = jallavoHome + "/jallavo.properties";
        try {
            java.util.Properties properties = PropertiesUtil.load(configFile);

            // 使用统一的变量替换方法
            // This overload takes no base directory, unlike the doc builder; the path variables in
            // directory settings are instead resolved later by replaceConfigVariables in
            // execute().
            PropertiesUtil.replaceVariables(properties);

            // 设置模板目录
            config.setTemplateDir(PropertiesUtil.getProperty(properties, "jallavo.template.dir", jallavoHome + "/template"));
            // When the key is absent, output goes straight into the project root, and .btl is
            // assumed as the suffix when none is configured.
            config.setOutputDir(PropertiesUtil.getProperty(properties, "jallavo.output.dir", projectBasedir));
            config.setTemplateFileSuffix(PropertiesUtil.getProperty(properties, "jallavo.template.file.suffix", ".btl"));

            // 设置数据库配置
            config.setDatabaseUrl(PropertiesUtil.getProperty(properties, "jallavo.database.url", ""));
            config.setDatabaseUsername(PropertiesUtil.getProperty(properties, "jallavo.database.username", ""));
            config.setDatabasePassword(PropertiesUtil.getProperty(properties, "jallavo.database.password", ""));

            // 设置包名
            String configPackageName = PropertiesUtil.getProperty(properties, "jallavo.generate.package", null);
            // Blank package and module values are not stored, so execute() can still apply its own
            // fallbacks for them.
            if (configPackageName != null && !configPackageName.trim().isEmpty()) {
                config.setPackageName(configPackageName.trim());
            }

            // 设置模块名
            String configModuleName = PropertiesUtil.getProperty(properties, "jallavo.generate.module.name", null);
            if (configModuleName != null && !configModuleName.trim().isEmpty()) {
                config.setModuleName(configModuleName.trim());
            }

            // 初始化properties
            config.setProperties(properties);

        } catch (IOException e) {
            // 如果配置文件加载失败，使用默认值
            config.setTemplateDir(jallavoHome + "/template");
            // If the file cannot be read, only the two directories and the suffix are set;
            // database settings, package, module and properties stay at whatever GeneratorConfig
            // holds by default.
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
            // Runs on every execute() after any config() consumer, so paths set by hand are
            // resolved the same way as paths from the file.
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
        // Passes the Class through unchanged, even when it is null.
        Initializer.ensureInitialized(projectClass);
    }

    /**
     * 获取项目根目录
     */
    private String getProjectBasedir() {
        // 优先使用 Class 方式
        if (projectClass != null) {
            // A failure here is not retried with the fallbacks below; it ends the call with an
            // unchecked exception.
            try {
                return Initializer.getProjectBasedirFromClass(projectClass);
            } catch (IOException e) {
                throw new RuntimeException("无法从Class获取项目根目录: " + e.getMessage(), e);
            }
        }

        // 从系统属性获取
        String basedir = System.getProperty("project.basedir");
        // Empty values fall through to the next source in turn.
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
