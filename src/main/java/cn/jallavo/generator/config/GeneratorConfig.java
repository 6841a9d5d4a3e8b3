/*
 * Carries the settings of one generation run as a mutable bean: template and output directories,
 * the template file suffix, JDBC URL and credentials, package and module name, and an overwrite
 * flag. It also holds a Properties object for looking up any other entry by key. Every setter
 * stores its argument as given, with no checks or defaults, so a field stays null until it is set.
 * The one exception is the overwrite flag, which starts as false. getConfig can only return a
 * value after setProperties has been called; before that every key yields null.
 */
package cn.jallavo.generator.config;

import java.util.Properties;

/**
 * 全局配置
 */
public class GeneratorConfig {

    /**
     * 模板目录
     */
    private String templateDir;

    /**
     * 输出目录
     */
    private String outputDir;

    /**
     * 模板文件后缀（默认：.btl）
     */
    private String templateFileSuffix;

    /**
     * 数据库连接URL
     */
    private String databaseUrl;

    /**
     * 数据库用户名
     */
    private String databaseUsername;

    /**
     * 数据库密码
     */
    private String databasePassword;

    /**
     * 包名
     */
    private String packageName;

    /**
     * 模块名
     */
    private String moduleName;

    /**
     * 是否覆盖已存在的文件
     */
    private Boolean isOverwrite = false;

    /**
     * 已加载的 jallavo.properties（变量已替换）
     */
    private Properties properties;

    public String getTemplateDir() {
        return templateDir;
    }

    public void setTemplateDir(String templateDir) {
        this.templateDir = templateDir;
    }

    public String getOutputDir() {
        return outputDir;
    }

    public void setOutputDir(String outputDir) {
        this.outputDir = outputDir;
    }

    public String getTemplateFileSuffix() {
        return templateFileSuffix;
    }

    public void setTemplateFileSuffix(String templateFileSuffix) {
        this.templateFileSuffix = templateFileSuffix;
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    public void setDatabaseUrl(String databaseUrl) {
        this.databaseUrl = databaseUrl;
    }

    public String getDatabaseUsername() {
        return databaseUsername;
    }

    public void setDatabaseUsername(String databaseUsername) {
        this.databaseUsername = databaseUsername;
    }

    public String getDatabasePassword() {
        return databasePassword;
    }

    public void setDatabasePassword(String databasePassword) {
        this.databasePassword = databasePassword;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public Boolean getIsOverwrite() {
        return isOverwrite;
    }

    /**
     * A null argument replaces the false default, and getIsOverwrite then returns null, so any
     * caller that unboxes it must handle that case.
     */
    public void setIsOverwrite(Boolean isOverwrite) {
        this.isOverwrite = isOverwrite;
    }

    /**
     * Keeps the given reference, not a copy, so later changes to that Properties object are seen
     * by getConfig.
     */
    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * 获取配置文件中的配置项
     * @param key 配置项名称
     * @return 配置值，未加载配置文件或无此项时为null
     */
    public String getConfig(String key) {
        // A missing key falls back to the defaults table of the Properties object, if it has one,
        // and otherwise gives null.
        return properties != null ? properties.getProperty(key) : null;
    }
}
