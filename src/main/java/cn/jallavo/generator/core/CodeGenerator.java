/*
 * Generates source files from database tables by rendering Beetl templates. Callers chain setters
 * on create() and then call execute(). execute opens one JDBC connection and resolves the table
 * list. For each table it reads the columns and primary key into a TableInfo and renders Entity,
 * Mapper, Mapper XML, Service, ServiceImpl and Controller in that order, then renders every custom
 * template for every table. Each render binds the table, the four config objects and the extra
 * parameters; output paths are a global or overridden directory plus package folders, and existing
 * files are kept unless overwriting is enabled.
 */
package cn.jallavo.generator.core;

import cn.jallavo.generator.config.ControllerConfig;
import cn.jallavo.generator.config.EntityConfig;
import cn.jallavo.generator.config.GeneratorConfig;
import cn.jallavo.generator.config.MapperConfig;
import cn.jallavo.generator.config.ServiceConfig;
import cn.jallavo.generator.config.TemplateConfig;
import cn.jallavo.generator.model.ColumnInfo;
import cn.jallavo.generator.model.TableInfo;
import cn.jallavo.generator.util.FileUtil;
import cn.jallavo.generator.util.JdbcUtil;
import cn.jallavo.generator.util.NameUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.beetl.core.Configuration;
import org.beetl.core.GroupTemplate;
import org.beetl.core.Template;
import org.beetl.core.resource.StringTemplateResourceLoader;

/**
 * 代码生成器核心类
 */
public class CodeGenerator {
    
    /**
     * Required: execute throws IllegalStateException while this is null, and it supplies the
     * connection settings, template directory, package, module, output directory and overwrite
     * flag.
     */
    private GeneratorConfig generatorConfig;
    private EntityConfig entityConfig;
    private MapperConfig mapperConfig;
    private ServiceConfig serviceConfig;
    private ControllerConfig controllerConfig;
    /**
     * Table names to process; a list holding only "*" means every table that
     * JdbcUtil.getTableNames returns for the database.
     */
    private List<String> tables;
    /**
     * Prefixes passed to NameUtil when deriving class and object names; stays null unless
     * setTablePrefixes is called.
     */
    private String[] tablePrefixes;
    /**
     * Global template variables bound on every render; never null because setExtraParams ignores
     * null.
     */
    private Map<String, Object> extraParams;
    /**
     * Rendered for each table after all standard files; never null because setCustomTemplates
     * ignores null.
     */
    private List<TemplateConfig> customTemplates = new ArrayList<>();
    
    /**
     * Starts with empty per-type configs so the built-in template names and package rules apply
     * when no setter replaces them.
     */
    private CodeGenerator() {
        this.entityConfig = new EntityConfig();
        this.mapperConfig = new MapperConfig();
        this.serviceConfig = new ServiceConfig();
        this.controllerConfig = new ControllerConfig();
        this.extraParams = new HashMap<>();
    }
    
    /**
     * 创建代码生成器
     */
    public static CodeGenerator create() {
        return new CodeGenerator();
    }
    
    /**
     * 设置全局配置
     */
    public CodeGenerator setGeneratorConfig(GeneratorConfig config) {
        this.generatorConfig = config;
        return this;
    }
    
    /**
     * 设置Entity配置
     */
    public CodeGenerator setEntityConfig(EntityConfig config) {
        this.entityConfig = config;
        return this;
    }
    
    /**
     * 设置Mapper配置
     */
    public CodeGenerator setMapperConfig(MapperConfig config) {
        this.mapperConfig = config;
        return this;
    }
    
    /**
     * 设置Service配置
     */
    public CodeGenerator setServiceConfig(ServiceConfig config) {
        this.serviceConfig = config;
        return this;
    }
    
    /**
     * 设置Controller配置
     */
    public CodeGenerator setControllerConfig(ControllerConfig config) {
        this.controllerConfig = config;
        return this;
    }
    
    /**
     * 设置要生成的表列表
     */
    public CodeGenerator setTables(List<String> tables) {
        // Stored as given; emptiness is only checked when execute runs.
        this.tables = tables;
        return this;
    }
    
