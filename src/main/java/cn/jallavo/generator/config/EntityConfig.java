/*
 * Holds the Entity settings that CodeGenerator reads and binds to every template as
 * "entityConfig": templateFile falls back to "entity.btl", a non-empty packageName replaces the
 * computed package, and a non-empty outputDir replaces the global output directory. Setters are
 * fluent and return this for chaining.
 */
package cn.jallavo.generator.config;

/**
 * Entity类配置
 */
public class EntityConfig {
    
    /**
     * 是否使用Lombok（默认：true）
     */
    private Boolean isLombok = true;
    
    /**
     * 是否使用Swagger注解（默认：false）
     */
    private Boolean isSwagger = false;
    
    /**
     * 父类（Class对象）
     */
    private Class<?> superClass;
    
    /**
     * 包名（可选，默认：entity）
     */
    private String packageName;
    
    /**
     * 输出目录（可选，默认使用全局输出目录）
     */
    private String outputDir;
    
    /**
     * 模板文件名（可选，默认：entity.btl）
     */
    private String templateFile;
    
    public Boolean getIsLombok() {
        return isLombok;
    }
    
    /**
     * Takes a primitive, so the Lombok flag starts at true and can never become null; getIsLombok
     * always returns a value templates can test directly.
     */
    public EntityConfig lombok(boolean isLombok) {
        this.isLombok = isLombok;
        return this;
    }
    
    public Boolean getIsSwagger() {
        return isSwagger;
    }
    
    /**
     * Like lombok, the primitive parameter keeps this flag non-null, starting at false.
     */
    public EntityConfig swagger(boolean isSwagger) {
        this.isSwagger = isSwagger;
        return this;
    }
    
    public Class<?> getSuperClass() {
        return superClass;
    }
    
    public EntityConfig superClass(Class<?> superClass) {
        this.superClass = superClass;
        return this;
    }
    
    public String getPackageName() {
        return packageName;
    }
    
    public EntityConfig packageName(String packageName) {
        this.packageName = packageName;
        return this;
    }
    
    public String getOutputDir() {
        return outputDir;
    }
    
    public EntityConfig outputDir(String outputDir) {
        this.outputDir = outputDir;
        return this;
    }
    
    public String getTemplateFile() {
        return templateFile;
    }
    
    public EntityConfig templateFile(String templateFile) {
        this.templateFile = templateFile;
        return this;
    }
}