    /**
     * 设置表前缀（用于生成类名时去除）
     */
    public CodeGenerator setTablePrefixes(String... prefixes) {
        // The varargs array is stored as given; calling with no arguments stores an empty array.
        this.tablePrefixes = prefixes;
        return this;
    }
    
    /**
     * 设置额外参数
     */
    public CodeGenerator setExtraParams(Map<String, Object> extraParams) {
        // Null keeps the current map; any other map is used directly, so later changes by the
        // caller show up at render time.
        if (extraParams != null) {
            this.extraParams = extraParams;
        }
        return this;
    }
    
    /**
     * 设置自定义模版配置
     */
    public CodeGenerator setCustomTemplates(List<TemplateConfig> customTemplates) {
        if (customTemplates != null) {
            this.customTemplates = customTemplates;
        }
        return this;
    }
    
    /**
     * 执行代码生成
     */
    public void execute() throws SQLException, IOException {
        // Both checks run before a connection is opened, so a missing config or table list fails
        // without touching the database.
        if (generatorConfig == null) {
            throw new IllegalStateException("GeneratorConfig不能为空");
        }
        
        if (tables == null || tables.isEmpty()) {
            throw new IllegalStateException("表名列表不能为空");
        }
        
        // 连接数据库
        Connection connection = JdbcUtil.getConnection(
            generatorConfig.getDatabaseUrl(),
            generatorConfig.getDatabaseUsername(),
            generatorConfig.getDatabasePassword()
        );
        
        // The finally block closes the connection whether generation finishes or throws; an
        // SQLException while reading a table's metadata in the standard loop leaves this method
        // and stops the remaining tables.
        try {
            String databaseName = JdbcUtil.extractDatabaseName(generatorConfig.getDatabaseUrl());
            
            // 获取所有表名（如果tables参数是通配符"*"）
            List<String> tableList;
            // The wildcard counts only as the sole entry; a list such as ["*", "user"] is treated
            // as literal table names.
            if (tables.size() == 1 && "*".equals(tables.get(0))) {
                tableList = JdbcUtil.getTableNames(connection, databaseName);
            } else {
                tableList = tables;
            }
            
            // 初始化Beetl模版引擎
            GroupTemplate groupTemplate = initBeetlTemplate();
            
            // 循环处理每个表
            for (String tableName : tableList) {
                // Tables run in list order; a name listed twice is generated twice, and the second
                // pass reaches the overwrite check for the same paths.
                generateCodeForTable(connection, databaseName, tableName, groupTemplate);
            }
            
            // 生成自定义模版
            for (TemplateConfig templateConfig : customTemplates) {
                // Metadata is read again for each template and table pair; failures here are
                // caught per pair, so one bad table or template does not stop the others.
                for (String tableName : tableList) {
                    try {
                        TableInfo tableInfo = getTableInfo(connection, databaseName, tableName);
                        // An empty column list is taken to mean the table does not exist.
                        if (tableInfo.getColumns() == null || tableInfo.getColumns().isEmpty()) {
                            System.err.println("[错误] 表 " + tableName + " 不存在，跳过自定义模版生成");
                            continue;
                        }
                        generateCustomTemplate(tableInfo, templateConfig, groupTemplate);
                    } catch (Exception e) {
                        String templateName = templateConfig.getTemplateFile() != null ? 
                                           templateConfig.getTemplateFile() : "未知模版";
                        System.err.println("[错误] 表 " + tableName + " 生成自定义模版 " + 
                                         templateName + " 失败: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
            
        } finally {
            JdbcUtil.closeConnection(connection);
        }
    }
    
    /**
     * 为单个表生成代码
     */
    private void generateCodeForTable(Connection connection, String databaseName, 
                                     String tableName, GroupTemplate groupTemplate) 
            throws SQLException, IOException {
        
        // 获取表信息
        TableInfo tableInfo = getTableInfo(connection, databaseName, tableName);
        
        // 如果表不存在（columns为空），跳过生成
        if (tableInfo.getColumns() == null || tableInfo.getColumns().isEmpty()) {
            // A missing table is reported and skipped; the remaining tables still run.
            System.err.println("[错误] 表 " + tableName + " 不存在，跳过生成");
            return;
        }
        
        // 生成Entity（即使失败也继续生成其他）
        generateEntitySafe(tableInfo, groupTemplate, tableName);
        
        // 生成Mapper（即使失败也继续）
        generateMapperSafe(tableInfo, groupTemplate, tableName);
        
        // 生成Mapper XML（即使失败也继续）
        generateMapperXmlSafe(tableInfo, groupTemplate, tableName);
        
        // 生成Service（即使失败也继续）
        generateServiceSafe(tableInfo, groupTemplate, tableName);
        
        // 生成ServiceImpl（即使失败也继续）
        generateServiceImplSafe(tableInfo, groupTemplate, tableName);
        
        // 生成Controller（即使失败也继续）
        generateControllerSafe(tableInfo, groupTemplate, tableName);
    }
    
    /**
     * 获取表信息
     */
    private TableInfo getTableInfo(Connection connection, String databaseName, String tableName) 
            throws SQLException {
        // Builds the model every template receives as "table": columns and primary key from
        // JdbcUtil, each column's primary flag, and class and object names from NameUtil with the
        // configured prefixes.
        TableInfo tableInfo = new TableInfo();
        tableInfo.setTableName(tableName);
        
        // 获取列信息
        List<ColumnInfo> columns = JdbcUtil.getColumnInfos(connection, databaseName, tableName);
        tableInfo.setColumns(columns);
        
        // 获取主键
        String primaryKey = JdbcUtil.getPrimaryKey(connection, databaseName, tableName);
        tableInfo.setPrimaryKey(primaryKey);
        
        // 确定主列
        if (primaryKey != null) {
            for (ColumnInfo column : columns) {
                // Exact, case-sensitive match against the single key name from getPrimaryKey; with
                // key "id", only a column named exactly "id" is flagged.
                column.setIsPrimary(primaryKey.equals(column.getColumnName()));
            }
        } else {
            // 如果没有主键，所有列都不标记为主列
            for (ColumnInfo column : columns) {
                column.setIsPrimary(false);
            }
        }
        
        // 计算类名和对象名
        String className = NameUtil.tableNameToClassName(tableName, tablePrefixes);
        String objectName = NameUtil.tableNameToObjectName(tableName, tablePrefixes);
        tableInfo.setClassName(className);
        tableInfo.setObjectName(objectName);
        
        // 表注释暂时留空
        if (!columns.isEmpty() && columns.get(0).getRemarks() != null) {
            tableInfo.setTableComment("");
        }
        
        return tableInfo;
    }
    
    /**
     * 初始化Beetl模版引擎
     */
    private GroupTemplate initBeetlTemplate() throws IOException {
        // Configuration.defaultConfiguration declares IOException, hence this method's throws
        // clause.
        Configuration cfg = Configuration.defaultConfiguration();
        
        // 注册静态方法
        cfg.getFnPkgMap().put("nameUtil", NameUtil.class.getName());
        
        // 模版内容以字符串形式传入，使用StringTemplateResourceLoader加载
        StringTemplateResourceLoader resourceLoader = new StringTemplateResourceLoader();
        // With StringTemplateResourceLoader the key given to getTemplate is the template text
        // itself, so renderTemplate passes file contents, not paths.
        return new GroupTemplate(resourceLoader, cfg);
    }
    
    /**
     * 安全生成Entity（捕获异常）
     */
    private void generateEntitySafe(TableInfo tableInfo, GroupTemplate groupTemplate, String tableName) {
        // Catches every Exception, logs it with the table name and returns, so a failed artifact
        // never blocks the next artifact for the same table; the other five wrappers work the same
        // way.
        try {
            generateEntity(tableInfo, groupTemplate);
        } catch (Exception e) {
            System.err.println("[错误] 表 " + tableName + " 生成Entity失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 生成Entity
     */
    private void generateEntity(TableInfo tableInfo, GroupTemplate groupTemplate) 
            throws IOException {
        
        // 加载模版
        String templateFile = entityConfig.getTemplateFile() != null 
            ? entityConfig.getTemplateFile() : "entity.btl";
        String templateContent = loadTemplate(templateFile);
        
        // 渲染模版
        String code = renderTemplate(templateContent, tableInfo, groupTemplate, null);
        
        // 计算输出路径
        String packageName = calculatePackageName("entity", entityConfig.getPackageName());
        // Example: package "com.acme", module "sys" and class "User" write
        // outputDir/com/acme/sys/entity/User.java; an entity outputDir replaces the global
        // directory but package folders are still appended.
        String outputPath = calculateOutputPath(tableInfo, "", 
            entityConfig.getOutputDir(), packageName, tableInfo.getClassName() + ".java");
        
        writeFileWithOverwriteCheck(outputPath, code, "Entity");
    }
    
    /**
     * 安全生成Mapper（捕获异常）
     */
    private void generateMapperSafe(TableInfo tableInfo, GroupTemplate groupTemplate, String tableName) {
        try {
            generateMapper(tableInfo, groupTemplate);
        } catch (Exception e) {
            System.err.println("[错误] 表 " + tableName + " 生成Mapper失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 生成Mapper
     */
    private void generateMapper(TableInfo tableInfo, GroupTemplate groupTemplate) 
            throws IOException {
        
        String templateFile = mapperConfig.getTemplateFile() != null 
            ? mapperConfig.getTemplateFile() : "mapper.btl";
        String templateContent = loadTemplate(templateFile);
        
        String code = renderTemplate(templateContent, tableInfo, groupTemplate, null);
        
        String packageName = calculatePackageName("mapper", mapperConfig.getPackageName());
        String outputPath = calculateOutputPath(tableInfo, "", 
            mapperConfig.getOutputDir(), packageName, tableInfo.getClassName() + "Mapper.java");
        
        writeFileWithOverwriteCheck(outputPath, code, "Mapper");
    }
    
    /**
     * 安全生成Mapper XML（捕获异常）
     */
    private void generateMapperXmlSafe(TableInfo tableInfo, GroupTemplate groupTemplate, String tableName) {
        try {
            generateMapperXml(tableInfo, groupTemplate);
        } catch (Exception e) {
            System.err.println("[错误] 表 " + tableName + " 生成Mapper XML失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 生成Mapper XML
     */
    private void generateMapperXml(TableInfo tableInfo, GroupTemplate groupTemplate) 
            throws IOException {
        
        // 使用配置的模板文件名，如果未指定则使用默认值
        String templateFile = mapperConfig.getTemplateFile() != null 
            ? mapperConfig.getTemplateFile().replace(".btl", ".xml.btl") : "mapper.xml.btl";
        // The name comes from the mapper template by replacing every ".btl" with ".xml.btl", so
        // "myMapper.btl" loads "myMapper.xml.btl".
        String templateContent = loadTemplate(templateFile);
        
        String code = renderTemplate(templateContent, tableInfo, groupTemplate, null);
        
        // XML文件输出到全局输出目录下的mapper子目录
        calculatePackageName("mapperXml", mapperConfig.getPackageName());
        // The mapper packageName and outputDir play no part in this path: with global directory
        // "/out" and class "User" the file is always /out/mapper/UserMapper.xml.
        String outputPath = calculateOutputPath(tableInfo, "mapper", 
            "", "", tableInfo.getClassName() + "Mapper.xml");
        
        writeFileWithOverwriteCheck(outputPath, code, "Mapper XML");
    }
    
    /**
     * 安全生成Service（捕获异常）
     */
    private void generateServiceSafe(TableInfo tableInfo, GroupTemplate groupTemplate, String tableName) {
        try {
            generateService(tableInfo, groupTemplate);
        } catch (Exception e) {
            System.err.println("[错误] 表 " + tableName + " 生成Service失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 生成Service
     */
    private void generateService(TableInfo tableInfo, GroupTemplate groupTemplate) 
            throws IOException {
        
        String templateFile = serviceConfig.getTemplateFile() != null 
            ? serviceConfig.getTemplateFile() : "service.btl";
        String templateContent = loadTemplate(templateFile);
        
        String code = renderTemplate(templateContent, tableInfo, groupTemplate, null);
        
        String packageName = calculatePackageName("service", serviceConfig.getPackageName());
        String outputPath = calculateOutputPath(tableInfo, "", 
            serviceConfig.getOutputDir(), packageName, tableInfo.getClassName() + "Service.java");
        
        writeFileWithOverwriteCheck(outputPath, code, "Service");
    }
    
    /**
     * 安全生成ServiceImpl（捕获异常）
     */
    private void generateServiceImplSafe(TableInfo tableInfo, GroupTemplate groupTemplate, String tableName) {
        try {
            generateServiceImpl(tableInfo, groupTemplate);
        } catch (Exception e) {
            System.err.println("[错误] 表 " + tableName + " 生成ServiceImpl失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 生成ServiceImpl
     */
    private void generateServiceImpl(TableInfo tableInfo, GroupTemplate groupTemplate) 
            throws IOException {
        
        // 使用配置的模板文件名，如果未指定则使用默认值
        String templateFile = serviceConfig.getTemplateFile() != null 
            ? serviceConfig.getTemplateFile().replace(".btl", "Impl.btl") : "serviceImpl.btl";
        // The name is the service template with "Impl" inserted before ".btl", so "service.btl"
        // gives "serviceImpl.btl".
        String templateContent = loadTemplate(templateFile);
        
        // 如果 serviceConfig 指定了 packageName，则使用它 + ".impl"
        // 否则使用配置项 jallavo.generate.serviceImpl.package
        String configPackageName = serviceConfig.getPackageName();
        // A whitespace-only name counts as unset; for "com.acme.service" the package becomes
        // "com.acme.service.impl".
        if (configPackageName != null && !configPackageName.trim().isEmpty()) {
            configPackageName = configPackageName + ".impl";
        } else {
            // If this yields null or an empty string, calculateOutputPath adds no package folders
            // and the file goes directly into the global output directory.
            configPackageName = generatorConfig.getConfig("jallavo.generate.serviceImpl.package");
        }
        // The template declares the package it is written under, whichever source gave it
        String code = renderTemplate(templateContent, tableInfo, groupTemplate,
            java.util.Collections.singletonMap("serviceImplPackage", configPackageName));
        
        // 计算输出路径：使用全局输出目录
        String outputPath = calculateOutputPath(tableInfo, "", 
            "", // 空字符串表示使用全局输出目录
            configPackageName,
            tableInfo.getClassName() + "ServiceImpl.java");
        
        // ServiceConfig.outputDir is not consulted for ServiceImpl, unlike for the Service
        // interface.
        writeFileWithOverwriteCheck(outputPath, code, "ServiceImpl");
    }
    
    /**
     * 安全生成Controller（捕获异常）
     */
    private void generateControllerSafe(TableInfo tableInfo, GroupTemplate groupTemplate, String tableName) {
        try {
            generateController(tableInfo, groupTemplate);
        } catch (Exception e) {
            System.err.println("[错误] 表 " + tableName + " 生成Controller失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 生成Controller
     */
    private void generateController(TableInfo tableInfo, GroupTemplate groupTemplate) 
            throws IOException {
        
        String templateFile = controllerConfig.getTemplateFile() != null 
            ? controllerConfig.getTemplateFile() : "controller.btl";
        String templateContent = loadTemplate(templateFile);
        
        String code = renderTemplate(templateContent, tableInfo, groupTemplate, null);
        
        String packageName = calculatePackageName("controller", controllerConfig.getPackageName());
        String outputPath = calculateOutputPath(tableInfo, "", 
            controllerConfig.getOutputDir(), packageName, tableInfo.getClassName() + "Controller.java");
        
        writeFileWithOverwriteCheck(outputPath, code, "Controller");
    }
    
    
    /**
     * 生成自定义模版
     */
    private void generateCustomTemplate(TableInfo tableInfo, TemplateConfig templateConfig, 
                                       GroupTemplate groupTemplate) throws IOException {
        // A config without a template file is skipped silently, producing no file and no message.
        if (templateConfig.getTemplateFile() == null) {
            return;
        }
        
        // 加载自定义模版
        String templateContent = loadTemplate(templateConfig.getTemplateFile());
        
        // 渲染模版（传递额外参数）
        String code = renderTemplate(templateContent, tableInfo, groupTemplate, 
                                   templateConfig.getExtraParams());
        
        // 确定文件名（需要根据模板类型确定文件名）
        String fileName = determineFileName(tableInfo, templateConfig);
        
        // 计算输出路径
        String outputPath;
        // An explicit outputDir receives the file directly, with no package folders; otherwise the
        // package comes from this config or the global package, without the module name or a type
        // suffix.
        if (templateConfig.getOutputDir() != null) {
            outputPath = templateConfig.getOutputDir() + "/" + fileName;
        } else {
            String packageName = templateConfig.getPackageName() != null 
                ? templateConfig.getPackageName() : generatorConfig.getPackageName();
            // Null override means the global output directory; example: global "/out", package
            // "com.acme", template "dto.btl", class "User" give /out/com/acme/UserDto.java.
            outputPath = calculateOutputPath(tableInfo, "", null, packageName, fileName);
        }
        
        String templateName = templateConfig.getTemplateFile() != null ? templateConfig.getTemplateFile() : "自定义模版";
        writeFileWithOverwriteCheck(outputPath, code, templateName);
    }
    
    /**
     * 加载模版文件
     */
    private String loadTemplate(String templateFile) throws IOException {
        // 支持相对路径和绝对路径
        String templatePath;
        // A leading "/" or any ":" (as in a Windows drive path "C:/tpl/x.btl") marks an absolute
        // path used as is; anything else is joined to the template directory with "/".
        if (templateFile.startsWith("/") || templateFile.contains(":")) {
            // 绝对路径
            templatePath = templateFile;
        } else {
            // 相对路径，使用模版目录
            templatePath = generatorConfig.getTemplateDir() + "/" + templateFile;
        }
        return FileUtil.readFile(templatePath);
    }
    
    /**
     * 根据模版确定文件名
     */
    private String determineFileName(TableInfo tableInfo, TemplateConfig config) {
        String templateFile = config.getTemplateFile();
        // The base name is the text before the last dot. Names ending in "Impl" or "Mapper" map to
        // the standard ServiceImpl and Mapper file names; otherwise the base name is capitalized
        // and appended, so "dto.btl" for class "User" gives "UserDto.java".
        if (templateFile != null && templateFile.contains(".")) {
            String baseName = templateFile.substring(0, templateFile.lastIndexOf("."));
            if (baseName.endsWith("Impl")) {
                return tableInfo.getClassName() + "ServiceImpl.java";
            }
            if (baseName.endsWith("Mapper")) {
                return tableInfo.getClassName() + "Mapper.java";
            }
            return tableInfo.getClassName() + Character.toUpperCase(baseName.charAt(0)) + 
                   baseName.substring(1) + ".java";
        }
        // A template name without a dot yields just ClassName.java, the same file name the Entity
        // uses.
        return tableInfo.getClassName() + ".java";
    }
    
    /**
     * 计算包名
     * 如果提供了 overridePackageName，则使用它；否则使用默认规则：package-name + 模块名（如有）+ 类型
     */
    private String calculatePackageName(String type, String overridePackageName) {
        // A non-empty override wins unchanged. Otherwise package "com.acme", module "sys" and type
        // "service" give "com.acme.sys.service"; a null or empty package falls back to
        // "com.example", and an empty module is left out.
        if (overridePackageName != null && !overridePackageName.isEmpty()) {
            return overridePackageName;
        }
        
        String basePackage = generatorConfig.getPackageName();
        if (basePackage == null || basePackage.isEmpty()) {
            basePackage = "com.example";
        }
        
        // 构建包名：package-name（加上模块名） + type
        String moduleName = generatorConfig.getModuleName();
        if (moduleName != null && !moduleName.isEmpty()) {
            basePackage = basePackage + "." + moduleName;
        }
        return basePackage + "." + type;
    }
    
    /**
     * 计算输出路径
     * 如果提供了 overrideOutputDir，则使用它作为基础路径；否则使用 output-dir（加上子目录）
     * 包名不为空时，按包名逐层追加文件夹
     */
    private String calculateOutputPath(TableInfo tableInfo, String defaultSubDir, String overrideOutputDir, 
                                      String packageName, String fileName) {
        // 确定基础输出目录
        String baseOutputDir;
        // An override replaces the global directory and also drops defaultSubDir.
        if (overrideOutputDir != null && !overrideOutputDir.isEmpty()) {
            baseOutputDir = overrideOutputDir;
        } else {
            baseOutputDir = generatorConfig.getOutputDir();
            // 如果指定了子目录，添加到路径中
            if (defaultSubDir != null && !defaultSubDir.isEmpty()) {
                baseOutputDir = baseOutputDir + "/" + defaultSubDir;
            }
        }
        
        // 将包名转换为文件夹路径
        if (packageName != null && !packageName.isEmpty()) {
            // Every dot becomes a folder separator: base "/out", package "com.acme.entity", file
            // "User.java" give "/out/com/acme/entity/User.java".
            String packagePath = packageName.replace(".", "/");
            baseOutputDir = baseOutputDir + "/" + packagePath;
        }
        
        return baseOutputDir + "/" + fileName;
    }
    
    /**
     * 渲染模版
     */
    private String renderTemplate(String templateContent, TableInfo tableInfo, 
                                 GroupTemplate groupTemplate, Map<String, Object> additionalParams) {
        // Built-in names are bound first, then global extraParams, then additionalParams, so a
        // same-named key bound later replaces the earlier value and a template's own parameters
        // override global ones.
        Template template = groupTemplate.getTemplate(templateContent);
        
        // 绑定模版变量
        template.binding("table", tableInfo);
        template.binding("entityConfig", entityConfig);
        template.binding("mapperConfig", mapperConfig);
        template.binding("serviceConfig", serviceConfig);
        template.binding("controllerConfig", controllerConfig);
        // Templates also get a NameUtil instance under the same name that initBeetlTemplate
        // registers as a function package.
        template.binding("nameUtil", new NameUtil());
        // Bound raw from the global config, without the "com.example" fallback that
        // calculatePackageName applies.
        template.binding("packageName", generatorConfig.getPackageName());
        template.binding("moduleName", generatorConfig.getModuleName());
        
        // 绑定额外参数（全局参数）
        for (Map.Entry<String, Object> entry : extraParams.entrySet()) {
            template.binding(entry.getKey(), entry.getValue());
        }
        
        // 绑定模版特定的额外参数
        if (additionalParams != null) {
            for (Map.Entry<String, Object> entry : additionalParams.entrySet()) {
                template.binding(entry.getKey(), entry.getValue());
            }
        }
        
        return template.render();
    }
    
    /**
     * 写入文件（带覆盖检查）
     */
    private void writeFileWithOverwriteCheck(String filePath, String content, String fileType) 
            throws IOException {
        // 检查文件是否已存在
        if (FileUtil.exists(filePath)) {
            // A missing flag counts as false, so an existing file is kept and a notice printed;
            // this check runs after rendering, so template errors still surface for files that end
            // up skipped.
            Boolean overwrite = generatorConfig.getIsOverwrite();
            if (overwrite == null || !overwrite) {
                System.err.println("[提示] 文件已存在: " + filePath + " (类型: " + fileType + ")，跳过生成。如需覆盖，请设置 isOverwrite(true)");
                return;
            }
        }
        
        // 写入文件
        FileUtil.writeFile(filePath, content);
    }
}
